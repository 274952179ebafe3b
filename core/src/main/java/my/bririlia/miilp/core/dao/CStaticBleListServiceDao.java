/*
 * A BLE list source that copies the given items once at construction and hands that list back from
 * every get call. Start and stop refresh do nothing, and getInterval only reports the number
 * passed in. The empty-list variant reuses this class unchanged.
 */
package my.bririlia.miilp.core.dao;

import java.util.ArrayList;

import my.bririlia.miilp.core.model.BleData;

public class CStaticBleListServiceDao implements IBleListServiceDao {

    @Override
    public String getName() { return "Static BLE list"; }

    @Override
    public String getDescription() { return "Always return the same list."; }

    /**
     * Reported as given, with no range check.
     */
    private int interval = 0;

    @Override
    public int getInterval() { return this.interval; }

    @Override
    public void startRefresh() { }

    @Override
    public void stopRefresh() { }

    private ArrayList<BleData> list = null;
    public CStaticBleListServiceDao(Iterable<BleData> list, int interval) {
        // Copying into a new list keeps later changes to the caller's iterable out of get's
        // result. A null iterable makes the loop throw NullPointerException.
        this.list = new ArrayList<BleData>();
        for (BleData data : list) {
            this.list.add(data);
        }
        this.interval = interval;
    }

    @Override
    public Iterable<BleData> get() {
        return this.list;
    }
}
