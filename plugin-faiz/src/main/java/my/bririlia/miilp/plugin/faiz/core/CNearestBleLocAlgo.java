/*
 * Estimates a position from the four strongest BLE readings by mapping each beacon address to the
 * pin it is bound to in the data source and averaging those pins' coordinates. The profile is
 * chosen by a vote among the bound pins. setData only stores the data source, which findLoc
 * queries on every call.
 */
package my.bririlia.miilp.plugin.faiz.core;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import my.bririlia.miilp.core.algo.ILocAlgo;
import my.bririlia.miilp.core.algo.Location;
import my.bririlia.miilp.core.model.BleData;
import my.bririlia.miilp.core.model.BlePin;
import my.bririlia.miilp.core.model.CompassData;
import my.bririlia.miilp.core.model.FloorData;
import my.bririlia.miilp.core.model.GpsData;
import my.bririlia.miilp.core.model.Profile;
import my.bririlia.miilp.core.model.StepData;
import my.bririlia.miilp.core.model.WifiData;

public class CNearestBleLocAlgo implements ILocAlgo{
	
	private IData dataSource;
	
	public CNearestBleLocAlgo() {
		this.dataSource = null;
	}
	
	@Override
	public String getName() {
		return "Nearest BLEs";
	}

	@Override
	public String getDescription() {
		return "User floor sensor.";
	}

	@Override
	public void setData(IData data) {
		this.dataSource = data;
	}
	
	/**
	 * No state depends on the profile, so a switch has nothing to reset.
	 */
	@Override
	public void switchProfile(Profile toProfile) {
	}

	@Override
	public Location findLoc(Iterable<WifiData> wifiData,
			Iterable<BleData> bleData, FloorData floorData,
			CompassData compassData, Iterable<StepData> stepData,
			GpsData gpsData) {
		List<BleData> tempBleData = new ArrayList<BleData>();
		List<BleData> nearestBle = new ArrayList<BleData>();
		
		String profileId = null;
		Location loc = null;
		float sumX = 0, sumY = 0;
		
		// The cast requires bleData to be a List at runtime; the copy lets the sort below remove
		// items without touching the caller's readings.
		tempBleData.addAll((List<BleData>) bleData);
		
		//proceed only if there is least 1 BLE scan result
		if(!bleData.iterator().hasNext()) {
			return null;
		}

		if(!tempBleData.isEmpty()) {
			// sort by descending RSSI
			while(!tempBleData.isEmpty()) {
				int indx = 0, maxIndex=9999;
				int maxrssi = -9999;
				
				for(BleData bdata : tempBleData) {
					if(bdata.getRssi() > maxrssi) {
						maxIndex = indx;
						maxrssi = bdata.getRssi();
					}
					indx++;
				}
				nearestBle.add(tempBleData.get(maxIndex));
				tempBleData.remove(maxIndex);
			}
			
			int count = 0;
			Map<String, Integer> profileCount = new Hashtable<String, Integer>(); 
			int maxCount = 0;
			
			//check to make sure at least 4 BLE scan results are available
			if(nearestBle.size() > 3) {
				// Indices 0 to 3 take the four strongest readings.
				for(int i = 0; i <=3 ; i++) { 
					String bleAddr = nearestBle.get(i).getAddress();
					// Addresses with no bound pin are skipped and not counted, so if two of the
					// four bind to pins at (0,0) and (4,2) the result is (2,1).
					BlePin blePin = this.dataSource.getBlePin(bleAddr);
					if(blePin != null) {
						sumX += this.dataSource.getPin(blePin.getProfileId(), blePin.getPinId()).getX();
						sumY += this.dataSource.getPin(blePin.getProfileId(), blePin.getPinId()).getY();
						count++;
						
						Integer votes = profileCount.get(blePin.getProfileId());
				    	if(votes == null) {
				    		votes = 1;
				    	} else {
				    		votes++;
				    	}
				    	profileCount.put(blePin.getProfileId(), votes);
				    	
				    	// The profile changes only on a strictly larger count, so on a tie the
				    	// profile that reached it first wins.
				    	if(maxCount < votes) {
				    		maxCount = votes;
				    		profileId = blePin.getProfileId();
				    	}
					}
				}
			}
			
			// Fewer than four readings, or none of them bound to a pin, gives no location.
			loc = (count == 0) ? null : new Location(profileId, sumX / count, sumY / count, "");
		} else {
			loc = null;
		}
		
		return loc;
	}


}
