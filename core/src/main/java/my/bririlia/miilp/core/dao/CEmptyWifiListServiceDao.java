/*
 * A WiFi list source whose get returns an empty list: it hands a fresh empty ArrayList and the
 * caller's interval to the static-list parent.
 */
package my.bririlia.miilp.core.dao;

import java.util.ArrayList;

import my.bririlia.miilp.core.model.WifiData;

public class CEmptyWifiListServiceDao extends CStaticWifiListServiceDao {

    public CEmptyWifiListServiceDao(int interval) {
        // The parent copies from this empty list, so get returns an empty list with no WifiData in
        // it.
        super(new ArrayList<WifiData>(), interval);
    }

    @Override
    public String getName() { return "Empty Wifi list"; }

    @Override
    public String getDescription() { return "Always return empty list."; }
}
