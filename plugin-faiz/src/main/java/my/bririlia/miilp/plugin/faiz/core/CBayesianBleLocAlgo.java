package my.bririlia.miilp.plugin.faiz.core;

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
import my.bririlia.miilp.core.model.PinBleAgg;
import my.bririlia.miilp.core.model.Profile;
import my.bririlia.miilp.core.model.StepData;
import my.bririlia.miilp.core.model.WifiData;

public class CBayesianBleLocAlgo implements ILocAlgo {

	private IData data = null;
	private int kNeighbors = 4;
	private boolean snapToNearestPin = true;
	/**
	 * Filled by setData so rankPins does no data lookups per call.
	 */
	private Map<Pin, List<PinBleAgg>> pinAggregates = new Hashtable<Pin, List<PinBleAgg>>();
	
	/**
	 * Get name.
	 */
	public String getName() {
		return "BLE Bayesian Basic";
	}

	/**
	 * Get description.
	 */
	public String getDescription() {
		return String.format("k = %d. No floor sensor.", kNeighbors);
	}
	
	/**
	 * Set data.
	 */
	public void setData(IData data) {
		this.data = data;
		// Cleared first so pins from a previous data set are not ranked.
		pinAggregates.clear();
		
		// Pre-fetch
		for(Profile profile : data.getProfile()) {
			for(Pin pin : data.getPin(profile.getId())) {
				List<PinBleAgg> pinBleAggs = (List<PinBleAgg>) data.getPinBleAgg(pin.getProfileId(), pin.getId());
				pinAggregates.put(pin, pinBleAggs);
			}
		}
	}

	/**
	 * Switch profile.
	 */
	public void switchProfile(Profile profile) {
	}
	
	// Estimated Probability
	public double estimatedProbablity(double x, double u, double sigma)
	{
		return 1 / (sigma * Math.sqrt(2*Math.PI)) * Math.exp(-(Math.pow((x - u), 2)/(2.0 * Math.pow(sigma, 2))));
	}	
	
