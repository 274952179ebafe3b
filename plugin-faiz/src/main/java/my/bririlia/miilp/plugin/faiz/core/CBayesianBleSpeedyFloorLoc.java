package my.bririlia.miilp.plugin.faiz.core;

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
import my.bririlia.miilp.core.model.PinBleAgg;
import my.bririlia.miilp.core.model.Profile;
import my.bririlia.miilp.core.model.StepData;
import my.bririlia.miilp.core.model.WifiData;

public class CBayesianBleSpeedyFloorLoc implements ILocAlgo 
{

	
	private boolean useWeightedAverage = true;
	
	private IData data = null;
	
	/**
	 * relFloor: floor number
	 * floorOffset: the difference between the building's actual floor and the map's floor number.
	 */
	private int relFloor = Integer.MIN_VALUE; //floor number
	private int floorOffset = Integer.MIN_VALUE;
	private int neighborCount = 2;
	private Map<Pin, List<PinBleAgg>> pinAggregates = new Hashtable<Pin, List<PinBleAgg>>();
	
	private int timeWindowSec = 15;
	private Date lastTimestamp = null;
	private boolean wasUsingFloor = false;
	private boolean floorReset = false;
	
	private Location lastLocation = null;
	
	public CBayesianBleSpeedyFloorLoc() {
		
	}
	
	public String getName() {
		return "BLE Bayesian Speedy";
	}

	public String getDescription() {
		return String.format("k = %d. User floor sensor.", neighborCount);
	}

	public void setData(IData data) 
	{
		this.data = data;
		pinAggregates.clear();
		for (Profile profile : data.getProfile()) {
			Iterable<Pin> pins = data.getPin(profile.getId());
			for (Pin pin : pins) {
				List<PinBleAgg> agg = (List<PinBleAgg>)data.getPinBleAgg(pin.getProfileId(), pin.getId());
				pinAggregates.put(pin, agg);
			}
		}
		
	}
	
	public void switchProfile(Profile profile) {
		if (profile == null) {
			relFloor = Integer.MIN_VALUE;
			floorOffset = Integer.MIN_VALUE;
		}
		else if (relFloor != Integer.MIN_VALUE) {
			floorOffset = profile.getFloorNumber()-relFloor;
		}
	}
	/**
	 * Gaussian distribution.
	 * 
	 * @param x The observed data. Variable in this case.
	 * @param mean The mean μ.
	 * @param stdDev The standard deviation σ.
	 * @return Probability of x from the Gaussian given μ (mean) and σ (standard deviation).
	 */
	public double estimatedProbablity(double x, double mean, double stdDev) 
	{
		// Returns the Gaussian density, not a probability, so it can exceed 1 when stdDev is
		// small; with x = mean and stdDev = 1 it gives about 0.399.
		return 1 / (stdDev * Math.sqrt(2*Math.PI)) * Math.exp(-(Math.pow((x - mean), 2) / (2 * Math.pow(stdDev, 2))));
	}
	
	/**
	 * Likelihood of the readings at a pin, assuming conditional independence between beacons.
	 * 
	 * @param readings Current BLE readings.
	 * @param aggregates Aggregated beacon statistics of the pin.
	 * @return The log10 of the likelihood, or NaN if no reading matches the pin's beacons.
	 */
	private double likelihood(Iterable<BleData> readings, List<PinBleAgg> aggregates)
	{
		// Summing log10 densities instead of multiplying them keeps the score from overflowing, or
		// underflowing to zero, with many readings.
		Double probability = 0.0;
		int matchCount = 0;
		for (BleData r : readings) {
			PinBleAgg matchedAgg = null;
			for (PinBleAgg agg : aggregates) {
				if ( r.getAddress().equals(agg.getAddress()) ) {
					matchedAgg = agg;
					matchCount++;
					break;				
				}
			}
			if (matchedAgg != null) {
				double x = r.getRssi();
				double mean = matchedAgg.getMean();
				double stdDev = matchedAgg.getStdDev();
				probability += Math.log10(estimatedProbablity(x, mean, stdDev));
			}
			else {
				// Each reading whose beacon is unknown to this pin scales the likelihood by 1e-8,
				// so pins that explain more readings rank higher.
				probability += Math.log10(0.00000001);
			}
		}
		
		// NaN signals that no reading matches this pin; callers drop NaN scores.
		if (matchCount == 0) {
			probability = Double.NaN;
		}
		return probability;
	}
	
