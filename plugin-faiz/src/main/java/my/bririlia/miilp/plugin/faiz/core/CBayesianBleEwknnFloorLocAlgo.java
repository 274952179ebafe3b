package my.bririlia.miilp.plugin.faiz.core;

import java.util.ArrayList;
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
import my.bririlia.miilp.core.model.PinBleAgg;
import my.bririlia.miilp.core.model.Profile;
import my.bririlia.miilp.core.model.StepData;
import my.bririlia.miilp.core.model.WifiData;

/*
 * Based on Bayesian BLE
 * With Ensemble Weighted k-Nearest Neighbour
 * With floor sensor
 */
public class CBayesianBleEwknnFloorLocAlgo implements ILocAlgo {

	private IData data = null;
	private int kNeighbors = 0;
	/**
	 * Integer.MIN_VALUE means the base floor and offset are not yet known; switchProfile and
	 * findLoc both test for it.
	 */
	private int baseFloor = Integer.MIN_VALUE;
	private int floorOffset = Integer.MIN_VALUE;
	
	private Location lastLocation = null;
	private Pin lastPin = null;
	private int searchRadius = 13;
	/**
	 * A gap longer than this between BLE batches makes rankPins rank every pin again instead of
	 * only those around lastPin.
	 */
	private int timeoutSeconds = 15;
	
	private Date lastTimestamp = null;
	private boolean hasPrevious = false;
	private boolean gapDetected = false;
	/**
	 * Set by rankPins. It is true after a full Bayesian ranking, so findLoc takes the top pin
	 * directly instead of a weighted centroid.
	 */
	private boolean useLastPin = false;

	/**
	 * Constructor.
	 */
	public CBayesianBleEwknnFloorLocAlgo(int k, int radius) {
		kNeighbors = k;
		searchRadius = radius;
	}
	
	/**
	 * Get name.
	 */
	public String getName() {
		return "BLE Bayesian + EWKNN";
	}

	/**
	 * Get description.
	 */
	public String getDescription() {
		return String.format("k = %d. User floor sensor.", kNeighbors);
	}
	
	/**
	 * Set data.
	 */
	public void setData(IData data) {
		this.data = data;
	}

	/**
	 * Switch profile.
	 */
	public void switchProfile(Profile profile) {
		if (profile == null) {
			baseFloor = Integer.MIN_VALUE;
			floorOffset = Integer.MIN_VALUE;
		} else {
			// Only update the offset once the base floor has been determined
			if (baseFloor != Integer.MIN_VALUE) {
				// The offset maps the sensor's relative floor to profile floor numbers. For
				// example, profile floor 3 with base 1 gives offset 2.
				floorOffset = profile.getFloorNumber() - baseFloor;
			}
		}
	}
	
	// Estimated Probability
	public double estimatedProbablity(double x, double u, double sigma)
	{
		// Gaussian density. With sigma 0 the result is always NaN, and NaN carries through the
		// likelihood product.
		return 1 / (sigma * Math.sqrt(2*Math.PI)) * Math.exp(-(Math.pow((x - u), 2)/(2.0 * Math.pow(sigma, 2))));
	}
	
	/**
	 * Distance based on squared RSSI differences. Unmatched beacons add their squared RSSI.
	 */
	private static double sumRssiDistance(Iterable<BleData> readings, List<PinBle> bleDataForAPin) {
		double dist = 0;
		
		for(BleData reading : readings) {
			PinBle match = null;
			for(PinBle pinBle : bleDataForAPin) {
				if(reading.getAddress().equals(pinBle.getAddress())) {
					match = pinBle;
					break;
				}
			}
			
			if (match != null)
			{
				// This is a difference of squares, not a squared difference. Pin -60 and scan -70
				// add |3600 - 4900| = 1300.
				dist += Math.abs(Math.pow(match.getRssi(), 2) - Math.pow(reading.getRssi(), 2));
			} else {
				// A beacon the fingerprint lacks adds its whole squared RSSI; -80 adds 6400. Lower
				// totals rank first.
				dist += Math.pow(reading.getRssi(), 2);
			}
		}
		
		return dist;
	}
	
	/**
	 * Compute likelihood/probability. Unmatched beacons are penalised.
	 */
	private double computeLikelihood(Iterable<BleData> readings, Iterable<PinBleAgg> bleDataForAPin) {
		// The log10 of the product of densities, so that it neither overflows nor underflows.
		Double likelihood = 0.0;
		
		for( BleData reading : readings) {
			PinBleAgg match = null;
			for(PinBleAgg agg : bleDataForAPin) {
				if(reading.getAddress().equals(agg.getAddress())) {
					match = agg;
					break;
				}
			}
			
			if (match != null)
			{
				// Compute likelihood estimate
				double x = reading.getRssi();
				double u = match.getMean();
				double sigma = match.getStdDev();
				likelihood += Math.log10(estimatedProbablity(x, u, sigma)); // real probability
				
			} else {
				// No match count is kept here, so a pin sharing no beacon still gets log10(1E-8^n)
				// and is ranked.
				likelihood += Math.log10(1E-8);
			}
		}
		return likelihood;
	}
	
