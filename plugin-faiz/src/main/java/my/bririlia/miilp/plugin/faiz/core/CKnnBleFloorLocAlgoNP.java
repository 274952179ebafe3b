/*
 * Estimates a position from a live BLE scan by comparing it with stored per-pin fingerprints, uses
 * a relative floor reading to limit the search, and then snaps the result to a stored pin. setData
 * must run first; it keeps the data source for later pin lookups and indexes pins, their scans by
 * timestamp and the profile floors. findLoc scores every stored scan, votes a profile among the k
 * nearest, and averages that profile's k nearest pins. With useNearestPin true, as the constructor
 * sets it, findLoc returns the pin of that profile closest to the average. baseFloor and
 * floorOffset carry the floor mapping across findLoc and switchProfile calls.
 */
package my.bririlia.miilp.plugin.faiz.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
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
import my.bririlia.miilp.core.model.PinBle;
import my.bririlia.miilp.core.model.Profile;
import my.bririlia.miilp.core.model.StepData;
import my.bririlia.miilp.core.model.WifiData;

public class CKnnBleFloorLocAlgoNP implements ILocAlgo{
	private Map<String, Pin> pins; // pins[pinId]
	private Map<String, Map<Date, List<PinBle>>> pinBles; // pinBles[pinId][timestamp]
	private int k;
	private int baseFloor;
	private int floorOffset;
	private Map<Integer, List<String>> profilesByFloor;
	private Map<String, Integer> floorByProfile;
	
	public CKnnBleFloorLocAlgoNP(int k) {
		this.pins = new Hashtable<String, Pin>();
		this.pinBles = new Hashtable<String, Map<Date, List<PinBle>>>();
		this.baseFloor = Integer.MIN_VALUE;
		this.floorOffset = Integer.MIN_VALUE;
		this.profilesByFloor = new Hashtable<Integer, List<String>>();
		this.floorByProfile = new Hashtable<String, Integer>();
		// Starting true makes findLoc return a stored pin's coordinates and name instead of the
		// raw average.
		this.useNearestPin = true;
		this.dataSource = null;
		
		this.k = k;
	}
	
	@Override
	public String getName() {
		return "BLE Rowan's kNN + Floor";
	}

	@Override
	public String getDescription() {
		// Locale.getDefault() makes the digits of k follow the platform locale.
		return String.format(Locale.getDefault(), "k = %d. Use floor sensor.", k);
	}

	/**
	 * Kept so nearestPin can reread profiles and pins; null until setData runs.
	 */
	private IData dataSource;
	@Override
	public void setData(IData data) {
		this.dataSource = data;
		
		// Clearing first makes each call replace the loaded data.
		this.profilesByFloor.clear();
		this.floorByProfile.clear();
		this.pins.clear();
		this.pinBles.clear();
		
		Iterable<Profile> profiles = data.getProfile();
		for(Profile profile: profiles) {
			List<String> profileList = this.profilesByFloor.get(profile.getFloorNumber());
			if(profileList == null) {
				profileList = new ArrayList<String>();
				this.profilesByFloor.put(profile.getFloorNumber(), profileList);
			}
			profileList.add(profile.getId());
			
			this.floorByProfile.put(profile.getId(), profile.getFloorNumber());
			
			Iterable<Pin> ps = data.getPin(profile.getId());
			for(Pin pin: ps) {
				// A pin id repeated in another profile replaces the earlier pin.
				this.pins.put(pin.getId(), pin);
		    	
				// Each timestamp group is one fingerprint, so a pin scanned three times yields
				// three distances.
				Map<Date, List<PinBle>> pbMap = new Hashtable<Date, List<PinBle>>();
				this.pinBles.put(pin.getId(), pbMap);
				
				Iterable<PinBle> pbs = data.getPinBle(pin.getProfileId(), pin.getId());
				for(PinBle pb: pbs) {
					List<PinBle> pbL = pbMap.get(pb.getTimestamp());
					if(pbL == null) {
						pbL = new ArrayList<PinBle>();
						pbMap.put(pb.getTimestamp(), pbL);
					}
					pbL.add(pb);
				}
			}
		}
	}
	
	@Override
	public void switchProfile(Profile toProfile) {
		// A null profile forgets the floor mapping; the next findLoc with floor data votes over
		// all pins.
		if(toProfile == null) {
			this.baseFloor = Integer.MIN_VALUE;
			this.floorOffset = Integer.MIN_VALUE;
			return;
		}
		// The offset is recomputed so the current reading maps to the new profile's floor, e.g.
		// baseFloor 1 and floor 5 give 4; with no reading yet nothing changes.
		if(this.baseFloor != Integer.MIN_VALUE) {
			this.floorOffset = toProfile.getFloorNumber() - this.baseFloor;
		}
	}

