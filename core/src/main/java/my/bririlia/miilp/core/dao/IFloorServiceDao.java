/*
 * Contract for a floor source: start or stop refreshing, and read the current FloorData.
 */
package my.bririlia.miilp.core.dao;

import my.bririlia.miilp.core.model.FloorData;

public interface IFloorServiceDao {

    void startRefresh();
    
    void stopRefresh();

    FloorData get();
}