	// Get most common Profile Id among the k best pins: the most likely first after a full
	// ranking (useLastPin), the nearest first after a distance ranking.
	private String mostCommonProfileId(TreeMap<Double, Pin> circularPins) {
		int ii = 0;
		Map<String, Integer> votes = new Hashtable<String, Integer>();
		String topkProfileId = null;
		int topkCount = 0;
		
		for(Pin pin : (useLastPin ? circularPins.descendingMap() : circularPins).values()) {
			if (++ii > kNeighbors) break;
			
			Integer val = votes.get(pin.getProfileId());
			if (val == null) {
				val = 1;
			}
			else {
				val = val + 1;
			}
			votes.put(pin.getProfileId(), val);
			
			if (topkCount < val) {
				topkCount = val;
				topkProfileId = pin.getProfileId();
			}
		}

		return topkProfileId;
	}
	
	/**
	 * Find pin nearest to seed location.
	 */
	private Pin nearestPin(Location seedLoc) {
		Double bestDistance = Double.MAX_VALUE;
		Pin nearest = null;
		Double distance = null;
		
		for(Profile p : data.getProfile()) {
			if(p.getId().equals(seedLoc.profileId))
			 {  
				for(Pin pin : data.getPin(p.getId())) {
					distance = Math.sqrt(Math.pow(seedLoc.x - pin.getX(), 2) + Math.pow(seedLoc.y - pin.getY(), 2));
					if( distance < bestDistance) {
						bestDistance = distance;
						nearest = pin;
					}
				}
			}
		}
		return nearest;
	}
	
	// Weighted location based on weighted k-NN
	private Location weightedLocation(TreeMap<Double, Pin> circularPins, String inputProfileId) {		
		int ii = 0;
		
		// Determine threshold using arithmetic mean of difference between the lowest and the rest of the highest
		
		Double lowest = circularPins.firstKey();
		Double topkTot = 0.0;

		for(Double key : circularPins.keySet()) {
			++ii;
			if ((ii <= kNeighbors) && (ii > 1)) {
				topkTot += Math.abs(key - lowest);
			}
		}
		
		// Mean gap of ranks 2..k from the lowest key. With k = 4 and keys 10, 12, 16, 20 it is (2
		// + 6 + 10) / 3 = 6. With kNeighbors 1 it is 0, so only the lowest key is used.
		Double topkAverage = topkTot / Math.max(kNeighbors - 1, 1);
		
		// Only consider circular pins with value within the threshold (difference between the lowest only)
		float numerator_X = 0;
		float numerator_Y = 0;
		float denominator = 0;
		
		for(Double key : circularPins.keySet()) {

			// Threshold based
			if ((Math.abs(lowest - key)) > topkAverage) { 
				// Keys ascend, so the first key past the threshold ends the loop; the lowest key
				// is always kept.
				break;
			}

			Pin pin = circularPins.get(key);
			// Inverse-distance weight 1/key; a key of 0 is an exact match and gives its pin.
			if (key == 0) {
				return new Location(inputProfileId, pin.getX(), pin.getY(), "");
			}
			numerator_X += pin.getX() / key;
			numerator_Y += pin.getY() / key;
			denominator += 1.0 / key;
		}
		

		return new Location(inputProfileId, (numerator_X / denominator), (numerator_Y / denominator), "");
	}
	
