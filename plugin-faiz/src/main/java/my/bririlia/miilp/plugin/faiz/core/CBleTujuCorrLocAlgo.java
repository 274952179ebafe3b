/*
 * Estimates a position from BLE readings by scoring every stored pin with the Pearson correlation
 * between the current RSSI values and that pin's mean RSSI per beacon. setData must run first: it
 * fills the pin-to-aggregate map that rankPins scores and the data source that nearestPin
 * searches. findLoc ranks the pins by score and picks the profile that holds most of the top k. It
 * then keeps only that profile's pins and takes a score-weighted average of the closest-scoring
 * ones. The average is snapped to the nearest real pin. Floor, compass, step, GPS and WiFi inputs
 * are ignored.
 */
package my.bririlia.miilp.plugin.faiz.core;

import java.util.ArrayList;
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

public class CBleTujuCorrLocAlgo implements ILocAlgo
{
	private IData data = null;

	private int neighborCount = 4;
	/**
	 * Keyed by pin, valued by its beacon aggregates; rebuilt from scratch on every setData call
	 * and only read afterwards.
	 */
	private Map<Pin, List<PinBleAgg>> pinAggregates = new Hashtable<Pin, List<PinBleAgg>>();
	
	public CBleTujuCorrLocAlgo() {
		
	}
	
	public String getName() {
		return "Bririlia Default Algo for BLE";
	}

	public String getDescription() {
		return "No sensor.";
	}

	public void setData(IData data) 
	{
		this.data = data;
		pinAggregates.clear();
		for (Profile profile : data.getProfile()) {
			Iterable<Pin>pins = data.getPin(profile.getId());
			for (Pin pin : pins) {
				List<PinBleAgg> agg = (List<PinBleAgg>)data.getPinBleAgg(pin.getProfileId(), pin.getId());
				pinAggregates.put(pin, agg);
			}
		}
	}

	/**
	 * Keeps no profile or floor state, so a profile switch has no effect on later estimates.
	 */
	public void switchProfile(Profile profile) 
	{
		
	}

	/**
	 * Correlation between the current RSSI readings and the pin's mean RSSI values.
	 * 
	 * @param readings Current BLE readings.
	 * @param aggregates Aggregated beacon statistics of the pin.
	 * @return The correlation, or 0 if it is undefined or fewer than half of the readings match the pin.
	 */
	private double correlation(Iterable<BleData> readings, List<PinBleAgg> aggregates)
	{
		// n counts every reading and m only those whose address matches one of the pin's beacons;
		// their ratio is the match fraction tested below.
		Double n = 0.0;
		Double m = 0.0;
		ArrayList<Double> grad = new ArrayList<Double>();
		ArrayList<Double> tujuGrad = new ArrayList<Double>();
		
		for (BleData r : readings) {
			PinBleAgg matchedAgg = null;
			n++;
			for (PinBleAgg agg : aggregates) {
				if ( r.getAddress().equals(agg.getAddress()) ) {
					matchedAgg = agg;
					m++;
					break;				
				}
			}
			if (matchedAgg != null) {
				double x = r.getRssi();
				double y = matchedAgg.getMean();
				grad.add(x);
				tujuGrad.add(y);
			}
		}
		Double m1;
		
		if ( m != 0)
			m1 = m / n;
		else
			m1 = 0.0;
		
		// Only matched readings enter the correlation. With one match both series have zero
		// variance, so the formula gives 0/0 = NaN, which the next check turns into 0.
		Double corr = pearsonCorrelation(grad, tujuGrad);
		
		// With 4 readings and 2 matches the fraction is 0.5 and the score stands; with 1 match it
		// is 0.25 and the pin scores 0.
		if (corr.isNaN() || m1<0.5) {
			corr = 0.0;
		}
		
		return corr;
	}
	