	private String dominantProfile(TreeMap<Double,Pin> scores) 
	{
		String dominantProfile = null;
		Map<String, Integer> profileFreq = new Hashtable<String, Integer>();
		int profileCount = 0;
		int highestCount = 0;
		int current = 0;
		for (Pin pin : scores.values()) {
			current ++;
			// TreeMap values are ascending by score, so this takes the top entries. With 10 pins
			// and k = 2, positions 9 and 10 count.
			if (current > scores.size()-neighborCount && scores.size()>=neighborCount) {
				Integer count = profileFreq.get(pin.getProfileId());
				if (count == null) {
					profileCount = 1;
				} else {
					profileCount = count + 1;
				}
			} 
			else if (scores.size() < neighborCount) {
				Integer count = profileFreq.get(pin.getProfileId());
				if (count == null) {
					profileCount = 1;
				} else {
					profileCount = count + 1;
				}
			}
			profileFreq.put(pin.getProfileId(), profileCount);
			// On a tie the profile of the higher-scored pin, reached later, wins.
			if (highestCount <= profileCount) {
				highestCount = profileCount;
				dominantProfile = pin.getProfileId();
			}
		}
		
		return dominantProfile;
	}
	
	private  TreeMap<Double,Pin> rankPins(Iterable<BleData> readings) 
	{
		TreeMap<Double,Pin> rankedPins = new TreeMap<Double, Pin>();
		
		// The first reading's timestamp stands for the whole batch, so readings must not be empty.
		Date timestamp = readings.iterator().next().getTimestamp();
		
		int timeWindowMillis = timeWindowSec*1000;
		
		// After more than timeWindowSec without a call while floor filtering was on, the next
		// ranking searches every pin again.
		if (readings.iterator().hasNext() && wasUsingFloor) {
			if (lastTimestamp != null) {
				if (timestamp.getTime() - lastTimestamp.getTime() > timeWindowMillis)
					floorReset = true;
			}
		}
		
		// There is no previous fix, no known floor, or the window has expired, so all floors are
		// searched.
		if (lastLocation == null || floorReset || floorOffset == Integer.MIN_VALUE) {
			floorReset = false;
			wasUsingFloor = false;
			for (Map.Entry<Pin,List<PinBleAgg>> en : pinAggregates.entrySet()) {				
				List<PinBleAgg> aggs = en.getValue();
				if (aggs.isEmpty())
					continue;								
				Double prob = likelihood(readings, aggs);			
				if (!prob.isNaN() ) 
				{
					 // Equal scores would replace each other in the TreeMap, so the later pin moves
					 // to the next double up to keep both.
					 while (rankedPins.containsKey(prob)) {
						 // tweak it a bit
						 prob = Math.nextUp(prob);
					 }
					 rankedPins.put(prob, en.getKey());
				}
			}		
		}
		else{
			wasUsingFloor = true;
			floorReset = false;
			// For example, profile floor 3 at sensor floor 1 gives offset 2; a later sensor
			// reading of 2 then selects floor 4.
			int selectedFloor = relFloor+floorOffset;
			Iterable<Profile> profiles = data.getProfile();
			Profile selectedProfile = null;
			for (Profile profile : profiles) {
				if (profile.getFloorNumber() == selectedFloor) {
					selectedProfile = profile;
					break;
				}
			}
			for (Map.Entry<Pin,List<PinBleAgg>> en : pinAggregates.entrySet()) {
				if (en.getValue().isEmpty()) 
					continue;
				
				// Only pins on the profile for the sensed floor are scored here; none when the floor
				// has no profile.
				if (selectedProfile != null && en.getKey().getProfileId().equals(selectedProfile.getId())) 
				{
					Double prob = likelihood(readings, en.getValue());
					if (!prob.isNaN()) 
					{
						 while (rankedPins.containsKey(prob)) {
							 // tweak it a bit
							 prob = Math.nextUp(prob);
						 }
						 rankedPins.put(prob, en.getKey());
					}
				}
			}
		}
		lastTimestamp = timestamp;

		return rankedPins;
	}
	
