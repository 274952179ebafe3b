/*
 * Contract for a single-step source: start or stop refreshing, and read the current StepData.
 */
package my.bririlia.miilp.core.dao;

import my.bririlia.miilp.core.model.StepData;

public interface IStepServiceDao {

    void startRefresh();

    void stopRefresh();

    StepData get();
}
