/*
 * Contract for a compass source: a name, a description, an interval, start and stop refresh, and
 * get for the current CompassData.
 */
package my.bririlia.miilp.core.dao;

import my.bririlia.miilp.core.model.CompassData;

public interface ICompassServiceDao {
    String getName();
    String getDescription();

    int getInterval();

    void startRefresh();

    void stopRefresh();

    CompassData get();
}
