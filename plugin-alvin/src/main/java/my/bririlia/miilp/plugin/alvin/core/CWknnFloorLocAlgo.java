package my.bririlia.miilp.plugin.alvin.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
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
 * Weighted k nearest neighbours over WiFi scans, with floor tracking. Relative floor readings map
 * to profile floor numbers through an offset learned from the first WiFi fix.
 */
public class CWknnFloorLocAlgo implements ILocAlgo {
	private Map<String, Pin> pinsById = new Hashtable<String, Pin>();		/* Pins by id */
	/* WiFi access point observations of each pin id, grouped by timestamp */
	private Map<String, Map<Date, List<PinWifi>>> wifiByPin = new Hashtable<String, Map<Date, List<PinWifi>>>();
	private int k = 0;										/* The number of K-nearest neighbours to use in the algorithm. */
	/**
	 * Integer.MIN_VALUE here and in floorOffset means unknown.
	 */
	private int previousFloor = Integer.MIN_VALUE;			/* The previous relative floor reading */
	private int floorOffset = Integer.MIN_VALUE;			/* The offset between profile floor numbers and relative floor readings */
	private Map<Integer, List<String>> profilesByFloor = new Hashtable<Integer, List<String>>();	/* Profiles by their floor number */
	private Map<String, Integer> floorByProfile = new Hashtable<String, Integer>();					/* Floor number by their profile id */
	
	public CWknnFloorLocAlgo(int k) {
		this.k = k;
	}
	
	public String getName() { return "WKNN + Floor"; }
	public String getDescription() { return String.format("k = %d. Ignore BLE data. User floor sensor.", this.k); }
	
	public void setData(IData data) {
		/* Clear the profiles */
		this.profilesByFloor.clear();
		this.floorByProfile.clear();
		/* Clear the locations */
		this.pinsById.clear();
		/* Clear the access points */
		this.wifiByPin.clear();
		
		/* For all profiles in the data... */
		for (Profile prof : data.getProfile()) {
			/* Group the profiles by their floor numbers */
			List<String> pids = this.profilesByFloor.get(prof.getFloorNumber());
			
			if (pids == null) {
				pids = new ArrayList<String>();
				
				this.profilesByFloor.put(prof.getFloorNumber(), pids);
			}
			
			pids.add(prof.getId());
			
			this.floorByProfile.put(prof.getId(), prof.getFloorNumber());
			
			/* Check the profile's locations*/
			for (Pin pin : data.getPin(prof.getId())) {
				/* Handle the locations by their ids */
				this.pinsById.put(pin.getId(), pin);
				
				// Pins are keyed by id alone, so a later pin with the same id in another profile
				// replaces the earlier one.
				Map<Date, List<PinWifi>> wifiByTimestamp = new Hashtable<Date, List<PinWifi>>();
				
				this.wifiByPin.put(pin.getId(), wifiByTimestamp);
				
				/* Check the access points */
				for (PinWifi pinWifi : data.getPinWifi(pin.getProfileId(), pin.getId())) {
					List<PinWifi> wifis = wifiByTimestamp.get(pinWifi.getTimestamp());
					
					if (wifis == null) {
						wifis = new ArrayList<PinWifi>();
						wifiByTimestamp.put(pinWifi.getTimestamp(), wifis);
					}
					
					wifis.add(pinWifi);
				}
			}
		}
		
		return;
	}
	
	/* Switch the profile */
	public void switchProfile(Profile profile) {
		if (profile == null) {
			/* There is no profile to switch to */
			this.previousFloor = Integer.MIN_VALUE;
			this.floorOffset = Integer.MIN_VALUE;
			/* Done */
			return;
		}
		
		if (this.previousFloor != Integer.MIN_VALUE) {
			// E.g. switching to a profile on floor 3 after a reading of 1 sets the offset to 2.
			this.floorOffset = profile.getFloorNumber() - this.previousFloor;
		}
		
		/* Done */
		return;
	}
	
	/* Compute the distances between known locations and the user's placement */
	private TreeMap<Double, String> distancesByPin(Iterable<WifiData> wifis, Collection<String> goodProfiles) {
		TreeMap<Double, String> distances = new TreeMap<Double, String>();
		
		for (Entry<String, Map<Date, List<PinWifi>>> pinEntry : this.wifiByPin.entrySet()) {
			String pinId = pinEntry.getKey();
			
			// A null collection means every profile is searched.
			if ((goodProfiles != null) && !goodProfiles.contains(this.pinsById.get(pinId).getProfileId())) {
				/* This profile is not of interest */
				continue;
			}
			
			for (List<PinWifi> scan : pinEntry.getValue().values()) {
				double sumDist = 0;
				
				/* Check the locations */
				for (WifiData wifi1 : wifis) {
					PinWifi wifi2 = null;
					
					for (PinWifi wifi : scan) {
						if (wifi1.getBssid().equals(wifi.getBssid())) {
							wifi2 = wifi;
							break;
						}
					}
					
					if (wifi2 != null) {
						// A matched pair at -40 and -50 adds sqrt(|1600 - 2500|) = 30. An
						// unmatched hotspot adds its absolute level, e.g. -70 adds 70. Matched
						// hotspots are counted again in the second loop.
						sumDist += Math.sqrt(Math.abs(Math.pow(wifi2.getLevel(), 2) - Math.pow(wifi1.getLevel(), 2)));
					} else {
						sumDist += Math.abs(wifi1.getLevel());
					}
				}
				
				for (PinWifi wifi2 : scan) {
					WifiData wifi1 = null;
					
					for (WifiData wifi : wifis) {
						if (wifi2.getBssid().equals(wifi.getBssid())) {
							wifi1 = wifi;
							break;
						}
					}
					
					if (wifi1 != null) {
						sumDist += Math.sqrt(Math.abs(Math.pow(wifi1.getLevel(), 2) - Math.pow(wifi2.getLevel(), 2)));
					} else {
						sumDist += Math.abs(wifi2.getLevel());
					}
				}
				
				/* Nudge the distance when any pin already has it */
				while (distances.containsKey(sumDist)) {
					sumDist = Math.nextUp(sumDist);
				}
				
				distances.put(sumDist, pinId);
			}
		}
		
		/* Done */
		return distances;
	}
	
