package my.bririlia.miilp.plugin.alvin.core;

import java.util.ArrayList;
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
import my.bririlia.miilp.core.model.PinWifiAgg;
import my.bririlia.miilp.core.model.Profile;
import my.bririlia.miilp.core.model.StepData;
import my.bririlia.miilp.core.model.WifiData;

/**
 * Scores each pin by the Pearson correlation between live levels and the recorded mean per
 * hotspot, plus the share of live hotspots the pin knows. Higher scores are better.
 */
public class CTujuCorrDrLocAlgo implements ILocAlgo {
	/* The set of data used to try and approximate a location. */
	private IData data = null;
	/* The number of neighboring locations to consider when trying to
	 * determine the current location of a user. */
	private int neighborCount = 2;
	/* Maps the pins to the aggregated data of their WiFi access points. */
	private Map<Pin, List<PinWifiAgg>> pinAggregates = new Hashtable<Pin, List<PinWifiAgg>>();

	public String getName() {
		return "Bririlia Default Algo for WiFi";
	}

	public String getDescription() {
		return "No sensor.";
	}
	
	/* Store the data and cache the aggregated WiFi data of every pin. */
	public void setData(IData data) {
		this.data = data;
		// Cleared so that pins from a previous data set do not stay cached.
		this.pinAggregates.clear();

		/* Find each location of each profile and map it to its WiFi data. */

		List<PinWifiAgg> pinWifi = null;

		for (Profile profile : data.getProfile()) {
			for (Pin pin : data.getPin(profile.getId())) {
				// The cast requires getPinWifiAgg to return a List; any other Iterable throws
				// ClassCastException here.
				pinWifi = (List<PinWifiAgg>) data.getPinWifiAgg(pin.getProfileId(), pin.getId());
				this.pinAggregates.put(pin, pinWifi);
			}
		}

		return;
	}
	
	/* Does nothing. */
	public void switchProfile(Profile profile) {
		return;
	}
	
	/* Take a list of and behaviour associated with a location and score how well
	 * the behaviour matches the behaviour the current user is displaying.
	 */
	private double scoreAgainstPin(Iterable<WifiData> samples, List<PinWifiAgg> aggregates) {
		Double coefficient = null, score = 0.0, sumWifis = 0.0, similarWifis = 0.0;
		PinWifiAgg similar = null;

		ArrayList<Double> dv1 = new ArrayList<Double>();
		ArrayList<Double> dv2 = new ArrayList<Double>();

		/* Look at all the WiFi hotspots that can be seen by the user's location. */
		for (WifiData wifi : samples) {
			similar = null;

			/* Increment the number of hotspots associated with the user's current
			 * location. */
			sumWifis++;

			/* Find the aggregate of the location recorded for the same hotspot. */
			for (PinWifiAgg agg : aggregates) {
				// Only the first aggregate with the same BSSID is used.
				if (wifi.getBssid().equals(agg.getBssid())) {
					similarWifis++;
					similar = agg;
					break;
				}
			}

			if (similar != null) {
				// Appending to both keeps dv1 and dv2 the same length and index-aligned, as the
				// correlation needs.
				dv1.add((double) wifi.getLevel());
				dv2.add(similar.getMean());
			}
		}

		/* Score the correlation between the two locations. */

		if (similarWifis != 0) {
			// E.g. 4 live hotspots with 3 known to the pin give 0.75.
			coefficient = similarWifis / sumWifis;
		} else {
			coefficient = 0.0;
		}

		score = pearsonCorrelation(dv1, dv2);

		/* The correlation coefficient is undefined or too few hotspots match. */
		if ((score.isNaN()) || (coefficient < 0.5)) {
			score = 0.0;
			coefficient = 0.0;
		}

		/* Add the ratio of matching hotspots to the correlation. */
		score += coefficient;

		return score;
	}
	
