/*
 * Estimates a user's position within one building from a live Wi-Fi scan, using floor readings to
 * choose which profiles to search. setData indexes profiles by floor and each pin's stored scans
 * by timestamp. findLoc scores every stored scan against the live one and picks a profile by a
 * vote among the k nearest or from the calibrated floor. It then returns the plain mean of the k
 * nearest pins of that profile. baseFloor and floorOffset hold the floor calibration between
 * calls; switchProfile(null) or a call without floor data resets them.
 */
package my.bririlia.miilp.plugin.alvin.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import my.bririlia.miilp.core.algo.ILocAlgo;
import my.bririlia.miilp.core.algo.Location;
import my.bririlia.miilp.core.model.BleData;
import my.bririlia.miilp.core.model.CompassData;
import my.bririlia.miilp.core.model.FloorData;
import my.bririlia.miilp.core.model.GpsData;
import my.bririlia.miilp.core.model.Pin;
import my.bririlia.miilp.core.model.PinWifi;
import my.bririlia.miilp.core.model.Profile;
import my.bririlia.miilp.core.model.StepData;
import my.bririlia.miilp.core.model.WifiData;

/**
 * This is a Wi-Fi-only kNN algorithm with support for floor changing. It calculates user location within one building.
 * 
 */
public class CKnnFloorLocAlgo implements ILocAlgo {

    /**
     * Pins by id across all profiles, used for profile lookups and coordinates.
     */
    private Map<String, Pin> pins = new Hashtable<String, Pin>();
    /**
     * Per pin id, its readings grouped by timestamp; each inner list is one stored scan and gets
     * its own distance entry.
     */
    private Map<String, Map<Date, List<PinWifi>>> wifiFingerprints = new Hashtable<String, Map<Date, List<PinWifi>>>();
    /**
     * The k value: how many nearest scans vote and how many pins are averaged.
     */
    private int neighbours = 0;

    private int baseFloor = Integer.MIN_VALUE;
    /**
     * Profile floor minus sensor floor; Integer.MIN_VALUE means uncalibrated, so the next findLoc
     * with floor data calibrates from Wi-Fi.
     */
    private int floorOffset = Integer.MIN_VALUE;
    /**
     * Profile ids per floor number, used to restrict the search to the target floor.
     */
    private Map<Integer, List<String>> profilesByFloor = new Hashtable<Integer, List<String>>();
    private Map<String, Integer> floorByProfile = new Hashtable<String, Integer>();

    /**
     * Main constructor
     * 
     * @param k
     *            The k value
     */
    public CKnnFloorLocAlgo(int k) {
        neighbours = k;
    }

    @Override
    public String getName() {
        return "Jordan's kNN + Floor";
    }

    @Override
    public String getDescription() {
        return String.format("k = %d. Ignore BLE data. Use floor sensor.", neighbours);
    }

    @Override
    public void setData(ILocAlgo.IData data) {
        // Every index is cleared first, so a repeated call replaces the data instead of merging
        // with it.
        profilesByFloor.clear();
        floorByProfile.clear();
        pins.clear();
        wifiFingerprints.clear();

        for (Profile profile : data.getProfile()) {
            List<String> profileIds = profilesByFloor.get(profile.getFloorNumber());
            if (profileIds == null) {
                profileIds = new ArrayList<String>();
                profilesByFloor.put(profile.getFloorNumber(), profileIds);
            }
            profileIds.add(profile.getId());
            floorByProfile.put(profile.getId(), profile.getFloorNumber());

            for (Pin pin : data.getPin(profile.getId())) {
                // A pin id repeated in another profile replaces the earlier pin and its
                // fingerprint.
                pins.put(pin.getId(), pin);
                Map<Date, List<PinWifi>> wifiFingerprint = new Hashtable<Date, List<PinWifi>>();
                wifiFingerprints.put(pin.getId(), wifiFingerprint);

                for (PinWifi pinWifi : data.getPinWifi(pin.getProfileId(), pin.getId())) {
                    // Readings that share a timestamp form one stored scan.
                    List<PinWifi> pinWifis = wifiFingerprint.get(pinWifi.getTimestamp());
                    if (pinWifis == null) {
                        pinWifis = new ArrayList<PinWifi>();
                        wifiFingerprint.put(pinWifi.getTimestamp(), pinWifis);
                    }
                    pinWifis.add(pinWifi);
                }
            }
        }
    }