	/* Get the most likely profile for the user to be currently located in */
	private String dominantProfile(TreeMap<Double, String> distances) {
		int cursor = 0;
		Map<String, Integer> votes = new Hashtable<String, Integer>();
		Integer vote = null;
		int maxVotes = 0;
		String profileId = null;
		
		for (String pinId : distances.values()) {
			cursor++;
			
			// Distances sort ascending, so these are the k nearest scans. On a tie, the profile
			// reaching the top count first wins.
			if (cursor > this.k) {
				break;
			}
			
			Pin pin = this.pinsById.get(pinId);
			
			vote = votes.get(pin.getProfileId());
			if (vote == null) {
				vote = 1;
			} else {
				vote++;
			}
			
			votes.put(pin.getProfileId(), vote);
			
			if (maxVotes < vote) {
				maxVotes = vote;
				profileId = pin.getProfileId();
			}
		}
		
		/* Done */
		return profileId;
	}
	
	/* Get the users position as a location weighted by inverse distance over the k nearest locations */
	private Location weightedLocation(TreeMap<Double, String> distances, String profileId) {
		int cursor = 0;
		float x = 0, y = 0, sumWeights = 0;
		
		for (Double d : distances.keySet()) {
			cursor++;
			if (cursor > this.k) {
				break;
			}
			
			String pinId = distances.get(d);
			Pin pin = this.pinsById.get(pinId);
			
			// Inverse-distance weights, e.g. d = 10 at x = 0 and d = 20 at x = 30 give x = 1.5 /
			// 0.15 = 10. A distance of 0 is an exact match and gives its pin.
			if (d == 0) {
				return new Location(profileId, pin.getX(), pin.getY(), "");
			}
			x += pin.getX() / d;
			y += pin.getY() / d;
			sumWeights += 1.0 / d;
		}
		
		/* Compose the location */
		return new Location(profileId, x / sumWeights, y / sumWeights, "");
	}
	
	/* Find the location */
	public Location findLoc(Iterable<WifiData> wifis, Iterable<BleData> bles, FloorData floor, CompassData compass, Iterable<StepData> steps, GpsData gps) {
		TreeMap<Double, String> distances = null;
		String profileId = null;
		
		/* Check if the floor data is given */
		if (floor == null) {
			distances = this.distancesByPin(wifis, null);
			if (distances.size() == 0) {
				/* Not sure where the user is */
				return null;
			}
			
			profileId = this.dominantProfile(distances);
			
			// Without floor data, floor tracking resets and must be learned again.
			this.previousFloor = Integer.MIN_VALUE;
			this.floorOffset = Integer.MIN_VALUE;
		} else {
			if (this.floorOffset == Integer.MIN_VALUE) {
				distances = this.distancesByPin(wifis, null);
				if (distances.size() == 0) {
					/* Not sure where the user is */
					return null;
				}
				
				profileId = this.dominantProfile(distances);
				
				this.previousFloor = floor.getRelFloor();
				// E.g. a WiFi-chosen profile on floor 5 with a reading of 2 gives offset 3, so a
				// later reading of 3 maps to floor 6.
				this.floorOffset = this.floorByProfile.get(profileId) - this.previousFloor;
			} else {
				this.previousFloor = floor.getRelFloor();
				int newFloor = this.previousFloor + this.floorOffset;
				
				List<String> pids = this.profilesByFloor.get(newFloor);
				
				if ((pids == null) || (pids.size() <= 0)) {
					// No profile lies on the predicted floor.
					return null;
				}
				
				distances = this.distancesByPin(wifis, pids);
				if (distances.size() == 0) {
					/* Not sure where the user is */
					return null;
				}
				
				if (pids.size() > 1) {
					profileId = this.dominantProfile(distances);
				} else {
					// With a single profile on the floor, no vote is needed.
					profileId = pids.get(0);
				}
			}
		}
	
		/* Only for that profile */
		TreeMap<Double, String> sub = new TreeMap<Double, String>();
		
		// Keeps only the chosen profile's scans, so pins from other maps are not weighted in.
		for (Entry<Double, String> d : distances.entrySet()) {
			Pin pin = this.pinsById.get(d.getValue());
			
			if (pin.getProfileId().equals(profileId)) {
				sub.put(d.getKey(), d.getValue());
			}
		}
		
		/* Get the location based on the nearest locations */
		return this.weightedLocation(sub, profileId);
	}
}
