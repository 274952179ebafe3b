/*
 * A step-list source that copies the given StepData items once at construction and returns that
 * list from every get. Start and stop refresh do nothing.
 */
package my.bririlia.miilp.core.dao;

import java.util.ArrayList;

import my.bririlia.miilp.core.model.StepData;

public class CStaticStepListServiceDao implements IStepListServiceDao {

    @Override
    public void startRefresh() { }

    @Override
    public void stopRefresh() { }

    private ArrayList<StepData> stepList = null;
    public CStaticStepListServiceDao(Iterable<StepData> stepList) {
        // Copying isolates the list from later changes to the caller's iterable; a null iterable
        // makes the loop throw NullPointerException.
        this.stepList = new ArrayList<StepData>();
        for (StepData data : stepList) {
            this.stepList.add(data);
        }
    }

    @Override
    public Iterable<StepData> get() {
        return this.stepList;
    }
}