    @Override
    public void switchProfile(Profile profile) {
        // A null profile drops the calibration; otherwise, if a sensor reading exists, the chosen
        // profile's floor is tied to it, e.g. floor 4 with baseFloor 1 gives offset 3.
        if (profile == null) {
            baseFloor = Integer.MIN_VALUE;
            floorOffset = Integer.MIN_VALUE;
        } else {
            if (baseFloor != Integer.MIN_VALUE) {
                floorOffset = profile.getFloorNumber() - baseFloor;
            }
        }
    }

    /**
     * Scores stored scans of the targeted profiles (all when targetProfiles is null) and returns
     * the scores ascending, mapped to pin ids. Levels are shifted by 100 and squared: a BSSID
     * match adds |(100+a)² − (100+b)²|, and a miss adds (100+level)². Example: live −50 against
     * stored −60 gives 2500 − 1600 = 900 in each pass, 1800 in all; an extra live −70 adds 900.
     */
    private TreeMap<Double, String> computeDistances(Iterable<WifiData> wifiScans, Collection<String> targetProfiles) {
        TreeMap<Double, String> distances = new TreeMap<Double, String>();

        for (Map.Entry<String, Map<Date, List<PinWifi>>> pinWifiData : wifiFingerprints.entrySet()) {
            String pinId = pinWifiData.getKey();
            if (targetProfiles == null || targetProfiles.contains(pins.get(pinId).getProfileId())) {
                for (List<PinWifi> pinWifiScan : pinWifiData.getValue().values()) {

                    double distance = 0;

                    for (WifiData wifiScan : wifiScans) {
                        PinWifi pinWifiScanResult = null;
                        for (PinWifi pinWifi : pinWifiScan) {
                            if (wifiScan.getBssid().equals(pinWifi.getBssid())) {
                                pinWifiScanResult = pinWifi;
                                break;
                            }
                        }

                        if (pinWifiScanResult != null) {
                            distance += Math.abs(Math.pow((100 + pinWifiScanResult.getLevel()), 2)
                                    - Math.pow((100 + wifiScan.getLevel()), 2));
                        } else {
                            // A missing strong reading costs more than a weak one: −40 adds 3600
                            // while −90 adds only 100.
                            distance += Math.pow((100 + wifiScan.getLevel()), 2);
                        }
                    }
                    // The second pass charges stored access points absent from the live scan and
                    // counts matched pairs again.
                    for (PinWifi pinWifi : pinWifiScan) {
                        WifiData wifiScanResult = null;
                        for (WifiData wifiScan : wifiScans) {
                            if (pinWifi.getBssid().equals(wifiScan.getBssid())) {
                                wifiScanResult = wifiScan;
                                break;
                            }
                        }

                        if (wifiScanResult != null) {
                            distance += Math.abs(Math.pow(100 + wifiScanResult.getLevel(), 2)
                                    - Math.pow(100 + pinWifi.getLevel(), 2));
                        } else {
                            distance += Math.pow(100 + pinWifi.getLevel(), 2);
                        }
                    }

                    // An equal distance moves to the next double up, so no scan, of this pin or
                    // another, replaces an earlier one.
                    while (distances.containsKey(distance)) {
                        distance = Math.nextUp(distance);
                    }
                    distances.put(distance, pinId);
                }
            }
        }

        return distances;
    }

