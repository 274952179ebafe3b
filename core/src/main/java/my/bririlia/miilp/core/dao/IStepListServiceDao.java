/*
 * Contract for a step-list source: start or stop refreshing, and read the current StepData list.
 */
package my.bririlia.miilp.core.dao;

import my.bririlia.miilp.core.model.StepData;

public interface IStepListServiceDao {

    void startRefresh();

    void stopRefresh();

    Iterable<StepData> get();
}
