/*
 * Serves one StepData object fixed at construction; start and stop refresh do nothing, so every
 * get returns that reference.
 */
package my.bririlia.miilp.core.dao;

import my.bririlia.miilp.core.model.StepData;

public class CStaticStepServiceDao implements IStepServiceDao {

    @Override
    public void startRefresh() { }

    @Override
    public void stopRefresh() { }

    private StepData stepData = null;
    public CStaticStepServiceDao(StepData stepData) {
        this.stepData = stepData;
    }

    @Override
    public StepData get() {
        return this.stepData;
    }
}
