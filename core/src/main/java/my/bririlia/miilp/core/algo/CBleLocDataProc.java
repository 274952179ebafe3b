/*
 * Assigns each BLE device address one location pin. It scans the stored BLE aggregates of every
 * profile and keeps, for each address, the pin whose mean signal is highest. Aggregates whose mean
 * is below the threshold given to the constructor are ignored. The choices are gathered across all
 * profiles and written only at the end, replacing every stored BLE pin; setDao must be called
 * before execute.
 */
package my.bririlia.miilp.core.algo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import my.bririlia.miilp.core.dao.DaoException;
import my.bririlia.miilp.core.dao.IBlePinDao;
import my.bririlia.miilp.core.dao.IPinBleAggDao;
import my.bririlia.miilp.core.dao.IProfileDao;
import my.bririlia.miilp.core.model.BlePin;
import my.bririlia.miilp.core.model.PinBleAgg;
import my.bririlia.miilp.core.model.Profile;

public class CBleLocDataProc implements IDataProc {

    private IDao dao = null;
    private double threshold = 0;

    public CBleLocDataProc(double threshold) {
        this.threshold = threshold;
    }

    @Override
    public String getName() {
        return "BLE location";
    }

    @Override
    public String getDescription() {
        return String.format(Locale.getDefault(), "Min. mean = %3.3f. Estimate BLE location (nearest pin) using mean and standard deviation.", threshold);
    }

    @Override
    public void setDao(IDao dao) {
        this.dao = dao;
    }

    @Override
    public void execute() throws DaoException {
        final IProfileDao profileDao = dao.getProfileDao();
        final IBlePinDao blePinDao = dao.getBlePinDao();
        // Both maps are keyed by address and updated together: pbas holds the winning aggregate
        // for comparison and pins holds the record to save. They are not reset between profiles,
        // so the winner is chosen across all profiles.
        Map<String,BlePin> pins = new Hashtable<String,BlePin>();
        Map<String, PinBleAgg> pbas = new Hashtable<String, PinBleAgg>();

        for (Profile profile : profileDao.getAll()) {
            log("Working on " + profile.getName());
            final IPinBleAggDao pinBleAggDao = dao.getPinBleAggDao(profile.getId());

            for (PinBleAgg pba : pinBleAggDao.getAll()) {
                if (pba.getMean() < threshold) continue;
                PinBleAgg pbaLast;
                if ((pbaLast = pbas.get(pba.getAddress())) == null) {
                    pbas.put(pba.getAddress(), pba);
                    pins.put(pba.getAddress(), new BlePin(pba.getAddress(), profile.getId(), pba.getPinId()));
                } else if (pba.getMean() > pbaLast.getMean()) {
                    pbas.put(pba.getAddress(), pba);
                    pins.put(pba.getAddress(), new BlePin(pba.getAddress(), profile.getId(), pba.getPinId()));
                } else if (pba.getMean() == pbaLast.getMean() && pba.getStdDev() < pbaLast.getStdDev()) {
                    pbas.put(pba.getAddress(), pba);
                    pins.put(pba.getAddress(), new BlePin(pba.getAddress(), profile.getId(), pba.getPinId()));
                }
            }

            log(profile.getName() + " done");
        }

        log("Saving data");
        // Stored BLE pins are replaced only after every profile is scanned, so an address with no
        // aggregate at or above the threshold ends up with no pin.
        blePinDao.removeAll();
        blePinDao.add(pins.values());
        log("Done");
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
