/*
 * Rebuilds the per-pin WiFi and BLE signal statistics of every profile from the raw samples. For
 * each profile it first deletes the stored aggregates. Then, for each pin, it groups WiFi samples
 * by BSSID and BLE samples by address, accumulating a count, a sum and a sum of squares per group.
 * Each group becomes a mean and a floored standard deviation, written back through the aggregate
 * DAOs. setDao must be called before execute, and progress messages go to every registered
 * observer.
 */
package my.bririlia.miilp.core.algo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import my.bririlia.miilp.core.dao.DaoException;
import my.bririlia.miilp.core.dao.IPinBleAggDao;
import my.bririlia.miilp.core.dao.IPinBleDao;
import my.bririlia.miilp.core.dao.IPinDao;
import my.bririlia.miilp.core.dao.IPinWifiAggDao;
import my.bririlia.miilp.core.dao.IPinWifiDao;
import my.bririlia.miilp.core.dao.IProfileDao;
import my.bririlia.miilp.core.model.Pin;
import my.bririlia.miilp.core.model.PinBle;
import my.bririlia.miilp.core.model.PinBleAgg;
import my.bririlia.miilp.core.model.PinWifi;
import my.bririlia.miilp.core.model.PinWifiAgg;
import my.bririlia.miilp.core.model.Profile;

public class CAggDataProc implements IDataProc {

    private IDao dao = null;

    @Override
    public String getName() {
        return "WiFi and BLE data aggregation";
    }

    @Override
    public String getDescription() {
        return "Calculate the mean and standard deviation of WiFi and BLE signals.";
    }

    @Override
    public void setDao(IDao dao) {
        this.dao = dao;
    }

    @Override
    public void execute() throws DaoException {
        final IProfileDao profileDao = dao.getProfileDao();
        // Scratch accumulators keyed by BSSID or BLE address; the WiFi and BLE passes share them
        // and clear them before each pass of each pin, so no totals leak between pins or signal
        // types.
        Map<String,Integer> counter = new Hashtable<String, Integer>();
        Map<String,Double> sum = new Hashtable<String, Double>();
        Map<String,Double> squareSum = new Hashtable<String, Double>();

        for (Profile profile : profileDao.getAll()) {
            log("Working on " + profile.getName());
            final IPinDao pinDao = dao.getPinDao(profile.getId());
            final IPinWifiDao pinWifiDao = dao.getPinWifiDao(profile.getId());
            final IPinWifiAggDao pinWifiAggDao = dao.getPinWifiAggDao(profile.getId());
            final IPinBleDao pinBleDao = dao.getPinBleDao(profile.getId());
            final IPinBleAggDao pinBleAggDao = dao.getPinBleAggDao(profile.getId());

            // The profile's stored aggregates are removed before any are written, so running
            // execute again replaces them rather than adding duplicates.
            pinWifiAggDao.removeAll();
            ArrayList<PinWifiAgg> pinWifiAggs = new ArrayList<PinWifiAgg>();
            pinBleAggDao.removeAll();
            ArrayList<PinBleAgg> pinBleAggs = new ArrayList<PinBleAgg>();

            for (Pin pin : pinDao.getAll()) {
                // WiFi
                counter.clear();
                sum.clear();
                squareSum.clear();
                for (PinWifi pw : pinWifiDao.getByPin(pin.getId())) {
                    Integer avgCounter;
                    Double sumSig;
                    Double squareSumSig;

                    // The first sample for a key starts its count and totals at zero; later
                    // samples read the running totals back from the maps.
                    if ((avgCounter = counter.get(pw.getBssid())) == null) {
                        avgCounter = 0;
                        sumSig = 0.0;
                        squareSumSig = 0.0;
                    } else {
                        sumSig = sum.get(pw.getBssid());
                        squareSumSig = squareSum.get(pw.getBssid());
                    }
                    counter.put(pw.getBssid(), avgCounter + 1);
                    sum.put(pw.getBssid(), sumSig + pw.getLevel());
                    squareSum.put(pw.getBssid(), squareSumSig + Math.pow(pw.getLevel(), 2));
                }
                pinWifiAggs.clear();
                for (String bssid : counter.keySet()) {
                    Integer avgCounter = counter.get(bssid);
                    Double avgSig;
                    Double stdDev;

                    // A key seen only once gets its single level as the mean and a fixed standard
                    // deviation of 3.
                    if (avgCounter == 1) {
                        avgSig = sum.get(bssid);
                        stdDev = 3.0;
                    } else {
                        // Otherwise the population standard deviation is sqrt(sum of squares / n −
                        // mean²), floored at 3: levels -60 and -64 give mean -62, 7696/2 − 3844 =
                        // 4, sd 2, raised to 3; levels -60 and -70 give mean -65, 4250 − 4225 =
                        // 25, sd 5, kept.
                        avgSig = sum.get(bssid) / avgCounter;
                        stdDev = Math.sqrt(squareSum.get(bssid) / avgCounter - Math.pow(avgSig, 2));
                        if (stdDev <= 3) stdDev = 3.0;
                    }
                    pinWifiAggs.add(new PinWifiAgg(pin.getId(), bssid, avgSig, stdDev));
                }
                // Aggregates are written one batch per pin; the list is reused and cleared before
                // the next pin.
                pinWifiAggDao.add(pinWifiAggs);

                // BLE
                counter.clear();
                sum.clear();
                squareSum.clear();
                // Same accumulation as the WiFi pass, keyed by device address and summing RSSI
                // values.
                for (PinBle ble : pinBleDao.getByPin(pin.getId())) {
                    Integer avgCounter;
                    Double sumSig;
                    Double squareSumSig;

                    if ((avgCounter = counter.get(ble.getAddress())) == null) {
                        avgCounter = 0;
                        sumSig = 0.0;
                        squareSumSig = 0.0;
                    } else {
                        sumSig = sum.get(ble.getAddress());
                        squareSumSig = squareSum.get(ble.getAddress());
                    }
                    counter.put(ble.getAddress(), avgCounter + 1);
                    sum.put(ble.getAddress(), sumSig + ble.getRssi());
                    squareSum.put(ble.getAddress(), squareSumSig + Math.pow(ble.getRssi(), 2));
                }
                pinBleAggs.clear();
                for (String address : counter.keySet()) {
                    Integer avgCounter = counter.get(address);
                    Double avgSig;
                    Double stdDev;

                    if (avgCounter == 1) {
                        avgSig = sum.get(address);
                        stdDev = 3.0;
                    } else {
                        avgSig = sum.get(address) / avgCounter;
                        stdDev = Math.sqrt(squareSum.get(address) / avgCounter - Math.pow(avgSig, 2));
                        if (stdDev <= 3) stdDev = 3.0;
                    }
                    pinBleAggs.add(new PinBleAgg(pin.getId(), address, avgSig, stdDev));
                }
                pinBleAggDao.add(pinBleAggs);
            }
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

    /**
     * Forwards a progress message to each observer in the order they were added.
     */
    private void log(String message) {
        for (IDataObserver observer : observers)
            observer.newMessage(message);
    }
}
