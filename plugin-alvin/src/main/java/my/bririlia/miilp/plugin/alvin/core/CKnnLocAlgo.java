package my.bririlia.miilp.plugin.alvin.core;

import java.util.ArrayList;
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
 * Estimates position by k nearest neighbours over raw WiFi scans. Each timestamped scan recorded
 * at a pin is a separate candidate, so one pin can fill several of the k places.
 */
public class CKnnLocAlgo implements ILocAlgo {
	/* The set of data used to try and approximate a location. */
	private IData data = null;
	/* The number of nearby locations to consider when trying to determine
	 * the location of a given data set. */
	private int k = 0;
	
	public CKnnLocAlgo(int k) {
		this.k = k;
	}
	
	/* Name it. */
	public String getName() {
		return "Alvin's kNN";
	}
	
	/* Describe it. */
	public String getDescription() {
		return String.format("k = %d. Ignore BLE data. Ignore sensor data. Ignore switch profile action.", this.k);
	}
	
	/* Store the data set used for matching. */
	public void setData(IData data) {
		this.data = data;
		
		return;
	}
	
	/* Does nothing. */
	public void switchProfile(Profile profile) {
		return;
	}
	
	/* Get the distances between the given scan and every recorded scan of every pin. */
	private TreeMap<Double, Pin> computeDistances(Iterable<WifiData> wifis) {
		List<PinWifi> otherWifis = null;
		// Reused for every pin and cleared at the start of each one. Grouping by timestamp keeps
		// each recorded scan together as one unit of comparison.
		Map<Date, List<PinWifi>> otherWifisByDate = new Hashtable<Date, List<PinWifi>>();
		TreeMap<Double, Pin> distances = new TreeMap<Double, Pin>();

		/* Look at the locations in all the profiles. */
		for (Profile prof : this.data.getProfile()) {
			/* Acknowledge the existing location in this profile. */
			for (Pin pin : this.data.getPin(prof.getId())) {
				/* Group all WiFis in this location by their timestamp. */
				otherWifisByDate.clear();

				for (PinWifi pinWifi : this.data.getPinWifi(pin.getProfileId(), pin.getId())) {
					otherWifis = otherWifisByDate.get(pinWifi.getTimestamp());
					
					if (otherWifis == null) {
						otherWifis = new ArrayList<PinWifi>();
						otherWifisByDate.put(pinWifi.getTimestamp(), otherWifis);
					}
					
					otherWifis.add(pinWifi);
				}
				
				/* Compute the distances between the given scan and each recorded scan of that pin. */
				for (List<PinWifi> wifis2 : otherWifisByDate.values()) {
					/* Look at all the WiFi hotspots that this device picks up. */
					double distance = 0;
					
					for (WifiData scan : wifis) {
						PinWifi match = null;
						
						/* Find the recorded hotspot with the same BSSID. */
						for (PinWifi scan2 : wifis2) {
							if (scan.getBssid().equals(scan2.getBssid())) {
								match = scan2;
								break;
							}
						}

						/* Hotspots seen from both sides are compared; the others count in full. */
						if (match != null) {
							// Levels are shifted by 100 before squaring. A hotspot at -40 on one
							// side and -50 on the other adds |3600 - 2500| = 1100. A hotspot
							// missing from the recorded scan adds its own square, e.g. -70 adds
							// 900, so strong missing hotspots cost the most.
							distance += Math.abs(Math.pow(100 + match.getLevel(), 2)
									- Math.pow(100 + scan.getLevel(), 2));
						} else {
							distance += Math.pow(100 + scan.getLevel(), 2);
						}
					}
					
					/* Repeat the above process for the other direction. */
					for (PinWifi scan2 : wifis2) {
						WifiData scan = null;
						
						for (WifiData wifiData : wifis) {
							if (scan2.getBssid().equals(wifiData.getBssid())) {
								scan = wifiData;
								break;
							}
						}
						
						// Hotspots matched here were already added in the first loop, so their
						// difference counts twice in total. Only recorded hotspots absent from the
						// live scan are new.
						if (scan != null) {
							distance += Math.abs(Math.pow(100 + scan.getLevel(), 2)
									- Math.pow(100 + scan2.getLevel(), 2));
						} else {
							distance += Math.pow(100 + scan2.getLevel(), 2);
						}
					}

					// The map sorts ascending, so iteration is nearest first. A scan with exactly
					// the same distance moves to the next double up, so both are kept.
					while (distances.containsKey(distance)) {
						distance = Math.nextUp(distance);
					}
					distances.put(distance, pin);
				}
			}
		}

		return distances;
	}
	
	/* Find the profile that is most represented by the entries in the set of nearby distances. */
	private String majorityProfile(TreeMap<Double, Pin> distances) {
		int cursor = 0;
		Map<String, Integer> votes = new Hashtable<String, Integer>();
		Integer vote = null;
		int maxVotes = 0;
		String profileId = null;

		for (Pin pin : distances.values()) {
			/* Do not look at all the locations found. Consider the nearest locations
			 * based on the given value for k. */
			cursor++;
			// Only the first k entries vote. With k <= 0 nothing votes and the result is null.
			if (cursor > this.k) {
				break;
			}

			vote = votes.get(pin.getProfileId());
			if (vote == null) {
				vote = 1;
			} else {
				vote++;
			}

			votes.put(pin.getProfileId(), vote);
			// The strict comparison means that on a tie, the profile that reached the top count
			// first in nearest-first order wins.
			if (maxVotes < vote) {
				maxVotes = vote;
				profileId = pin.getProfileId();
			}
		}

		return profileId;
	}
	
	/* Estimate the user's current location as the average of the k nearest pins. */
	private Location averageLocation(TreeMap<Double, Pin> distances, String profileId) {
		float x = 0;
		float y = 0;
		int count = 0;

		for (Pin pin : distances.values()) {
			/*
			 * Do not look at all the pins found. Consider the nearest pins
			 * based on the given value for k.
			 */
			count++;
			// count ends as the number of pins averaged, at most k.
			if (count > this.k) {
				count = this.k;
				break;
			}

			x += pin.getX();
			y += pin.getY();
		}

		// Plain mean, e.g. pins (0,0) and (2,4) with k = 2 give (1,2).
		x /= count;
		y /= count;

		return new Location(profileId, x, y, "");
	}
	
	/* Find the location at which the user is currently indoors. */

	public Location findLoc(Iterable<WifiData> wifis, Iterable<BleData> bles,
			FloorData floor, CompassData compass, Iterable<StepData> steps,
			GpsData gps) {
		// Only WiFi is used; the BLE, floor, compass, step and GPS arguments are ignored.
		TreeMap<Double, Pin> distances = this.computeDistances(wifis);
		
		/* Not sure where the user is. */
		if (distances.size() == 0) {
			// Empty when no pin has any recorded scan.
			return null;
		}
		
		String profileId = this.majorityProfile(distances);

		TreeMap<Double, Pin> filtered = new TreeMap<Double, Pin>();
		Pin pin = null;
		
		// Only the winning profile's pins are averaged, so coordinates from different maps are
		// never mixed.
		for (Entry<Double, Pin> entry : distances.entrySet()) {
			pin = entry.getValue();
			if (pin.getProfileId().equals(profileId)) {
				filtered.put(entry.getKey(), pin);
			}
		}

		return this.averageLocation(filtered, profileId);
	}
}
