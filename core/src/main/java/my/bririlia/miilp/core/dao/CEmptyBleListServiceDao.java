/*
 * A BLE list source whose get returns an empty list: it hands a fresh empty ArrayList and the
 * caller's interval to the static-list parent.
 */
package my.bririlia.miilp.core.dao;

import java.util.ArrayList;

import my.bririlia.miilp.core.model.BleData;

public class CEmptyBleListServiceDao extends CStaticBleListServiceDao {

    public CEmptyBleListServiceDao(int interval) {
        // The parent copies from this empty list, so get returns an empty list with no BleData in
        // it.
        super(new ArrayList<BleData>(), interval);
    }

    @Override
    public String getName() { return "Empty BLE list"; }

    @Override
    public String getDescription() { return "Always return empty list."; }
}
