/*
 * Estimates a position from a live BLE scan by k-nearest-neighbour matching against stored per-pin
 * fingerprints, optionally narrowed by a relative floor reading. setData must run first; it
 * indexes the pins, their scans grouped by timestamp, and the mapping between profiles and floors.
 * findLoc scores every stored scan, votes a profile among the k nearest, keeps only that profile's
 * matches and averages their pin coordinates. baseFloor and floorOffset carry state between
 * findLoc calls and switchProfile, so a floor learnt on one call restricts the search on the next.
 */
package my.bririlia.miilp.plugin.faiz.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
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
import my.bririlia.miilp.core.model.PinBle;
import my.bririlia.miilp.core.model.Profile;
import my.bririlia.miilp.core.model.StepData;
import my.bririlia.miilp.core.model.WifiData;

public class CKnnBleFloorLocAlgo implements ILocAlgo{
	private Map<String, Pin> pins; // pins[pinId]
	private Map<String, Map<Date, List<PinBle>>> pinBles; // pinBles[pinId][timestamp]
	private int k;
	/**
	 * Both hold Integer.MIN_VALUE while unknown; once set, a relative floor reading plus
	 * floorOffset gives the absolute floor number used to look up profilesByFloor.
	 */
	private int baseFloor;
	private int floorOffset;
	/**
	 * Inverse indexes built by setData: floor number to the profile ids on it, and profile id to
	 * its floor.
	 */
	private Map<Integer, List<String>> profilesByFloor;
	private Map<String, Integer> floorByProfile;
	
	public CKnnBleFloorLocAlgo(int k) {
		this.pins = new Hashtable<String, Pin>();
		this.pinBles = new Hashtable<String, Map<Date, List<PinBle>>>();
		this.baseFloor = Integer.MIN_VALUE;
		this.floorOffset = Integer.MIN_VALUE;
		this.profilesByFloor = new Hashtable<Integer, List<String>>();
		this.floorByProfile = new Hashtable<String, Integer>();
		
		this.k = k;
	}
	
	@Override
	public String getName() {
		return "BLE Rowan's kNN + Floor";
	}

	@Override
	public String getDescription() {
		return String.format("k = %d. Use floor sensor.", k);
	}

	@Override
	public void setData(IData data) {
		// Everything is cleared first, so each call replaces the loaded data rather than adding to
		// it.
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
				// Pins are keyed by id alone, so a pin id repeated in another profile replaces the
				// earlier entry.
				this.pins.put(pin.getId(), pin);
		    	
				// Readings of one pin are grouped by timestamp and each group is one fingerprint,
				// so a pin scanned three times yields three distances in computeDistances.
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
		// A null profile forgets the learnt floor, so the next findLoc with floor data votes over
		// all pins again.
		if(toProfile == null) {
			this.baseFloor = Integer.MIN_VALUE;
			this.floorOffset = Integer.MIN_VALUE;
			return;
		}
		// Keeps the current relative floor mapped to the new profile's floor; e.g. baseFloor 1 and
		// a profile on floor 5 give offset 4. Before any floor reading this does nothing.
		if(this.baseFloor != Integer.MIN_VALUE) {
			this.floorOffset = toProfile.getFloorNumber() - this.baseFloor;
		}
	}

	/**
	 * Gives one distance per scan of each pin, keyed by distance so iteration runs nearest first.
	 * A scan with an equal distance moves to the next double up, so none is lost. A null
	 * profileList means all pins are considered.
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
        		
        	    // First pass over the live readings: a beacon also in the stored scan adds
        	    // |(100+stored)^2 - (100+live)^2|, and one absent from it adds (100+live)^2.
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
        	    
    		    // Second pass repeats the terms from the stored scan's side, so a beacon in both
    		    // counts twice and a beacon only in the stored scan adds (100+stored)^2.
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
	 * Counts how many of the first k entries, nearest first, belong to each profile. The winner
	 * changes only when a count strictly exceeds the best so far, so the profile that reaches a
	 * tied count first wins; e.g. k = 3 with profiles A, B, B gives B. Returns null when no entry
	 * is counted.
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
	 * Averages x and y of the first k entries in distance order; with fewer entries it divides by
	 * the number seen, e.g. k = 3 with pins (0,0) and (2,4) gives (1,2). A pin matched by several
	 * scans counts once per scan.
	 */
	private Location estimateLocation(TreeMap<Double, String> distances, String profileId) {
		int count = 0;
	    float sumX = 0, sumY = 0;
	    for(String pinId: distances.values()) {
	    	count++;
	    	if(count > this.k){
	    		count = this.k;
	    		break;
	    	}
	    	
	    	Pin pin = this.pins.get(pinId);
	    	sumX += pin.getX();
	    	sumY += pin.getY();
	    }
	    
	    return new Location(profileId, sumX / count, sumY / count, "");
	}
	
	@Override
	public Location findLoc(Iterable<WifiData> wifiData,
			Iterable<BleData> bleData, FloorData floorData,
			CompassData compassData, Iterable<StepData> stepData,
			GpsData gpsData) {
		String profileId;
    	TreeMap<Double, String> distances;
    	
	    // Without floor data every pin is searched and any learnt floor is dropped.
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
	    	// First call with floor data: vote over all pins, then record the reading as baseFloor
	    	// and the offset to the voted profile's floor; a profile on floor 3 with reading 0
	    	// gives offset 3.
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
			    	// With one profile on the floor the vote is skipped.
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
	    TreeMap<Double, String> profileDistances = new TreeMap<Double, String>();
	    // Entries keep their keys, so the chosen profile's matches stay nearest first and
	    // estimateLocation averages that profile's k nearest rather than the overall k nearest.
	    Iterator<Entry<Double, String>> iter = distances.entrySet().iterator();
	    while(iter.hasNext()) {
	    	Entry<Double, String> entry = iter.next();
	    	Pin pin = this.pins.get(entry.getValue());
	    	if(pin.getProfileId().equals(profileId)) {
	    		profileDistances.put(entry.getKey(), entry.getValue());
	    	}
	    }
        
    	return this.estimateLocation(profileDistances, profileId);
	}

}
