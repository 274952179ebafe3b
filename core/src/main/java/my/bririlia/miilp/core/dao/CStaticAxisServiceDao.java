/*
 * Serves one AxisData object fixed at construction; start and stop refresh do nothing, so every
 * get returns that same reference.
 */
package my.bririlia.miilp.core.dao;

import my.bririlia.miilp.core.model.AxisData;

public class CStaticAxisServiceDao implements IAxisServiceDao {

    @Override
    public void startRefresh() { }

    @Override
    public void stopRefresh() { }

    private AxisData axisData = null;
    public CStaticAxisServiceDao(AxisData axisData) {
        // Stored as given, so a null argument makes get return null.
        this.axisData = axisData;
    }

    @Override
    public AxisData get() {
        return this.axisData;
    }
}