	/**
	 * Uses population moments, E[xy] - E[x]E[y] over the product of the two standard deviations.
	 * Both lists must be the same length; empty lists give NaN.
	 */
	private static double pearsonCorrelation(ArrayList<Double> scores1,
			ArrayList<Double> scores2) 
	{
	    double sum_x = 0;
	    double sum_y = 0;
	    double sum_sq_x = 0;
	    double sum_sq_y = 0;
	    double sum_coproduct = 0;
	    int size = scores1.size();
	    for(int i=0;i<size;i++){
	      double x = scores1.get(i);
	      double y = scores2.get(i);
	      sum_x += x;
	      sum_y += y;
	      sum_sq_x += x * x;
	      sum_sq_y += y * y;
	      sum_coproduct += x * y;
	    }
	    return (sum_coproduct / size - sum_x * sum_y / size / size)
	    		/ Math.sqrt(sum_sq_x / size - Math.pow(sum_x, 2) / size / size)
	    		/ Math.sqrt(sum_sq_y / size - Math.pow(sum_y, 2) / size / size);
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
			// Votes by profile among the k top-ranked pins, after position size-k. A tie goes to
			// the profile that reached the count last, with the higher-ranked pin.
			if (current > scores.size()-neighborCount && scores.size()>=neighborCount) {
				Integer count = profileFreq.get(pin.getProfileId());
				if (count == null) {
					profileCount = 1;
				} else {
					profileCount = count + 1;
				}
				profileFreq.put(pin.getProfileId(), profileCount);
			} 
			else if (scores.size() < neighborCount) {
				Integer count = profileFreq.get(pin.getProfileId());
				if (count == null) {
					profileCount = 1;
				} else {
					profileCount = count + 1;
				}
				profileFreq.put(pin.getProfileId(), profileCount);
			}
			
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
		
			for (Map.Entry<Pin,List<PinBleAgg>> en : pinAggregates.entrySet()) 
			{				
				List<PinBleAgg> aggs = en.getValue();
				if (aggs.isEmpty())
					continue;								
				Double prob = correlation(readings, aggs);			
				if (!prob.isNaN() ) 
				{
						// A pin with an equal non-zero correlation moves to the next double up, so
						// both are kept; zero-scored pins share one key.
						while (prob != 0 && rankedPins.containsKey(prob)) {
							prob = Math.nextUp(prob);
						}
						rankedPins.put(prob, en.getKey());
				}
			}
			if (rankedPins.size() > 0)
			{
				// Drops the shared zero entry when it is the lowest key, so unmatched pins do not
				// take part in the vote or the average.
				if (rankedPins.firstKey() == 0.0)
					rankedPins.remove(rankedPins.firstKey());
			}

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
		// Correlations are ascending in the TreeMap, so the last key is the best pin's score.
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
		// The best pin adds 0 to the sum, so dividing by j-1 averages the gaps of the others. With
		// k = 4 and scores 0.5, 0.6, 0.8, 0.9 the gaps sum to 0.8, so meanPin is about 0.267.
		if (j>1)
		meanPin/=(j-1);
		
		TreeMap<Double, Pin> keptPins = new TreeMap<Double, Pin>();
		i = 0;
		for (Map.Entry<Double, Pin> en : pins.entrySet()) 
		{
			i++;
			if (i>pins.size()-neighborCount && pins.size()>=neighborCount) //top k
			{
				double score = en.getKey();
				
				double diffVal = Math.abs(score - max);
				// In that example only 0.8 and 0.9 have a gap below 0.267 and are kept.
				if (diffVal< meanPin) {
					keptPins.put(score, en.getValue());			  
				}
			} 
			else if ( pins.size() <neighborCount ) {
				double score = en.getKey();
				double diffVal = Math.abs(score - max);
				// With fewer than k pins the test is inclusive, so a lone pin with gap 0 and
				// meanPin 0 is still kept.
				if (diffVal <= meanPin) {
					keptPins.put(score, en.getValue());			  
				}
			} 
			
		}
		
		double x = 0;
		double y = 0;
		double sumWeight = 0;
		// Weights are measured from the lowest kept score, so that pin gets weight 0. With 0.8 and
		// 0.9 kept, the result is the 0.9 pin's coordinates.
		double firstKey = (keptPins.firstKey());

		if (keptPins.size() == 1)
		{
			x = keptPins.firstEntry().getValue().getX();
			y = keptPins.firstEntry().getValue().getY();
		}
		else
		{
			for (Map.Entry<Double, Pin> en : keptPins.entrySet()) {
				x += en.getValue().getX() * Math.abs((en.getKey()) - firstKey);
				y += en.getValue().getY() * Math.abs((en.getKey()) - firstKey);
				sumWeight += Math.abs((en.getKey()) - firstKey);
			}
			x /= sumWeight;
			y /= sumWeight;
		}
		
		return new Location(profileId, (float)x, (float)y, "");
	}
	
	/**
	 * Snaps a point to the closest pin of the same profile by Euclidean distance. The strict
	 * comparison keeps the first pin found on a tie, and the method returns null if the profile
	 * has no pins.
	 */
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
		
		// Returns null when no pin has a usable non-zero score.
		TreeMap<Double,Pin> pinRank = rankPins(bleData);
		if (pinRank.size()==0) return null;
		String dominantProfile = dominantProfile(pinRank);
			

		// Drops pins of other profiles so that the average is taken over a single map.
		TreeMap<Double,Pin> cleanPinRank = new TreeMap<Double, Pin>();
		for (Map.Entry<Double, Pin> en : pinRank.entrySet()) {
			Pin pin = en.getValue();
			if ( pin.getProfileId().equals(dominantProfile)) {
				cleanPinRank.put(en.getKey(), pin);
			}
		}
		Pin pin = null;
		
		Location loc = estimateLocation(cleanPinRank, dominantProfile);
		pin = nearestPin(loc);
			
		
		// Reports the snapped pin's coordinates and name rather than the averaged point.
		return new Location(dominantProfile, pin.getX(), pin.getY(), pin.getName());
	}

}
