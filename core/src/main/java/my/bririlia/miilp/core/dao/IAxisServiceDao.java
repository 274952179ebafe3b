/*
 * Contract for an axis data source: start or stop refreshing, and read the current AxisData.
 */
package my.bririlia.miilp.core.dao;

import my.bririlia.miilp.core.model.AxisData;

public interface IAxisServiceDao {

    void startRefresh();

    void stopRefresh();

    AxisData get();
}