	/* Computes Pearson's coefficient as a measure of correlation. */
	private static double pearsonCorrelation(ArrayList<Double> v1, ArrayList<Double> v2) {
		double v1_sum = 0.0, v2_sum = 0.0, v1_sumSq = 0.0, v2_sumSq = 0.0, pSum = 0.0, num = 0.0;

		int n = v1.size();
		for (int i = 0; i < n; i++) {
			double x = v1.get(i);
			double y = v2.get(i);

			v1_sum += x;
			v2_sum += y;
			v1_sumSq += (x * x);
			v2_sumSq += (y * y);
			pSum += (x * y);
		}

		// Population covariance divided by both standard deviations. n = 0 or n = 1 gives 0/0,
		// i.e. NaN.
		num = (pSum / n) - (v1_sum * v2_sum / n / n);
		return num / (Math.sqrt((v1_sumSq / n) - (Math.pow(v1_sum, 2) / n / n)))
				/ (Math.sqrt((v2_sumSq / n) - (Math.pow(v2_sum, 2) / n / n)));
	}
	
	/* Find the profile that is most represented among the locations that
	 * are closest to the user's current location. */
	private String dominantProfile(TreeMap<Double, Pin> scores) {
		int cursor = 0;
		Map<String, Integer> votes = new Hashtable<String, Integer>();
		Integer vote = 0;
		int maxVotes = 0;
		String profileId = null;

		// Scores sort ascending, so the best pins come last. The window takes positions > size -
		// neighborCount. With 5 pins and neighborCount 2, the two best vote. With size up to
		// neighborCount, every pin votes.
		for (Pin pin : scores.values()) {
			cursor++;
			/* Consider either the K nearest locations, if there are more than
			 * K locations found, or every location found, if the number of 
			 * locations is less than K. */
			if ((cursor > scores.size() - neighborCount)
					&& (scores.size() >= neighborCount)) {
				vote = votes.get(pin.getProfileId());
				if (vote == null) {
					vote = 1;
				} else {
					vote++;
				}

				votes.put(pin.getProfileId(), vote);
			} else {
				if (scores.size() < neighborCount) {
					vote = votes.get(pin.getProfileId());
					if (vote == null) {
						vote = 1;
					} else {
						vote++;
					}

					votes.put(pin.getProfileId(), vote);
				}
			}

			// The window is a suffix, so vote is always fresh here once voting starts. On a tie,
			// the profile that reached the count last, with the higher-scored pin, wins.
			if (maxVotes <= vote) {
				maxVotes = vote;
				profileId = pin.getProfileId();
			}
		}

		return profileId;
	}
	
	/* Score each location for how much the user's current behaviour fits the
	 * behaviour associated with the location. */
	private TreeMap<Double, Pin> scorePins(Iterable<WifiData> samples) {
		Double score = null;
		TreeMap<Double, Pin> scores = new TreeMap<Double, Pin>();

		// An equal score moves to the next double up, so pins that score the same are all kept.
		for (Entry<Pin, List<PinWifiAgg>> entry : this.pinAggregates.entrySet()) {
			/* Skip locations without aggregated WiFi data. */
			if ((!entry.getValue().isEmpty())) {
				score = scoreAgainstPin(samples, entry.getValue());

				/* The score is undefined. */
				if (score.isNaN()) {
					continue;
				}

				while (scores.containsKey(score)) {
					score = Math.nextUp(score);
				}
				scores.put(score, entry.getKey());
			}
		}

		return scores;
	}
	
