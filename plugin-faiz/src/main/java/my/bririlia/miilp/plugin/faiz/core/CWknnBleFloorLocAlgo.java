package my.bririlia.miilp.plugin.faiz.core;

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
import my.bririlia.miilp.core.model.PinBle;
import my.bririlia.miilp.core.model.Profile;
import my.bririlia.miilp.core.model.StepData;
import my.bririlia.miilp.core.model.WifiData;

/**
 * This class implement a modified weighted K-NN BLE algorithm, taking into account floor information
 * <p>Basically it decide a location based on BLE RSSI and additional information from known floor sensor.</p>
 * <p>When floor sensor is presented, this algorithm check the estimated floor number which is relative to start
 * location. This number is corresponded to the relative profile number. If corresponded profile can exist, this
 * algorithm check the BLE RSSI database on that profile, uses the FWKNN algorithm to decide an X and Y value.
 * If more than one profile for each floor need to be checked, this algorithm only checks the profile with the
 * designated BLE RSSI.
 * </p>
 * <p>This algorithm also handle incorrect initial profile selection, as when user select the starting point for
 * the next location estimation succession.
 * <p>If the floor sensor is not present. This algorithm will check the RSSI database on whole profiles.
 * </p>
 * 
 */
public class CWknnBleFloorLocAlgo implements ILocAlgo{
	
	private Map<String, Pin> pinsById = new Hashtable<String, Pin>();
	
	/**
	 * Maps pin id, then capture timestamp, then the readings taken at that time. Each timestamp is
	 * scored as a separate fingerprint.
	 */
	private Map<String, Map<Date, List<PinBle>>> pinBlesByTime 
			= new Hashtable<String, Map<Date, List<PinBle>>>();
	
	private int k = 0; 
	
	/**
	 * Integer.MIN_VALUE means no floor reference or offset has been set yet.
	 */
	private int referenceFloor = Integer.MIN_VALUE;
	private int floorOffset = Integer.MIN_VALUE;
	
	private Map<Integer, List<String>> profileIdsByFloor = new Hashtable<Integer, List<String>>();
	
	private Map<String, Integer> floorByProfileId = new Hashtable<String, Integer>();
	
	public CWknnBleFloorLocAlgo(int k) {
		this.k = k;
	}

	@Override
	public String getName() {
		return "BLE WKNN + Floor";
	}

	@Override
	public String getDescription() {
		return String.format("k = %d. User floor sensor.", k);
	}

	@Override
	public void setData(IData data) {
		//re-initiating
		profileIdsByFloor.clear();
		floorByProfileId.clear();
		pinsById.clear();
		pinBlesByTime.clear();
		
		//put the data into map(s)
		for(Profile profile : data.getProfile()){
			List<String> profileIds = profileIdsByFloor.get(profile.getFloorNumber());
			if(profileIds == null){
				profileIds = new ArrayList<String>();
				profileIdsByFloor.put(profile.getFloorNumber(), profileIds);
			}
			profileIds.add(profile.getId());
			floorByProfileId.put(profile.getId(), profile.getFloorNumber());
			
			for(Pin pin : data.getPin(profile.getId())){
				pinsById.put(pin.getId(), pin);
				
				Map<Date, List<PinBle>> blesByTime = new Hashtable<Date, List<PinBle>>();
				pinBlesByTime.put(pin.getId(), blesByTime);
				
				for(PinBle ble : data.getPinBle(pin.getProfileId(), pin.getId())){
					List<PinBle> blesInDate = blesByTime.get(ble.getTimestamp());
					if(blesInDate == null){
						blesInDate = new ArrayList<PinBle>();
						blesByTime.put(ble.getTimestamp(), blesInDate);
					}
					blesInDate.add(ble);
				}
			}
		}
	}

	@Override
	public void switchProfile(Profile profile) {
		// switch has happened, then clear the floor information
		if(profile == null){
			// With no profile, the next findLoc with floor data derives the offset again from a
			// search over all profiles.
			referenceFloor = Integer.MIN_VALUE;
			floorOffset = Integer.MIN_VALUE;
		}
		else if(referenceFloor != Integer.MIN_VALUE){
			// A corrected starting profile keeps the sensor reference and moves the offset. For
			// example, profile floor 5 with reference 1 gives offset 4.
			floorOffset = profile.getFloorNumber() - referenceFloor;
		}
	}
	