	/**
	 * One distance per scan of each pin, nearest first. An equal distance moves to the next double up.
	 * Example: pin at -60 and live at -70 gives |1600 - 900| = 700 per loop, so 1400 in total. A
	 * beacon seen on one side only adds (100 + rssi)^2.
	 */
	private TreeMap<Double, String> computeDistances(Iterable<BleData> bleData, Collection<String> profileList) {
		TreeMap<Double, String> distances = new TreeMap<Double, String>();
    	
    	for(Entry<String, Map<Date, List<PinBle>>> pEntry: this.pinBles.entrySet()) {
    		String pinId = pEntry.getKey();
    		if(profileList != null) {
	    		Pin pin = this.pins.get(pinId);
	    		if(!profileList.contains(pin.getProfileId())) {
	    			continue;
	    		}
    		}
    		
        	Map<Date, List<PinBle>> pbsMap = pEntry.getValue();
        	for(List<PinBle> pbs: pbsMap.values()) {
        		double d = 0;
        		
        	    // Live-side pass: matched beacons add the difference of squared terms, and
        	    // live-only beacons add their own term.
        	    for(BleData bd: bleData) {
        	    	PinBle found = null;
        	    	for(PinBle pb: pbs) {
        	    		if(bd.getAddress().equals(pb.getAddress())) {
        	    			found = pb;
        	    			break;
        	    		}
        	    	}
        	    	
        	    	if(found != null) {
        	    		double diff = Math.abs(
        	    				Math.pow(100 + found.getRssi(), 2) -
        	    				Math.pow(100 + bd.getRssi(), 2));
        	    		d += diff;
        	    	} else {
        	    		d += Math.pow(100 + bd.getRssi(), 2);		
        	    	}
        	    }
        	    
    		    // Stored-side pass: a beacon in both scans is counted again, and stored-only
    		    // beacons add their own term.
    		    for(PinBle pb: pbs) {
        	    	BleData found = null;
        	    	for(BleData bd: bleData) {
        	    		if(pb.getAddress().equals(bd.getAddress())) {
        	    			found = bd;
        	    			break;
        	    		}
        	    	}

        	    	if(found != null) {
        	    		double diff = Math.abs(
        	    				Math.pow(100 + found.getRssi(), 2) -
        	    				Math.pow(100 + pb.getRssi(), 2));
        	    		d += diff;
        	    	} else {
        	    		d += Math.pow(100 + pb.getRssi(), 2);		
        	    	}
        	    }
        	    
        	    while(distances.containsKey(d)) {
        	    	d = Math.nextUp(d);
        	    }
        	    distances.put(d, pinId);
        	}
    	}
    	
	    return distances;
	}
	
	/**
	 * Votes over the first k entries, nearest first; the winner changes only on a strictly larger
	 * count, so on a tie the profile reaching it first wins, e.g. A, B, B with k = 3 gives B. Null
	 * if nothing is counted.
	 */
	private String voteProfile(TreeMap<Double, String> distances) {
		int count = 0;
	    Map<String, Integer> profileCount = new Hashtable<String, Integer>(); 
	    int maxCount = 0;
	    String profileId = null;
	    for(String pinId: distances.values()) {
	    	count++;
	    	if(count>this.k){
	    		break;
	    	}
	    	
	    	Pin pin = this.pins.get(pinId);
	    	Integer votes = profileCount.get(pin.getProfileId());
	    	if(votes == null) {
	    		votes = 1;
	    	} else {
	    		votes++;
	    	}
	    	profileCount.put(pin.getProfileId(), votes);
	    	if(maxCount < votes) {
	    		maxCount = votes;
	    		profileId = pin.getProfileId();
	    	}
	    }
	    
	    return profileId;
	}
	
	/**
	 * Averages the x and y of at most k nearest pins. An empty map gives NaN from 0/0.
	 */
	private Location estimateLocation(TreeMap<Double, Pin> profileDistances, String profileId) {
		int count = 0;
	    float sumX = 0, sumY = 0;
	    for(Pin pin: profileDistances.values()) {
	    	count++;
	    	// On the (k+1)th entry count has passed k, so it is set back to k for the division.
	    	if(count > this.k){
	    		count = this.k;
	    		break;
	    	}
	    	
	    	sumX += pin.getX();
	    	sumY += pin.getY();
	    }
	    
	    return new Location(profileId, sumX / count, sumY / count, "");
	}
	
