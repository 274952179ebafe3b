/*
 * Serves one CompassData value and an interval, both fixed at construction. Start and stop refresh
 * do nothing, so each get returns the same reference, and getInterval returns the number given.
 */
package my.bririlia.miilp.core.dao;

import my.bririlia.miilp.core.model.CompassData;

public class CStaticCompassServiceDao implements ICompassServiceDao {

    @Override
    public String getName() { return "Static compass data"; }

    @Override
    public String getDescription() { return "Always return the same value."; }

    private int interval = 0;

    @Override
    public int getInterval() { return this.interval; }

    @Override
    public void startRefresh() { }

    @Override
    public void stopRefresh() { }

    private CompassData compassData = null;
    public CStaticCompassServiceDao(CompassData compassData, int interval) {
        // Stored as given, so a null argument makes get return null.
        this.compassData = compassData;
        // Not validated, so zero or negative values pass through to getInterval.
        this.interval = interval;
    }

    @Override
    public CompassData get() { return this.compassData; }
}
