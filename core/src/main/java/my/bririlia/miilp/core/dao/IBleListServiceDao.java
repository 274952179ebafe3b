/*
 * Contract for a BLE list source: a name, a description, an interval, start and stop refresh, and
 * get for the current BleData list.
 */
package my.bririlia.miilp.core.dao;

import my.bririlia.miilp.core.model.BleData;

public interface IBleListServiceDao {
    String getName();
    String getDescription();

    int getInterval();

    void startRefresh();
    
    void stopRefresh();

    Iterable<BleData> get();
}