	/**
	 * Returns location estimate.
	 * 
	 * @param pins Ranked pins.
	 * @param profileId Selected profile.
	 */
	private Location estimateLocation(TreeMap<Double,Pin> pins, String profileId) {
		// exclude pins based on criteria
		
		int i = 0;
		// Scores are log10 likelihoods, where products of densities become differences.
		double max = pins.lastKey();
		
		double meanPin = 0;
		int j = 0;
		for (Map.Entry<Double, Pin> en : pins.entrySet()) 
		{
			i++;
			
			if (i>pins.size()-neighborCount && pins.size()>=neighborCount) //top k
			{
				double score = en.getKey();
				meanPin += Math.abs(score - max);
				j++;
			}
			else if ( pins.size() <neighborCount ) {
				double score = en.getKey();
				meanPin += Math.abs(score - max);
				j++;
			}
		}
		// The best pin contributes 0 to the sum, so dividing by j-1 averages the gaps of the other
		// pins. A lone pin leaves meanPin 0.
		meanPin/=Math.max(j-1, 1);
		
		// Holds the pins kept for averaging: those whose log-score gap to the best is below the
		// mean gap.
		TreeMap<Double, Pin> keptPins = new TreeMap<Double, Pin>();
		i = 0;
		for (Map.Entry<Double, Pin> en : pins.entrySet()) 
		{
			i++;
			if (i>pins.size()-neighborCount && pins.size()>=neighborCount) //top k
			{
				double score = en.getKey();
				
				double diffVal = Math.abs(score - max);
				if (diffVal< meanPin) {
					keptPins.put(en.getKey(), en.getValue());			  
				}
			} 
			else if ( pins.size() <neighborCount ) {
				double score = en.getKey();
				double diffVal = Math.abs(score - max);
				if (diffVal <= meanPin) {
					keptPins.put(en.getKey(), en.getValue());			  
				}
			} 
			
		}
		
		double x = 0;
		double y = 0;
		double sumWeight = 0;
		// Weights are measured from the lowest kept log-score, so the weakest kept pin gets weight
		// 0, and a single kept pin is used as is.
		double firstKey = keptPins.firstKey();
		if (keptPins.size() == 1) {
			return new Location(profileId, keptPins.firstEntry().getValue().getX(), keptPins.firstEntry().getValue().getY(), "");
		}

		for (Map.Entry<Double, Pin> en : keptPins.entrySet()) {
			x += en.getValue().getX() * Math.abs(en.getKey() - firstKey);
			y += en.getValue().getY() * Math.abs(en.getKey() - firstKey);
			sumWeight += Math.abs(en.getKey() - firstKey);
		}
		x /= sumWeight;
		y /= sumWeight;
		return new Location(profileId, (float)x, (float)y, "");
	}
	
	private Pin nearestPin(Location loc) 
	{
		Double nearest = Double.MAX_VALUE;
		Pin nearestPin = null;
		
		Iterable<Profile> profileIt = data.getProfile();
		for (Profile profile : profileIt) {
			if (!profile.getId().equals(loc.profileId)) {
				continue;
			}
			Iterable<Pin> pins = data.getPin(profile.getId());
			for (Pin pin : pins) {
				Double distance = Math.sqrt(Math.pow(loc.x - pin.getX(), 2) + Math.pow(loc.y - pin.getY(), 2));
				if (distance < nearest) {
					nearest = distance;
					nearestPin = pin;
				}
			}
		}
		return nearestPin;
	}
	
	public Location findLoc(Iterable<WifiData> wifiData, Iterable<BleData> bleData,
			FloorData floorData, CompassData compassData, Iterable<StepData> stepData, GpsData gpsData) {
		
		if (!bleData.iterator().hasNext())
			return null;		
		
		TreeMap<Double,Pin> pinRank = null;
		String dominantProfile = null;

		// No floor data: rank all floors and clear the floor mapping.
		if (floorData == null) 
		{
			pinRank = rankPins(bleData);
			if (pinRank.size()==0) return null;
			dominantProfile = dominantProfile(pinRank);
			relFloor = Integer.MIN_VALUE;
			floorOffset = Integer.MIN_VALUE;
		}
		else if (floorOffset == Integer.MIN_VALUE) {
			pinRank = rankPins(bleData);
			if (pinRank.size()==0) return null;
			dominantProfile = dominantProfile(pinRank);
			relFloor = floorData.getRelFloor();
			Profile profile = data.getProfile(dominantProfile);
			floorOffset = profile.getFloorNumber()-relFloor;
		}
		else {
			// relFloor is updated before ranking so that rankPins filters on the current floor.
			relFloor = floorData.getRelFloor();
			pinRank = rankPins(bleData);
			if (pinRank.size()==0) return null;
			dominantProfile = dominantProfile(pinRank);
		}

		// Only pins on the winning profile go into the position estimate.
		TreeMap<Double,Pin> cleanPinRank = new TreeMap<Double, Pin>();
		for (Map.Entry<Double, Pin> en : pinRank.entrySet()) {
			Pin pin = en.getValue();
			if ( pin.getProfileId().equals(dominantProfile)) {
				cleanPinRank.put(en.getKey(), pin);
			}
		}
		Pin pin = null;
		if (useWeightedAverage) {		
			Location loc = estimateLocation(cleanPinRank, dominantProfile);
			// The averaged point is snapped to the closest pin on the same profile.
			pin = nearestPin(loc);
			// Setting lastLocation lets the next call use floor filtering.
			lastLocation = loc;
		} else {
			// Without averaging, the highest-scoring pin is used.
			pin = cleanPinRank.lastEntry().getValue(); // get last entry
			lastLocation = new Location(dominantProfile, pin.getX(), pin.getY(), pin.getName());  
		}
		
		return new Location(dominantProfile, pin.getX(), pin.getY(), pin.getName());
	}

}
