/*
 * Contract for converting WifiData sequences to a single string and back.
 */
package my.bririlia.miilp.core.serialize;

import my.bririlia.miilp.core.model.WifiData;

public interface IWifiListSerialize {
    String toString(Iterable<WifiData> wifiDataList);

    Iterable<WifiData> fromString(String serialized);
}