	/**
	 * Compute the distance between the RSSI values and all the data pin to a location
	 * @param bles the scanned BLE signals
	 * @param profileIds the profiles whose pins are considered, or null for all profiles
	 * @return the pin ids sorted by distance
	 */
	private TreeMap<Double, String> computeDistances(Iterable<BleData> bles, Collection<String> profileIds){
		TreeMap<Double, String> distances = new TreeMap<Double, String>();
		
		//iterate over the pins
		for(Map.Entry<String, Map<Date, List<PinBle>>> pinEntry : pinBlesByTime.entrySet()){
			
			String pinId = pinEntry.getKey();
			
			// check if this pin is from the profile
			if(profileIds != null && ! profileIds.contains(pinsById.get(pinId).getProfileId())){
				continue;
			}

			//get the time map
			Map<Date, List<PinBle>> blesByTime = pinEntry.getValue();
			
			for(List<PinBle> pinBles : blesByTime.values()){
				
				double distance = 0;
				for(BleData data : bles){
					
					//find the same address, note that the same address should be only exist once
					//by the same time
					PinBle sameAdd = null;
					for(PinBle bleDb : pinBles){
						if(data.getAddress().equals(bleDb.getAddress())){
							sameAdd = bleDb;
							break;
						}
					}
					
					// if it exists, the difference between the signals is added
					if(sameAdd != null){
						// Each address seen both in the scan and in this fingerprint adds sqrt(|a²
						// − b²|). For example, -60 against -70 gives sqrt(|3600 − 4900|) ≈ 36.1. A
						// scanned address missing from the fingerprint adds its own |RSSI|
						// instead.
						distance += Math.sqrt(Math.abs(Math.pow(sameAdd.getRssi(), 2) - Math.pow(data.getRssi(), 2)));
					}
					// otherwise it is unknown signal
					else{
						distance += Math.abs(data.getRssi());
					}
				}
				
				//get also the "distances" of the pin, the distance is sum up with unknown RSSI
				for(PinBle pinBle : pinBles){
					
					//find the same address
					BleData sameAdd = null;
					for(BleData data : bles){
						if(pinBle.getAddress().equals(data.getAddress())){
							sameAdd = data;
							break;
						}
					}
					
					// if it exists, abs differences between the signals added
					if(sameAdd != null){
						distance += Math.sqrt(Math.abs(Math.pow(sameAdd.getRssi(), 2) - Math.pow(pinBle.getRssi(), 2)));
					}
					else{
						distance += Math.abs(pinBle.getRssi());
					}
				}

				// for the same distance, of any pin, it moves to the next double up to keep both
				while(distances.containsKey(distance)){
					distance = Math.nextUp(distance);
				}
				//put in a tree map, so that it is sorted
				distances.put(distance, pinId);
			}
		}

		return distances;
	}
	
	/**
	 * Select the most frequent profile id within the K list. This method should be invoked after distances 
	 * is computed
	 * @param distances the pin ids sorted by distance
	 * @return the selected profile id
	 */
	private String selectProfileId(TreeMap<Double, String> distances){
		
		//initiate the selected profile
		int i = 0;
		
		Map<String, Integer> profileFreqs = new Hashtable<String, Integer>();
		
		int max = 0;
		String selectedProfileId = null;
		for(String pinId : distances.values()){
			i++;
			// Only the k closest fingerprints vote, and one pin may fill several slots.
			if(i > k){
				break;
			}
			
			Pin pin = pinsById.get(pinId);
			
			Integer freq = profileFreqs.get(pin.getProfileId());
			if(freq == null){
				freq = 1;
			}
			else {
				freq++;
			}
			profileFreqs.put(pin.getProfileId(), freq);
			
			// The comparison is strict, so a tie goes to the profile that reached the count first,
			// which is the one with closer pins. For example, with k=4 and A,B,B,A, B wins.
			if(max < freq){
				max = freq;
				selectedProfileId = pin.getProfileId();
			}
		}
		
		return selectedProfileId;
	}
	