	/**
	 * Scans dataSource's profiles for the one matching location.profileId and returns its pin with
	 * the smallest Euclidean distance to (x, y). The strict comparison keeps the first pin on
	 * ties, and null is returned when no such profile or pin exists.
	 */
	private Pin nearestPin(Location location) {
		Double min = Double.MAX_VALUE;
		Pin nearest = null;
		
		Iterable<Profile> profileList = this.dataSource.getProfile();
		for(Profile profile: profileList) {
			if(!profile.getId().equals(location.profileId))
				continue;
			
			Iterable<Pin> pinList = this.dataSource.getPin(profile.getId());
			for(Pin pin: pinList) {
				Double distance = Math.sqrt(
						Math.pow((location.x-pin.getX()), 2) + 
						Math.pow((location.y-pin.getY()), 2)
						);
				if(distance < min) {
					min = distance;
					nearest = pin;
				}
			}
		}
		
		return nearest;
	}
	
	private boolean useNearestPin;
	@Override
	public Location findLoc(Iterable<WifiData> wifiData,
			Iterable<BleData> bleData, FloorData floorData,
			CompassData compassData, Iterable<StepData> stepData,
			GpsData gpsData) {
		String profileId;
    	TreeMap<Double, String> distances;
    	
	    // Without floor data all pins are searched and the floor mapping is dropped.
	    if(floorData == null) {
	    	// find the best profile
	    	distances = this.computeDistances(bleData, null);
	    	if(distances.size() == 0) {
	    		return null;
	    	}
	    	profileId = this.voteProfile(distances);
	    	this.baseFloor = Integer.MIN_VALUE;
	    	this.floorOffset = Integer.MIN_VALUE;
	    } else {
	    	// First floor reading: vote over all pins, then store the reading and the offset to
	    	// the voted profile's floor, e.g. floor 3 with reading 0 gives offset 3.
	    	if(this.floorOffset == Integer.MIN_VALUE) {
		    	// find the best profile
		    	distances = this.computeDistances(bleData, null);
		    	if(distances.size() == 0) {
		    		return null;
		    	}
		    	profileId = this.voteProfile(distances);
		    	this.baseFloor = floorData.getRelFloor();
		    	this.floorOffset = this.floorByProfile.get(profileId) - this.baseFloor;
	    	} else {
	    		// find the best profile in the profileList
	    		this.baseFloor = floorData.getRelFloor();
	    		int currentFloor = this.baseFloor + this.floorOffset;
		    	List<String> profileList = this.profilesByFloor.get(currentFloor);
		    	if(profileList != null && profileList.size() > 0) {
			    	// find the best profile in the profileList
			    	distances = this.computeDistances(bleData, profileList);
			    	if(distances.size() == 0) {
			    		return null;
			    	}
			    	// A floor holding one profile skips the vote.
			    	if(profileList.size() > 1) {
				    	profileId = this.voteProfile(distances);
			    	} else {
			    		profileId = profileList.get(0);
			    	}
		    	} else {
		    		return null;
		    	}
	    	}
	    }
	    
    	// create new distances for the profile
	    TreeMap<Double, Pin> profileDistances = new TreeMap<Double, Pin>();
	    // Entries keep their distance keys, now with Pin values, so the chosen profile's matches
	    // stay nearest first.
	    Iterator<Entry<Double, String>> iter = distances.entrySet().iterator();
	    while(iter.hasNext()) {
	    	Entry<Double, String> entry = iter.next();
	    	Pin pin = this.pins.get(entry.getValue());
	    	if(pin.getProfileId().equals(profileId)) {
	    		profileDistances.put(entry.getKey(), pin);
	    	}
	    }
        
    	Location location = null;
	    
	    if(this.useNearestPin) {
	    	Pin pin;
	    	
			// The average of the profile's k nearest pins is replaced by the closest stored pin of
			// that profile, so the location carries that pin's coordinates and name.
			pin = this.nearestPin(estimateLocation(profileDistances, profileId));
	    	location = new Location(profileId, pin.getX(), pin.getY(), pin.getName());
	    } else {
	    	// This branch takes the last entry, the chosen profile's largest distance.
	    	Pin pin = profileDistances.lastEntry().getValue();
	    	location = new Location(profileId, pin.getX(), pin.getY(), pin.getName());
	    }
    	
    	return location;
	}

}
