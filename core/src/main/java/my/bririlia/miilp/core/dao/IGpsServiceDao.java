/*
 * Contract for a GPS source: a name, a description, start and stop refresh, and get for GpsData.
 */
package my.bririlia.miilp.core.dao;

import my.bririlia.miilp.core.model.GpsData;

public interface IGpsServiceDao {
    String getName();
    String getDescription();

    void startRefresh();
    
    void stopRefresh();

    GpsData get();
}