    /**
     * Counts the profiles of the first k entries by ascending distance; a tie goes to the profile
     * that reached the top count first. Example: k = 3 with profiles A, B, B makes B win with 2.
     * An empty map gives null.
     */
    private String voteProfile(TreeMap<Double, String> distances) {
        int iter = 0;
        Map<String, Integer> profileVotes = new Hashtable<String, Integer>();
        int max = 0;
        String votedProfile = null;
        for (String pinId : distances.values()) {
            iter++;
            if (iter > neighbours) {
                break;
            }

            Pin pin = pins.get(pinId);

            Integer votes = profileVotes.get(pin.getProfileId());
            if (votes == null) {
                votes = 1;
            } else {
                votes++;
            }
            profileVotes.put(pin.getProfileId(), votes);

            if (max < votes) {
                max = votes;
                votedProfile = pin.getProfileId();
            }
        }

        return votedProfile;
    }

    /**
     * Plain, unweighted mean of the first k pins in ascending distance. Fewer than k entries are
     * averaged over their own count. Example: k = 3 with pins at x = 0, 3, 6 gives x = 3.
     */
    private Location estimateLocation(TreeMap<Double, String> distances, String profileId) {
        float x = 0;
        float y = 0;
        int iter = 0;
        for (String pinId : distances.values()) {
            iter++;
            // iter has already gone one past k here, so it is set back to k for the division
            // below.
            if (iter > neighbours) {
                iter = neighbours;
                break;
            }

            Pin pin = pins.get(pinId);

            x += pin.getX();
            y += pin.getY();
        }
        x = x / iter;
        y = y / iter;

        return new Location(profileId, x, y, "");
    }

    @Override
    public Location findLoc(Iterable<WifiData> wifiScans, Iterable<BleData> bleScans, FloorData floorData,
            CompassData compassData, Iterable<StepData> stepDetected, GpsData gpsData) {
        TreeMap<Double, String> distances;
        String profileId;

        // Without floor data all pins are searched and the calibration is dropped, so the next
        // floor reading recalibrates.
        if (floorData == null) {
            // No floor sensor data

            distances = computeDistances(wifiScans, null);
            if (distances.size() == 0) {
                return null;
            }

            profileId = voteProfile(distances);

            baseFloor = Integer.MIN_VALUE;
            floorOffset = Integer.MIN_VALUE;
        } else {
            // Floor sensor data available

            if (floorOffset == Integer.MIN_VALUE) {
                // Calibrate the floor offset from the Wi-Fi vote

                distances = computeDistances(wifiScans, null);
                if (distances.size() == 0) {
                    return null;
                }

                profileId = voteProfile(distances);

                baseFloor = floorData.getRelFloor();
                // Example: a voted profile on floor 3 with a sensor reading of 1 gives an offset
                // of 2.
                floorOffset = floorByProfile.get(profileId) - baseFloor;
            } else {
                // Automatic floor detection

                baseFloor = floorData.getRelFloor();

                int targetFloor = baseFloor + floorOffset;

                List<String> targetProfiles = profilesByFloor.get(targetFloor);

                if (targetProfiles == null || targetProfiles.size() <= 0) {
                    return null;
                }

                distances = computeDistances(wifiScans, targetProfiles);
                if (distances.size() == 0) {
                    return null;
                }

                if (targetProfiles.size() > 1) {
                    // Several profiles on the same floor
                    // Use Wi-Fi scan to detect correct profile
                    profileId = voteProfile(distances);
                } else {
                    // Only one profile for the floor
                    profileId = targetProfiles.get(0);
                }
            }
        }

        // Only the chosen profile's entries are kept, so the mean uses pins of one profile.
        TreeMap<Double, String> boundedDistances = new TreeMap<Double, String>();
        for (Map.Entry<Double, String> d : distances.entrySet()) {
            Pin p = pins.get(d.getValue());
            if (p.getProfileId().equals(profileId)) {
                boundedDistances.put(d.getKey(), d.getValue());
            }
        }

        return estimateLocation(boundedDistances, profileId);
    }
}
