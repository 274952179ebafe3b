/*
 * Estimates a user's position within one building from a live Wi-Fi scan and floor readings. It
 * searches only pins near the last estimate and snaps each result onto a pin. setData indexes
 * profiles by floor and pin scans by timestamp. findLoc scores the live scan, picks a profile by
 * vote or by the calibrated floor, averages the nearest pins with inverse-distance weights, stores
 * that average in lastLocation and returns the nearest pin of the profile. lastLocation and
 * previousTime carry state between calls: scoring skips pins farther than radius from the previous
 * average, unless more than 15 s passed since the previous scan.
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
public class CEwknnFloorOptimisedLocAlgo implements ILocAlgo {

    /**
     * Pins by id across all profiles, read for profile, coordinates and radius checks.
     */
    private Map<String, Pin> pins = new Hashtable<String, Pin>();
    /**
     * Per pin id, its readings grouped by timestamp; each inner list is one stored scan.
     */
    private Map<String, Map<Date, List<PinWifi>>> wifiFingerprints = new Hashtable<String, Map<Date, List<PinWifi>>>();
    private int neighbours = 0;

    /**
     * Last sensor floor, or Integer.MIN_VALUE when none since the last reset.
     */
    private int baseFloor = Integer.MIN_VALUE;
    /**
     * Profile floor minus sensor floor; Integer.MIN_VALUE makes the next findLoc with floor data
     * calibrate from Wi-Fi.
     */
    private int floorOffset = Integer.MIN_VALUE;
    private Map<Integer, List<String>> profilesByFloor = new Hashtable<Integer, List<String>>();
    private Map<String, Integer> floorByProfile = new Hashtable<String, Integer>();

    /**
     * Weighted average from the previous findLoc, before snapping; while it is null,
     * computeDistances scores every pin of the targeted profiles.
     */
    private Location lastLocation = null;
    /**
     * Largest Euclidean distance, in pin coordinate units, from lastLocation at which a pin is
     * still scored.
     */
    private int radius = 0;
    /**
     * Value of currentTime at the end of the previous computeDistances call; the next call
     * measures its gap from it.
     */
    private Date previousTime = null;
    /**
     * Timestamp of the first reading in the latest non-empty live scan.
     */
    private Date currentTime = null;
    
    /**
     * Main constructor
     * 
     * @param k
     *            The k value
     * @param radius
     *            The radius value
     */
    public CEwknnFloorOptimisedLocAlgo(int k, int radius) {
        neighbours = k;
        this.radius = radius;
    }

    @Override
    public String getName() {
        return "EWKNN Optimised+Flr";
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

            for (Pin pin : data.getPin(profile.getId())) {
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
     * True when the pin lies within radius of lastLocation, boundary included; lastLocation must
     * be non-null, which the caller checks first. Example: last estimate (0, 0), pin (3, 4) and
     * radius 5 give a distance of 5, so the pin is kept.
     */
    private boolean withinRadius(String pinId) {
        float xdif = lastLocation.x - pins.get(pinId).getX();
        float ydif = lastLocation.y - pins.get(pinId).getY();
        
        if (Math.sqrt((xdif*xdif) + (ydif*ydif)) <= radius) {
            return true;
        }
        
        return false;
    }
    
    private TreeMap<Double, String> computeDistances(Iterable<WifiData> wifiScans, Collection<String> targetProfiles) {
        TreeMap<Double, String> distances = new TreeMap<Double, String>();
        long timeDiff = 0;
        boolean disconnectedFlag = false;
        
        // Only the first reading's timestamp serves as the scan time; wifiScans is iterated again
        // below, so each call of iterator() must start from the beginning.
        if (wifiScans.iterator().hasNext()) {
         currentTime = wifiScans.iterator().next().getTimestamp();
         if (previousTime != null) {
                timeDiff = currentTime.getTime() - previousTime.getTime();     //milliseconds
                // A gap of more than 15 s since the previous scan disables the radius filter
                if (timeDiff > 15000){
                    disconnectedFlag = true;
                }
            }
        }
        
        for (Map.Entry<String, Map<Date, List<PinWifi>>> pinWifiData : wifiFingerprints.entrySet()) {
            String pinId = pinWifiData.getKey();
            // A pin is scored when its profile is targeted and there is no estimate yet, it lies
            // within radius, or the time gap lifted the limit; because || short-circuits,
            // withinRadius is never reached with a null lastLocation.
            if ((targetProfiles == null || targetProfiles.contains(pins.get(pinId).getProfileId())) && 
                    (lastLocation == null || 
                        (withinRadius(pinId) || disconnectedFlag))) {
                for (List<PinWifi> pinWifiScan : pinWifiData.getValue().values()) {

                    double distance = 0;

                    // Only live access points are compared. A stored reading whose BSSID is absent
                    // from the live scan adds nothing, while a live one absent from the stored
                    // scan adds its absolute level. Example: live −50 against stored −60 adds
                    // sqrt(1100) ≈ 33.2, and an extra live −70 adds 70.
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

                    // An equal distance moves to the next double up, so no scan, of this pin or
                    // another, overwrites an earlier one.
                    while (distances.containsKey(distance)) {
                        distance = Math.nextUp(distance);
                    }
                    // An empty live scan scores zero everywhere and is left out, so findLoc
                    // returns null. A zero from a live scan is an exact match.
                    if (wifiScans.iterator().hasNext())
                        distances.put(distance, pinId);
                }

            }
        }
        
        // Set even when no pin qualified, so the next gap is measured from the latest non-empty
        // scan.
        previousTime = currentTime;
        return distances;
    }

    /**
     * Counts the profiles of the first k entries by ascending distance. A tie goes to the profile
     * that reached the top count first, because max rises only on a strictly greater count.
     * Example: k = 3 with profiles A, B, B makes B win with 2. An empty map gives null.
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
     * Averages pin positions weighted by 1/distance over entries within the threshold of the
     * nearest; the threshold is the mean gap from the nearest to the next k − 1 entries. The map
     * must not be empty, because firstKey throws NoSuchElementException then.
     */
    private Location estimateLocation(TreeMap<Double, String> distances, String profileId) {
        // Calculate average sum of distans of k neighbours.
        int i = 0;
        Double closestDistance = distances.firstKey();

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
        // Keys ascend, so the loop stops at the first entry beyond the threshold. With k = 3 and
        // keys 10, 14, 20 the threshold is (4 + 10) / 2 = 7, so only 10 and 14 are averaged, with
        // weights 0.1 and about 0.071.
        for (Double distance : distances.keySet()) {

            if (Math.abs(closestDistance - distance) > threshold) {
                break;
            }

            String pinId = distances.get(distance);
            Pin pin = pins.get(pinId);
            // A distance of 0 is an exact match and gives its pin.
            if (distance == 0) {
                return new Location(profileId, pin.getX(), pin.getY(), "");
            }

            x += pin.getX() / distance;
            y += pin.getY() / distance;

            wknnTotalWeight += 1 / distance;
        }

        x = x / wknnTotalWeight;
        y = y / wknnTotalWeight;
        return new Location(profileId, x, y, "");
    }

    /**
     * Searches the pins of the estimate's profile. The strict < keeps the first of equally near
     * pins in map iteration order.
     */
    private Location snapToPin(Location l) {
        Double closestDistance = Double.MAX_VALUE;
        Double distance = 0D;
        float shortestX = 0;
        float shortestY = 0;

        // Only pins of the estimate's profile are considered; when that profile has no pins, the
        // result stays at (0, 0).
        for (Map.Entry<String, Pin> p : pins.entrySet()) {
            if (!p.getValue().getProfileId().equals(l.profileId)) continue;
            distance = Math.sqrt(Math.pow((l.x - p.getValue().getX()), 2) + Math.pow((l.y - p.getValue().getY()), 2));
            if (distance < closestDistance){
                closestDistance = distance;
                shortestX = p.getValue().getX();
                shortestY = p.getValue().getY();
            }
        }

        return new Location(l.profileId, shortestX, shortestY, "");
    }

    /**
     * Chooses pins and profile in one of three ways. Without floor data it searches all pins and
     * resets the calibration. Uncalibrated with floor data, it searches all pins, votes and fixes
     * floorOffset. Calibrated, it searches only profiles on the sensor floor plus the offset. Each
     * route also applies the radius filter around lastLocation.
     */
    @Override
    public Location findLoc(Iterable<WifiData> wifiScans, Iterable<BleData> bleScans, FloorData floorData,
            CompassData compassData, Iterable<StepData> stepDetected, GpsData gpsData) {
        TreeMap<Double, String> distances;
        String profileId;

        if (floorData == null) {
            // No floor sensor data

            distances = computeDistances(wifiScans, null);
            // The map is also empty when every pin lies outside radius and the scan came within 15
            // s of the previous one; lastLocation then stays unchanged, so later calls keep
            // filtering around it.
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

        // Only the chosen profile's entries are kept, so the average uses pins of one profile.
        TreeMap<Double, String> boundedDistances = new TreeMap<Double, String>();
        for (Map.Entry<Double, String> d : distances.entrySet()) {
            Pin p = pins.get(d.getValue());
            if (p.getProfileId().equals(profileId)) {
                boundedDistances.put(d.getKey(), d.getValue());
            }
        }

        // The unsnapped average becomes the centre of the next radius filter, while the caller
        // receives the nearest pin of that profile.
        lastLocation = estimateLocation(boundedDistances, profileId);
        return snapToPin(lastLocation);
    }
}
