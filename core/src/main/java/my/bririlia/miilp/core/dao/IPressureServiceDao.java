/*
 * Contract for a pressure source: start or stop refreshing, and read the current PressureData.
 */
package my.bririlia.miilp.core.dao;

import my.bririlia.miilp.core.model.PressureData;

public interface IPressureServiceDao {

    void startRefresh();

    void stopRefresh();

    PressureData get(); 
}
