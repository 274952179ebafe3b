/*
 * Serves one GpsData object fixed at construction through the GPS source interface. Start and stop
 * refresh do nothing, so get returns the same reference each time.
 */
package my.bririlia.miilp.core.dao;

import my.bririlia.miilp.core.model.GpsData;

public class CStaticGpsServiceDao implements IGpsServiceDao {

    @Override
    public String getName() { return "Static GPS list"; }

    @Override
    public String getDescription() { return "Always return the same list."; }

    @Override
    public void startRefresh() { }

    @Override
    public void stopRefresh() { }

    private GpsData gpsData = null;
    public CStaticGpsServiceDao(GpsData gpsData) {
        // Stored as given, so a null argument makes get return null.
        this.gpsData = gpsData;
    }

    @Override
    public GpsData get() {
        return this.gpsData;
    }
}
