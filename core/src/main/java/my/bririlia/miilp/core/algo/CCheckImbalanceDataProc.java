/*
 * Reports pins whose sample count differs from the others and profiles whose pin count differs
 * from the others, through observer messages only; nothing is written. A pin's sample count is the
 * number of distinct timestamps across its WiFi, BLE and compass samples. The first nonzero sample
 * count met, in any profile, becomes the reference for all later pins. The first nonzero pin count
 * likewise becomes the reference for later profiles.
 */
package my.bririlia.miilp.core.algo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import my.bririlia.miilp.core.dao.DaoException;
import my.bririlia.miilp.core.dao.IPinBleDao;
import my.bririlia.miilp.core.dao.IPinCompassDao;
import my.bririlia.miilp.core.dao.IPinDao;
import my.bririlia.miilp.core.dao.IPinWifiDao;
import my.bririlia.miilp.core.dao.IProfileDao;
import my.bririlia.miilp.core.model.Pin;
import my.bririlia.miilp.core.model.PinBle;
import my.bririlia.miilp.core.model.PinCompass;
import my.bririlia.miilp.core.model.PinWifi;
import my.bririlia.miilp.core.model.Profile;

public class CCheckImbalanceDataProc implements IDataProc {

    private IDao dao = null;

    @Override
    public String getName() {
        return "Imbalance check";
    }

    @Override
    public String getDescription() {
        return "Check the sample count of all pins is either zero or of the same value. Similarly for the pin count of all profiles.";
    }

    @Override
    public void setDao(IDao dao) {
        this.dao = dao;
    }

    @Override
    public void execute() throws DaoException {
        final IProfileDao profileDao = dao.getProfileDao();

        // Timestamps of all three sensor kinds go into one set, so samples from different sensors
        // with the same timestamp count once: WiFi at t1 and t2 plus BLE at t2 and t3 give a count
        // of 3.
        Set<Object> timestamps = new HashSet<Object>();
        // sampleCount and actualPinCount are not reset per profile, and zero means no reference
        // has been set yet.
        int sampleCount = 0;
        int pinCount;
        int actualPinCount = 0;

        for (Profile profile : profileDao.getAll()) {
            log("Working on " + profile.getName());
            final IPinDao pinDao = dao.getPinDao(profile.getId());
            final IPinWifiDao pinWifiDao = dao.getPinWifiDao(profile.getId());
            final IPinBleDao pinBleDao = dao.getPinBleDao(profile.getId());
            final IPinCompassDao pinCompassDao = dao.getPinCompassDao(profile.getId());

            pinCount = 0;
            for (Pin pin : pinDao.getAll()) {
                pinCount++;

                timestamps.clear();
                for (PinWifi pw : pinWifiDao.getByPin(pin.getId()))
                    timestamps.add(pw.getTimestamp());
                for (PinBle pb : pinBleDao.getByPin(pin.getId()))
                    timestamps.add(pb.getTimestamp());
                for (PinCompass pc : pinCompassDao.getByPin(pin.getId()))
                    timestamps.add(pc.getTimestamp());

                int timestampCount = timestamps.size();
                // Pins with no samples are skipped, so they neither set the reference nor get
                // reported.
                if (timestampCount == 0) continue;
                if (sampleCount == 0)
                    sampleCount = timestampCount;
                else if (sampleCount != timestampCount)
                    log(String.format(Locale.getDefault(), "%s[%s] has different sample count: %d", pin.getName(), pin.getId(), timestampCount));
            }
            // A profile with no pins is reported but never becomes the reference pin count.
            if (pinCount == 0)
                log(String.format("%s has zero pin count.", profile.getName()));
            else if (actualPinCount == 0)
                actualPinCount = pinCount;
            else if (actualPinCount != pinCount)
                log(String.format(Locale.getDefault(), "%s has different pin count: %d", profile.getName(), pinCount));
            log(profile.getName() + " done");
        }
    }

    private ArrayList<IDataObserver> observers = new ArrayList<IDataObserver>();

    @Override
    public void addObserver(IDataObserver observer) {
        observers.add(observer);
    }

    @Override
    public void removeObserver(IDataObserver observer) {
        observers.remove(observer);
    }

    private void log(String message) {
        for (IDataObserver observer : observers)
            observer.newMessage(message);
    }
}
