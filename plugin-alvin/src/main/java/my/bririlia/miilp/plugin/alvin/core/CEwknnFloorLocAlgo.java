/*
 * Estimates a user's position within one building from a live Wi-Fi scan, using floor readings to
 * limit which profiles are searched. setData indexes every profile by floor and every pin's stored
 * scans by timestamp. findLoc then scores each stored scan against the live one and picks a
 * profile, either by a vote of the k nearest scans or through the floor mapping. It then averages
 * the nearest pins of that profile with inverse-distance weights. The baseFloor and floorOffset
 * fields carry the floor calibration across calls: the first call with floor data sets the offset
 * from the Wi-Fi vote, later calls add it to the sensor floor, and switchProfile or a call without
 * floor data resets or moves it. setData must run before findLoc.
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
public class CEwknnFloorLocAlgo implements ILocAlgo {

    /**
     * Pins by id across all profiles; the scoring and voting steps look up each pin's profile
     * here, and estimateLocation looks up its coordinates.
     */
    private Map<String, Pin> pins = new Hashtable<String, Pin>();
    /**
     * For each pin id, its recorded readings grouped by timestamp, so each inner list is one
     * stored scan; a pin with several timestamps gets several entries in the distance map.
     */
    private Map<String, Map<Date, List<PinWifi>>> wifiFingerprints = new Hashtable<String, Map<Date, List<PinWifi>>>();
    /**
     * The k value: how many nearest scans vote on the profile and how many gaps form the threshold
     * in estimateLocation.
     */
    private int neighbours = 0;

    /**
     * Last relative floor read from the sensor; Integer.MIN_VALUE means no reading since the last
     * reset.
     */
    private int baseFloor = Integer.MIN_VALUE;
    /**
     * Profile floor number minus sensor floor; Integer.MIN_VALUE means uncalibrated, which makes
     * the next findLoc with floor data calibrate. Example: Wi-Fi votes a profile on floor 2 while
     * the sensor reads 0, so the offset is 2 and a later reading of 1 targets floor 3.
     */
    private int floorOffset = Integer.MIN_VALUE;
    /**
     * Profile ids per floor number, used by findLoc to restrict the search to the target floor.
     */
    private Map<Integer, List<String>> profilesByFloor = new Hashtable<Integer, List<String>>();
    private Map<String, Integer> floorByProfile = new Hashtable<String, Integer>();

    /**
     * Main constructor
     * 
     * @param k
     *            The k value
     */
    public CEwknnFloorLocAlgo(int k) {
        neighbours = k;
    }

    @Override
    public String getName() {
        return "EWKNN + Floor";
    }

    @Override
    public String getDescription() {
        return String.format("k = %d. Ignore BLE data. User floor sensor.", neighbours);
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

            // Pin ids are keys across all profiles, so a pin id repeated in another profile
            // replaces the earlier pin and its fingerprint.
            for (Pin pin : data.getPin(profile.getId())) {
                pins.put(pin.getId(), pin);
                Map<Date, List<PinWifi>> wifiFingerprint = new Hashtable<Date, List<PinWifi>>();
                wifiFingerprints.put(pin.getId(), wifiFingerprint);

                for (PinWifi pinWifi : data.getPinWifi(pin.getProfileId(), pin.getId())) {
                    // Readings that share a timestamp form one stored scan; a new timestamp starts
                    // a new list.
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
        // A null profile drops the calibration, so the next findLoc with floor data recalibrates
        // from Wi-Fi.
        if (profile == null) {
            baseFloor = Integer.MIN_VALUE;
            floorOffset = Integer.MIN_VALUE;
        } else {
            // Without a sensor reading there is nothing to anchor to, so the offset stays as it
            // is; otherwise the chosen profile's floor becomes the target for the current reading,
            // e.g. profile floor 4 with baseFloor 1 gives offset 3.
            if (baseFloor != Integer.MIN_VALUE) {
                floorOffset = profile.getFloorNumber() - baseFloor;
            }
        }
    }

    /**
     * Scores every stored scan of the pins whose profile is in targetProfiles (all pins when it is
     * null) and returns the scores in ascending order, mapped to pin ids. A BSSID match adds
     * sqrt(|a² − b²|) of the two levels, and a miss adds the absolute level of the unmatched
     * reading. Example: live −50 against stored −60 gives sqrt(1100) ≈ 33.2 in each pass, about
     * 66.3 in all; an extra live reading of −70 adds 70.
     */
    private TreeMap<Double, String> computeDistances(Iterable<WifiData> wifiScans, Collection<String> targetProfiles) {
        TreeMap<Double, String> distances = new TreeMap<Double, String>();

        for (Map.Entry<String, Map<Date, List<PinWifi>>> pinWifiData : wifiFingerprints.entrySet()) {
            String pinId = pinWifiData.getKey();
            if (targetProfiles == null || targetProfiles.contains(pins.get(pinId).getProfileId())) {
                for (List<PinWifi> pinWifiScan : pinWifiData.getValue().values()) {

                    double distance = 0;

                    // The first stored reading with an equal BSSID is used, so a repeated BSSID in
                    // one stored scan counts only once in this pass.
                    for (WifiData wifiScan : wifiScans) {
                        PinWifi pinWifiScanResult = null;
                        for (PinWifi pinWifi : pinWifiScan) {
                            if (wifiScan.getBssid().equals(pinWifi.getBssid())) {
                                pinWifiScanResult = pinWifi;
                                break;
                            }
                        }

                        if (pinWifiScanResult != null) {
                            distance += Math.sqrt(Math.abs(Math.pow(pinWifiScanResult.getLevel(), 2)
                                    - Math.pow(wifiScan.getLevel(), 2)));
                        } else {
                            distance += Math.abs(wifiScan.getLevel());
                        }
                    }
                    // This second pass charges stored access points missing from the live scan,
                    // and it counts matched pairs a second time.
                    for (PinWifi pinWifi : pinWifiScan) {
                        WifiData wifiScanResult = null;
                        for (WifiData wifiScan : wifiScans) {
                            if (pinWifi.getBssid().equals(wifiScan.getBssid())) {
                                wifiScanResult = wifiScan;
                                break;
                            }
                        }

                        if (wifiScanResult != null) {
                            distance += Math.sqrt(Math.abs(Math.pow(wifiScanResult.getLevel(), 2)
                                    - Math.pow(pinWifi.getLevel(), 2)));
                        } else {
                            distance += Math.abs(pinWifi.getLevel());
                        }
                    }

                    // An equal distance moves to the next double up, so no scan, of this pin or
                    // another, overwrites an earlier one.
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
     * Counts how many of the first k entries, in ascending distance, belong to each profile. max
     * rises only on a strictly greater count, so a tie goes to the profile that reached it first.
     * Example: with k = 3 and profiles A, B, B in order, A leads at 1, then B reaches 2 and wins.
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
     * Averages pin positions weighted by 1/distance, keeping only entries within the threshold of
     * the nearest; the threshold is the mean gap from the nearest to the next k − 1 entries. The
     * map must not be empty, because firstKey throws NoSuchElementException then.
     */
    private Location estimateLocation(TreeMap<Double, String> distances, String profileId) {
        // Calculate average sum of distans of k neighbours.
        int i = 0;
        Double closestDistance = distances.firstKey();

        // Example with k = 3 and keys 10, 14, 20: the gaps 4 and 10 sum to 14, and dividing by 2
        // gives a threshold of 7.
        Double threshold = 0D;
        for (Double distance : distances.keySet()) {
            i++;
            // Get less than k
            if (i > neighbours) {
                break;
            }
            // Avoid meaning with one node.
            if (i > 1) {
                threshold += Math.abs(distance - closestDistance);
            }
        }
        // With k = 1 the threshold stays 0, so only the nearest is used.
        threshold = threshold / Math.max(neighbours - 1, 1);

        float x = 0;
        float y = 0;
        float wknnTotalWeight = 0;
        // Keys ascend, so the loop stops at the first entry farther than the threshold from the
        // nearest, and the nearest is always used. In the example only 10 and 14 are used. A
        // distance of 0 is an exact match and gives its pin.
        for (Double distance : distances.keySet()) {

            if (Math.abs(closestDistance - distance) > threshold) {
                break;
            }

            String pinId = distances.get(distance);
            Pin pin = pins.get(pinId);
            if (distance == 0) {
                return new Location(profileId, pin.getX(), pin.getY(), "");
            }

            // Nearer pins weigh more: at distances 10 and 14 the weights are 0.1 and about 0.071,
            // so the nearest pin makes up about 58% of the average.
            x += pin.getX() / distance;
            y += pin.getY() / distance;

            wknnTotalWeight += 1 / distance;
        }

        x = x / wknnTotalWeight;
        y = y / wknnTotalWeight;
        return new Location(profileId, x, y, "");
    }

    /**
     * Chooses the pins to search and the profile by one of three routes. Without floor data it
     * searches all pins and resets the calibration. With floor data while uncalibrated, it
     * searches all pins, votes the profile and fixes floorOffset. With floor data while
     * calibrated, it searches only profiles on the sensor floor plus the offset. It returns null
     * when no scan was scored or the target floor has no profile.
     */
    @Override
    public Location findLoc(Iterable<WifiData> wifiScans, Iterable<BleData> bleScans, FloorData floorData,
            CompassData compassData, Iterable<StepData> stepDetected, GpsData gpsData) {
        TreeMap<Double, String> distances;
        String profileId;

        if (floorData == null) {
            // No floor sensor data

            distances = computeDistances(wifiScans, null);
            if (distances.size() == 0) {
                return null;
            }

            profileId = voteProfile(distances);

            // Dropping the calibration here means the next call with floor data recalibrates from
            // the Wi-Fi vote.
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

        // Only the chosen profile's entries are kept, so the position comes from pins of one
        // profile; the keys stay unique because they come from distances.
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