	/**
	 * Estimate the location based on k pins. This method should be invoked after distances and selected
	 * profile is computed
	 * @param distances the pin ids sorted by distance
	 * @param selectedProfileId the profile of the location
	 * @return the estimated location
	 */
	private Location estimateLocation(TreeMap<Double, String> distances, String selectedProfileId){
		
		int i = 0;
		float wx = 0;
		float wy = 0;
		float ws = 0;
		for(Double distance : distances.keySet()){
			i++;
			//stop if is more than k
			if(i > k){
				break;
			}

			String pinId = distances.get(distance);
			
			Pin pin = pinsById.get(pinId);
			
			// Weights are inverse distance. For example, distances 10 and 30 at x=0 and x=4 give
			// (4/30)/(1/10 + 1/30) = 1. A distance of 0 is an exact match and gives its pin.
			if(distance == 0){
				return new Location(selectedProfileId, pin.getX(), pin.getY(), "");
			}
			wx += pin.getX()/distance;
			wy += pin.getY()/distance;
			ws += 1.0/distance;
		}
		
		return new Location(selectedProfileId, wx/ws, wy/ws, "");
	}
	
	@Override
	public Location findLoc(Iterable<WifiData> wifi, Iterable<BleData> bleData, FloorData floorData,
			CompassData compass, Iterable<StepData> stepData, GpsData gpsData) {
		
		TreeMap<Double, String> distances;
		String selectedProfileId = null;
		
		// Without a floor sensor, every profile is searched and the floor reference is dropped, so
		// the next reading with floor data rebuilds it.
		if(floorData == null){
			distances = computeDistances(bleData,  null);
			if(distances.size() == 0){
				return null;
			}

			selectedProfileId = selectProfileId(distances);
			
			//clear the reference
			referenceFloor = Integer.MIN_VALUE;
			floorOffset = Integer.MIN_VALUE;
		}
		// first time computing location, or after switching
		else if(floorOffset == Integer.MIN_VALUE){
			
			distances = computeDistances(bleData,  null);
			if(distances.size() == 0){
				return null;
			}
			
			selectedProfileId = selectProfileId(distances);
			
			//get the floor number and build the offset
			referenceFloor = floorData.getRelFloor();
			// The offset maps the sensor's relative floor to profile floor numbers. For example,
			// profile floor 3 with sensor 0 gives offset 3, and a later sensor reading of 1
			// targets floor 4.
			floorOffset = floorByProfileId.get(selectedProfileId) - referenceFloor;
		}
		
		// already got the profile from scanning
		// or the second time sequent locating
		else {
			// get the floorId (not profile id)
			referenceFloor = floorData.getRelFloor();
			int floorId = referenceFloor + floorOffset;
			List<String> profileIds = profileIdsByFloor.get(floorId);
			
			// If no profile exists on the derived floor, no location is returned.
			if(profileIds == null || profileIds.size() <= 0){
				return null;
			}

			distances = computeDistances(bleData, profileIds);
			if(distances.size() == 0){
				return null;
			}
			
			// A single profile on the floor needs no vote.
			if(profileIds.size() > 1){
				selectedProfileId = selectProfileId(distances);
			}
			//only one profile
			else{
				selectedProfileId = profileIds.get(0);
			}
		}

		// remove pin which does not belong to the same profile id
		TreeMap<Double, String> selectedPins = new TreeMap<Double, String>();
		// Pins of other profiles are dropped before weighting so that their coordinates do not mix
		// into this profile's estimate.
		for(Map.Entry<Double, String> distEntry : distances.entrySet()){
			Pin pin = pinsById.get(distEntry.getValue());
			if(pin.getProfileId().equals(selectedProfileId)){
				selectedPins.put(distEntry.getKey(), distEntry.getValue());
			}
		}
		
		return estimateLocation(selectedPins, selectedProfileId);
	}
}