	/* Determine the likely real-world position of the user given the likely closest
	 * nearby virtual locations, weighting each by its score. */
	private Location interpolateLocation(TreeMap<Double, Pin> scores, String profileId) {
		// The best score is the last key. An empty map makes lastKey throw NoSuchElementException.
		double score = 0.0, currentScore = scores.lastKey();
		double x = 0.0, y = 0.0, diff = 0.0, sumDiff = 0.0, normX = 0.0, normY = 0.0;
		int cursor = 0, filterCount = 0;
		TreeMap<Double, Pin> filtered = new TreeMap<Double, Pin>();

		/* Find the average of the absolute value of the differences between the
		 * best score and the scores of all the nearby locations. */
		for (Entry<Double, Pin> entry : scores.entrySet()) {
			cursor++;
			if ((cursor > scores.size() - neighborCount)
					&& (scores.size() >= neighborCount)) {
				score = entry.getKey();

				filterCount++;
				// The window includes the best pin itself with a gap of 0, so dividing by
				// filterCount - 1 averages the gaps of the others. E.g. a window of three scores
				// 1.2, 1.5, 1.8 gives gaps 0.6, 0.3, 0 and a threshold of 0.9 / 2 = 0.45.
				sumDiff += Math.abs(score - currentScore);
			} else {
				if (scores.size() < neighborCount) {
					score = entry.getKey();

					filterCount++;
					sumDiff += Math.abs(score - currentScore);
				}
			}
		}

		if (filterCount > 1) {
			sumDiff /= (filterCount - 1);
		}

		/*
		 * Add all scores sufficiently close (determined above) to the best
		 * score to a separate list.
		 */
		cursor = 0;
		for (Entry<Double, Pin> entry : scores.entrySet()) {
			cursor++;
			if ((cursor > scores.size() - neighborCount)
					&& (scores.size() >= neighborCount)) {
				score = entry.getKey();
				diff = Math.abs(score - currentScore);
				// In the example, 1.5 (gap 0.3) and 1.8 are kept and 1.2 is dropped.
				if (diff < sumDiff) {
					filtered.put(score, entry.getValue());
				}
			} else {
				if (scores.size() < neighborCount) {
					score = entry.getKey();
					diff = Math.abs(score - currentScore);
					// The small case uses <=, so the best pin is always kept.
					if (diff <= sumDiff) {
						filtered.put(score, entry.getValue());
					}
				}
			}
		}

		/*
		 * Compute the Cartesian coordinates on the user's map that most close
		 * represent the user's real-world location.
		 */

		normX = 0;
		normY = 0;
		sumDiff = 0;
		// Weights are gaps above the lowest kept score, so that pin gets weight 0. In the example,
		// 1.5 and 1.8 get weights 0 and 0.3, and the result lands on the 1.8 pin.
		currentScore = filtered.firstKey();
		
		// A single pin is used directly, since its weight would be 0/0.
		if (filtered.size() == 1) {
			x = filtered.firstEntry().getValue().getX();
			y = filtered.firstEntry().getValue().getY();
		} else {
			for (Entry<Double, Pin> entry : filtered.entrySet()) {
				Pin pin = entry.getValue();

				normX += (pin.getX() * Math.abs(entry.getKey() - currentScore));
				normY += (pin.getY() * Math.abs(entry.getKey() - currentScore));
				sumDiff += Math.abs(entry.getKey() - currentScore);
			}
			x = normX / sumDiff;
			y = normY / sumDiff;
		}

		return new Location(profileId, (float) x, (float) y, "");
	}
	
	/* Return the location closest to the provided location. */
	private Pin nearestPin(Location loc) {
		Double distance = null, minDistance = Double.MAX_VALUE; 
		Pin keyPin = null;

		for (Profile profile : this.data.getProfile()) {
			if (profile.getId().equals(loc.profileId)) {
				for (Pin pin : this.data.getPin(profile.getId())) {
					// Euclidean distance in map coordinates, only among pins of the location's
					// profile; null when that profile has no pins.
					distance = Math.sqrt(Math.pow(loc.x - pin.getX(), 2) + Math.pow(loc.y - pin.getY(), 2));

					if (distance < minDistance) {
						minDistance = distance;
						keyPin = pin;
					}
				}
			}
		}

		return keyPin;
	}
	
	/* Find the actual location in the current profile closest to wherever the
	 * tracked hotspots indicate the user is currently indoors. */
	public Location findLoc(Iterable<WifiData> wifis, Iterable<BleData> bles, FloorData floor, CompassData compass,
			Iterable<StepData> steps, GpsData gps) {
		// An empty scan gives null before any scoring is done.
		if (!wifis.iterator().hasNext()) {
			return null;
		}

		TreeMap<Double, Pin> scores = this.scorePins(wifis);

		/* Not sure where the user is. */
		if (scores.size() == 0) {
			return null;
		}

		String profileId = this.dominantProfile(scores);

		TreeMap<Double, Pin> filtered = new TreeMap<Double, Pin>();
		Pin locPin = null;
		
		for (Entry<Double, Pin> entry : scores.entrySet()) {
			locPin = entry.getValue();
			if (locPin.getProfileId().equals(profileId)) {
				filtered.put(entry.getKey(), entry.getValue());
			}
		}

		Location loc = this.interpolateLocation(filtered, profileId);
		// Snaps the interpolated point to the nearest recorded pin, so the result always carries a
		// pin's coordinates and name.
		locPin = this.nearestPin(loc);

		return new Location(profileId, locPin.getX(), locPin.getY(), locPin.getName());
	}
}