	private TreeMap<Double, Pin> rankPins(Iterable<BleData> bleData) {
		Double score = 0.0;
		Map<Date, List<PinBle>> pinBleDatas = new Hashtable<Date, List<PinBle>>();
		TreeMap<Double, Pin> circularPins = new TreeMap<Double, Pin>(); 
		
		// Detect gap
		Date timestamp = bleData.iterator().next().getTimestamp();
		int timeoutDuration = timeoutSeconds * 1000;
		if (bleData.iterator().hasNext() && hasPrevious && lastTimestamp != null) {
			if (timestamp.getTime() - lastTimestamp.getTime() > timeoutDuration) {
				gapDetected = true;
			}
		}
		
		// With no previous fix, no known floor, or after a gap, every pin of every profile is
		// scored. Otherwise only pins within searchRadius of lastPin on the sensor floor are scored.
		if (lastLocation == null || gapDetected || floorOffset == Integer.MIN_VALUE) {
			gapDetected = false; // reset for the next 'true' gapDetected
			// The gap to the next batch is measured from this one too.
			hasPrevious = true;
			
			useLastPin = true;
			
			for(Profile profile : data.getProfile()) {
				for(Pin pin : data.getPin(profile.getId())) {
					score = computeLikelihood(bleData, data.getPinBleAgg(pin.getProfileId(), pin.getId()));
					
					if (!score.isNaN()) {
						// Handle rank ties
						while (circularPins.containsKey(score)) {
							// Equal keys would overwrite the earlier pin in the TreeMap; moving to
							// the next double up keeps both.
							score = Math.nextUp(score);
						}
						circularPins.put(score, pin);
					}
				}
			}
		} else {
			hasPrevious = true;
			gapDetected = false;
			
			useLastPin = false;
			
			// Determine Profile based on floor sensor
			int floor = baseFloor + floorOffset;
			
			Profile floorProfile = null;
			
			Iterable<Profile> profiles = data.getProfile();
			for(Profile p : profiles) {
				if (p.getFloorNumber() == floor) {
					floorProfile = p;
					break;
				}
			}
			
			// Needs lastPin from an earlier findLoc call. No profile on the floor: no pin, so
			// findLoc returns null.
			Iterable<Pin> pins = (floorProfile == null) ? new ArrayList<Pin>() : data.getPinInCircle(floorProfile.getId(), lastPin.getX(), lastPin.getY(), searchRadius);
			
			for(Pin pin : pins) {
				
				// Clear
				pinBleDatas.clear();
				
				// Group pin BLE samples by timestamp
				for(PinBle pinBle : data.getPinBle(pin.getProfileId(), pin.getId())) {
					// Samples sharing a timestamp form one scan, so a pin enters the map once per
					// recorded scan.
					List<PinBle> pinBles = pinBleDatas.get(pinBle.getTimestamp());
					if (pinBles == null) {
						pinBles = new ArrayList<PinBle>();
						pinBleDatas.put(pinBle.getTimestamp(), pinBles);
					}
					
					pinBles.add(pinBle);
				}
				
				for(List<PinBle> bleDataForAPin : pinBleDatas.values()) {
					// Here a lower score is better, the reverse of the likelihood branch.
					score = sumRssiDistance(bleData, bleDataForAPin);
					
					// Handle rank tie
					while (circularPins.containsKey(score)) {
						score = Math.nextUp(score);
					}
					circularPins.put(score, pin);
				}
			}			
		}
		
		// Stored on every call, so the gap is measured between consecutive batches.
		lastTimestamp = timestamp;
		return circularPins;
	}	
	
	/**
	 * Find location. 
	 */
	public Location findLoc(Iterable<WifiData> wifiData, Iterable<BleData> bleData, 
			FloorData floorData, CompassData compassData, Iterable<StepData> stepData,
			GpsData gpsData) 
	{	
		// Determine Profile (current floor)
		TreeMap<Double, Pin> circularPins;
		String topkProfileId;
		
		if (!bleData.iterator().hasNext()){
			return null;
		}
		
		if (floorData == null) { // If no floor sensor data then rank all pins
			
			circularPins = rankPins(bleData);			
			if (circularPins.size() == 0) return null;
			
			topkProfileId = mostCommonProfileId(circularPins);
			
			// With no floor sensor, any earlier floor calibration is dropped.
			baseFloor = Integer.MIN_VALUE;
			floorOffset = Integer.MIN_VALUE;
			
		} else {
			if (floorOffset == Integer.MIN_VALUE) { // offset is not determine then determine the offset
				
				circularPins = rankPins(bleData);			
				if (circularPins.size() == 0) return null;
				
				topkProfileId = mostCommonProfileId(circularPins);
				
				baseFloor = floorData.getRelFloor();
				// Calibrate from the winning profile: profile floor 5 with sensor reading 2 gives
				// offset 3.
				floorOffset = data.getProfile(topkProfileId).getFloorNumber() - baseFloor;
			} else { // base floor and offset have been determined
				
				// The offset stays fixed and only the sensor reading moves, so rankPins searches
				// floor baseFloor + floorOffset.
				baseFloor = floorData.getRelFloor();
				
				circularPins = rankPins(bleData);			
				if (circularPins.size() == 0) return null;
				
				topkProfileId = mostCommonProfileId(circularPins);
				
			}
		}
		
		// Get circularPins for profile of interest
		TreeMap<Double, Pin> circularPinsTarget = new TreeMap<Double, Pin>();
		for (Map.Entry<Double, Pin> entry : circularPins.entrySet()) {
			if (entry.getValue().getProfileId().equals(topkProfileId)) {
				circularPinsTarget.put(entry.getKey(), entry.getValue());
			}
		}
		
		Location location;
		Pin nearestPin;
		
		if (useLastPin) {
			// Full-ranking path: the last entry has the highest likelihood.
			nearestPin = circularPinsTarget.lastEntry().getValue();
			location = new Location(topkProfileId, nearestPin.getX(), nearestPin.getY(), nearestPin.getName());
		} else {
			location = weightedLocation( circularPinsTarget, topkProfileId);
			nearestPin = nearestPin(location);
		}
		
		// Store current location and nearest matched pin for future use
		lastLocation = location;
		lastPin = nearestPin;
		
		// Snap to Nearest
		location = new Location(topkProfileId, nearestPin.getX(), nearestPin.getY(), "");
		
		return location;
	}
}
