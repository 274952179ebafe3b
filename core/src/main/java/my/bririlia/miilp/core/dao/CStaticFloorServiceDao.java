/*
 * Serves one FloorData object fixed at construction; start and stop refresh are no-ops, so every
 * get returns that reference.
 */
package my.bririlia.miilp.core.dao;

import my.bririlia.miilp.core.model.FloorData;

public class CStaticFloorServiceDao implements IFloorServiceDao {

    @Override
    public void startRefresh() { }

    @Override
    public void stopRefresh() { }

    private FloorData floorData = null;
    public CStaticFloorServiceDao(FloorData floorData) {
        this.floorData = floorData;
    }

    @Override
    public FloorData get() {
        return this.floorData;
    }
}