	/**
	 * Compute likelihood/probability, as the log10 of the product of densities so that it neither
	 * overflows nor underflows. Unmatched beacons are penalised.
	 */
	private double computeLikelihood(Iterable<BleData> readings, List<PinBleAgg> bleDataForAPin) {
		Double likelihood = 0.0;
		int matchedBeacon = 0;
		
		for( BleData reading : readings) {
			PinBleAgg match = null;
			for(PinBleAgg agg : bleDataForAPin) {
				if(reading.getAddress().equals(agg.getAddress())) {
					matchedBeacon++;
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
				likelihood += Math.log10(1E-8);
			}
		}
		
		// If no match then set likelihood to NaN
		if (matchedBeacon == 0) {
			likelihood = Double.NaN;
		}
		
		return likelihood;
	}
	
	// Get most common Profile Id
	private String mostCommonProfileId(TreeMap<Double, Pin> circularPins) {
		int ii = 0;
		Map<String, Integer> votes = new Hashtable<String, Integer>();
		String topkProfileId = null;
		int topkCount = 0;
		
		for(Pin pin : circularPins.values()) {
			ii++;
			Integer val = 0;
			
			if ((ii > (circularPins.size() - kNeighbors)) && (circularPins.size() >= kNeighbors)) {
				val = votes.get(pin.getProfileId());
				if (val == null) {
					val = 1;
				}
				else {
					val = val + 1;
				}
				votes.put(pin.getProfileId(), val);
			} else if (circularPins.size() < kNeighbors) {
				val = votes.get(pin.getProfileId());
				if (val == null) {
					val = 1;
				}
				else {
					val = val + 1;
				}
				votes.put(pin.getProfileId(), val);				
			}
			
			// Keys ascend, so on a tie the profile of the more likely pin wins.
			if (topkCount <= val) {
				topkCount = val;
				topkProfileId = pin.getProfileId();
			}
		}

		return topkProfileId;
	}
	
	// Rank Pins
	private TreeMap<Double, Pin> rankPins(Iterable<BleData> bleData) {
		Double likelihood = 0.0;
		TreeMap<Double, Pin> circularPins = new TreeMap<Double, Pin>();
		
		for(Map.Entry<Pin, List<PinBleAgg>> pinAggregate : pinAggregates.entrySet()) {
			// Pins with no aggregates are never scored.
			if (!pinAggregate.getValue().isEmpty()) {
				likelihood = computeLikelihood(bleData, pinAggregate.getValue());
				
				if (!likelihood.isNaN()) {
					// Handle rank ties: an equal key moves to the next double up
					while (circularPins.containsKey(likelihood)) {
						likelihood = Math.nextUp(likelihood);
					}
					circularPins.put(likelihood, pinAggregate.getKey());
				}
			}
		}
		
		return circularPins;		
	}
	
	// Weighted location based on weighted k-NN
	private Location weightedLocation(TreeMap<Double, Pin> circularPins, String inputProfileId) {		
		int ii = 0;
		int no = 0;
		
		// Keys are log10 likelihoods already (automatically sorted)
		double lowestLogNorm = circularPins.lastKey();
		Double topkTot = 0.0;

		for (Map.Entry<Double, Pin> entry : circularPins.entrySet()) {
			ii++;
			if ((ii > (circularPins.size() - kNeighbors)) && (circularPins.size() >= kNeighbors)) {
				++no;
				topkTot += (Math.abs(entry.getKey() - lowestLogNorm));
			} else if (circularPins.size() < kNeighbors) {
				++no;
				topkTot += (Math.abs(entry.getKey() - lowestLogNorm));
			}
		}
		
		// no includes the top pin, whose distance is 0, so dividing by no - 1 averages the others.
		// A lone pin leaves the average 0.
		Double topkAverage = topkTot / Math.max(no - 1, 1);
		
		// Only consider circular pins with value within the threshold (difference between the lowest only)
		TreeMap<Double, Pin> circularPinsFiltered = new TreeMap<Double, Pin>();
		ii = 0;
		for (Map.Entry<Double, Pin> entry : circularPins.entrySet()) {
			ii++; 
			double tmpLogNorm = 0.0;
			
			if ((ii > (circularPins.size() - kNeighbors)) && (circularPins.size() >= kNeighbors)) {
				
				tmpLogNorm = Math.abs(entry.getKey() - lowestLogNorm);
				// Uses strict < here but <= when there are fewer than k pins. The top pin is kept
				// whenever the average is positive.
				if(tmpLogNorm < topkAverage) {
					circularPinsFiltered.put(entry.getKey(), entry.getValue());
				}
				
			} else if (circularPins.size() < kNeighbors) {
				
				tmpLogNorm = Math.abs(entry.getKey() - lowestLogNorm);
				if(tmpLogNorm <= topkAverage) {
					circularPinsFiltered.put(entry.getKey(), entry.getValue());
				}	
			}
			
		}
		
		double numerator_X = 0;
		double numerator_Y = 0;
		double denominator = 0;
		
		// Each weight is the log distance from the lowest filtered key. Keys -30, -25 and -22 weigh
		// 0, 5 and 8, so the lowest pin adds nothing; a single kept pin is used as is.
		double lowestLog = circularPinsFiltered.firstKey();
		if (circularPinsFiltered.size() == 1) {
			return new Location(inputProfileId, circularPinsFiltered.firstEntry().getValue().getX(), circularPinsFiltered.firstEntry().getValue().getY(), "");
		}
		
		for(Map.Entry<Double, Pin> entry : circularPinsFiltered.entrySet()) {
			numerator_X += ((entry.getValue().getX()) * Math.abs(entry.getKey() - lowestLog));	
			numerator_Y += ((entry.getValue().getY()) * Math.abs(entry.getKey() - lowestLog));
			denominator += Math.abs(entry.getKey() - lowestLog);
		}
		
		return new Location(inputProfileId, (float) (numerator_X / denominator), (float)(numerator_Y / denominator), "");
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
	
	/**
	 * Find location. Ensemble location estimate based on weighted centroid. Snap to nearest pin.
	 */
	public Location findLoc(Iterable<WifiData> wifiData, Iterable<BleData> bleData, 
			FloorData floorData, CompassData compassData, Iterable<StepData> stepData,
			GpsData gpsData) 
	{
		// Nothing thus return null
		if(!bleData.iterator().hasNext()){
			return null;
		}		
		
		// Rank Pins
		TreeMap<Double, Pin> circularPins = rankPins(bleData);
		
		if (circularPins.size() == 0) return null;
				
		// Determine Profile with Most common Profile Id
		String topkProfileId = mostCommonProfileId(circularPins);
		
		// Get circularPins for profile of interest
		TreeMap<Double, Pin> circularPinsTarget = new TreeMap<Double, Pin>();
		for (Map.Entry<Double, Pin> entry : circularPins.entrySet()) {
			if (entry.getValue().getProfileId().equals(topkProfileId)) {
				circularPinsTarget.put(entry.getKey(), entry.getValue());
			}
		}
		
		Pin nearestPin;
		// Snap to Nearest Pin
		if (snapToNearestPin) {
			Location location = weightedLocation( circularPinsTarget, topkProfileId);
			nearestPin = nearestPin(location);
		} else {
			// Only reached if snapToNearestPin is false, which nothing here sets; it takes the
			// highest-likelihood pin.
			nearestPin = circularPinsTarget.lastEntry().getValue();
		}
		
		return new Location(topkProfileId, nearestPin.getX(), nearestPin.getY(), nearestPin.getName());
	}
}
