package my.bririlia.miilp.plugin.alvin.core;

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
import my.bririlia.miilp.core.model.PinWifi;
import my.bririlia.miilp.core.model.PinWifiAgg;
import my.bririlia.miilp.core.model.Profile;
import my.bririlia.miilp.core.model.StepData;
import my.bririlia.miilp.core.model.WifiData;

/**
 * Locates by WiFi. With no usable previous fix it runs a full Bayesian scan. Otherwise it ranks
 * pins within mSearchRadius of the previous best pin by distance and takes a weighted centre. A
 * floor sensor reading, when given, ties the sensor floor to a profile.
 */
public class CBayesianEwknnFloorLocAlgo implements ILocAlgo
{
	private int mKnn = 0;
	private IData mData = null;
	private int mBaseFloor = Integer.MIN_VALUE;
	private int mProfileOffset = Integer.MIN_VALUE;
	private Location mPrevLoc = null;
	private Pin mPrevPin = null;
	private int mSearchRadius = 13; // Search radius in meter.

	private int mMaxSearchTime = 15; // In seconds. If a WiFi search interval exceeds this value, restart.
	private Date mPrevTs = null;	// The timestamp of the previous WiFi search. Used to detect WiFi search interval.

	private boolean mPrevOK = false;
	private boolean mMaxTimeExceeded = false;
	private boolean mBayesianOnly = false;

	public CBayesianEwknnFloorLocAlgo(int k, int searchRadius)
	{
		mKnn = k;
		mSearchRadius = searchRadius;
	}

	@Override
	public String getName()
	{
		return "Bayesian + EWKNN";
	}

	@Override
	public String getDescription()
	{
		return String.format("k = %d. Ignore BLE data. User floor sensor.", mKnn);
	}

	@Override
	public void setData(IData data)
	{
		mData = data;
	}

	@Override
	public void switchProfile(Profile profile)
	{
		if (profile == null) {
			mBaseFloor = Integer.MIN_VALUE;
			mProfileOffset = Integer.MIN_VALUE;
			return;
		}

		if (mBaseFloor != Integer.MIN_VALUE) {
			mProfileOffset = profile.getFloorNumber() - mBaseFloor;
		}
	}

	/**
	 * Normal density of current_rssi around mean_rssi. Example: equal values with deviation 1 give
	 * about 0.399. A deviation of zero always yields NaN, which rankPins leaves out.
	 */
	public double estimatedProbablity(double current_rssi, double mean_rssi, double sdtdeviation)
	{
		return (1 / (sdtdeviation * Math.sqrt(2 * Math.PI))) * Math.exp(-(Math.pow((current_rssi - mean_rssi), 2) / (2 * Math.pow(sdtdeviation, 2))));
	}

	/**
	 * Lower means closer. Each scanned BSSID adds |pin² − scan²|, e.g. pin -50 and scan -60 add
	 * |2500 − 3600| = 1100. A BSSID the pin lacks adds its own square, e.g. -70 adds 4900. BSSIDs
	 * found only in the pin add nothing.
	 */
	private static double sumSquaredDistance(Iterable<WifiData> wifi_list, List<PinWifi> pinWifiList)
	{
		double distance = 0;
		PinWifi match = null;
		for (WifiData wd : wifi_list) {
			match = null;
			for (PinWifi pinWifi : pinWifiList) {
				if (wd.getBssid().equals(pinWifi.getBssid())) {
					match = pinWifi;
					break;
				}
			} // for (PinWifi pinWifi : pinWifiList)

			if (match != null) {
				// If found.
				distance += Math.abs(Math.pow(match.getLevel(), 2) - Math.pow(wd.getLevel(), 2));
			}
			else {
				// If not found, simply square the RSSI
				distance += Math.pow(wd.getLevel(), 2);
			}

		} // for (WifiData wd : wifi_list)

		return distance;
	}

	/**
	 * Higher means more likely. The log10 of the product of densities, so it neither overflows nor
	 * underflows; each unmatched BSSID counts as 1e-8, e.g. three unmatched give -24.
	 */
	private double likelihood(Iterable<WifiData> wifi_list, Iterable<PinWifiAgg> pinWifiAggList)
	{
		PinWifiAgg match = null;
		Double accumulation = 0.0;

		for (WifiData wd : wifi_list) {
			match = null;
			for (PinWifiAgg agg : pinWifiAggList) {
				if (wd.getBssid().equals(agg.getBssid())) {
					match = agg;
					break;
				}
			}

			if (match != null) {
				// If found.
				double current_rssi = wd.getLevel();
				double mean_rssi = match.getMean();
				double deviation = match.getStdDev();
				double probability = estimatedProbablity(current_rssi, mean_rssi, deviation);
				accumulation += Math.log10(probability);
			}
			else {
				// If not found, apply a small fixed penalty.
				accumulation += Math.log10(0.00000001);
			}
		} // for (WifiData wd : wifi_list)

		return accumulation;
	}


	// Find the profile seen most often among the first k ranked pins.
	private String mostFrequentProfile(TreeMap<Double, Pin> map)
	{
		Hashtable<String, Integer> table = new Hashtable<String, Integer>();
		String maxProfile = null;
		int count = 0;
		Integer freq;
		int max = 0;

		// Likelihood keys (mBayesianOnly) rank larger first and distance keys smaller first, so
		// only the k best pins vote. On a tie, the profile that first reached the top count wins.
		// Returns null if the map is empty or k is 0.
		for (Pin pin : (mBayesianOnly ? map.descendingMap() : map).values()) {
			count++;
			if (count > mKnn) {
				break;
			}
			freq = table.get(pin.getProfileId());
			freq = (freq == null) ? 1 : freq + 1;
			table.put(pin.getProfileId(), freq);
			if (max < freq) {
				max = freq;
				maxProfile = pin.getProfileId();
			}
		}

		return maxProfile;
	}

	private Pin nearestPin(Location curLoc)
	{
		Double minDist = Double.MAX_VALUE;
		Pin result = null;

		for (Profile p : mData.getProfile()) {
			if (p.getId().equals(curLoc.profileId)) {
				for (Pin pin : mData.getPin(p.getId())) {
					Double dist = Math.sqrt(Math.pow(curLoc.x - pin.getX(), 2) + Math.pow(curLoc.y - pin.getY(), 2));
					if(dist < minDist) {
						minDist = dist;
						result = pin;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Inverse-key weighted centre of the best entries. Example with k = 3 and keys 100, 120, 160:
	 * meanDist = (20 + 60) / 2 = 40, so 100 and 120 are averaged with weights 1/100 and 1/120. A
	 * key of 0 is an exact match and gives its pin. Needs a non-empty map.
	 */
	private Location weightedLocation(TreeMap<Double, Pin> map, String maxProfile)
	{
		int i = 0;
		Double min = map.firstKey();
		Double meanDist = 0.0;
		for (Double key : map.keySet()) {
			i++;
			if ((i > mKnn) || (i <= 1)) {
				continue;
			}
			meanDist += Math.abs(key - min);
		}
		// Divides by k − 1 even when there are fewer than k entries. With k = 1 meanDist stays 0,
		// so only the nearest entry is used.
		meanDist = meanDist / Math.max(mKnn - 1, 1);

		float divisorWeight = 0;
		float x = 0;
		float y = 0;

		for(Double key : map.keySet()) {
			if(Math.abs(min - key) > meanDist) {
				break;
			}
			Pin pin = map.get(key);
			if (key == 0) {
				return new Location(maxProfile, pin.getX(), pin.getY(), "");
			}
			x += pin.getX() / key;
			y += pin.getY() / key;
			divisorWeight += (1/key);
		}
		return new Location(maxProfile, x / divisorWeight, y / divisorWeight, "");
	}

	private TreeMap<Double, Pin> rankPins(Iterable<WifiData> wifi_list)
	{
		Hashtable<Date, List<PinWifi>> pinWifiMap = new Hashtable<Date, List<PinWifi>>();

		Double score = 0.0;
		TreeMap<Double, Pin> rankedPins = new TreeMap<Double, Pin>();

		// Needs a non-empty wifi_list, which findLoc checks first. The first reading's timestamp
		// stands for the whole scan.
		Date curTs = wifi_list.iterator().next().getTimestamp();
		int maxSearchTimeMs = mMaxSearchTime * 1000;
		// Detect max search time exceeded
		if ((wifi_list.iterator().hasNext()) && mPrevOK && (mPrevTs != null)) {
			if (curTs.getTime() - mPrevTs.getTime() > maxSearchTimeMs) {
				mMaxTimeExceeded = true;
			}
		}
		if ((mPrevLoc != null) && (mMaxTimeExceeded == false) && (mProfileOffset != Integer.MIN_VALUE)) {
			// Previous location and floor found. Normal operation.
			mPrevOK = true;
			mMaxTimeExceeded = false;
			mBayesianOnly = false;
			// findLoc set mBaseFloor from the sensor before this call, and the offset is known.
			int curFloor = mBaseFloor + mProfileOffset;
			Profile profile = null;
			for (Profile p : mData.getProfile()) {
				if (p.getFloorNumber() == curFloor) {
					profile = p;
					break;
				}
			}

			// Searches around mPrevPin, which is always set together with mPrevLoc. No profile on
			// the floor: no pin, so findLoc returns null.
			Iterable<Pin> pinList = (profile == null) ? new ArrayList<Pin>() : mData.getPinInCircle(profile.getId(), mPrevPin.getX(), mPrevPin.getY(), mSearchRadius);
			for (Pin pin : pinList) {
				pinWifiMap.clear();
				// Grouping by timestamp scores each recorded scan on its own, so one pin can
				// appear under several keys.
				for (PinWifi pinWifi : mData.getPinWifi(pin.getProfileId(), pin.getId())) {
					List<PinWifi> pinWifiList = pinWifiMap.get(pinWifi.getTimestamp());
					if (pinWifiList == null) {
						pinWifiList = new ArrayList<PinWifi>();
						pinWifiMap.put(pinWifi.getTimestamp(), pinWifiList);
					}
					pinWifiList.add(pinWifi);
				}

				for (List<PinWifi> pwList : pinWifiMap.values()) {
					// Use sum squared distance.
					score = sumSquaredDistance(wifi_list, pwList);
					// An equal score moves to the next double up, so no scan replaces another.
					while (rankedPins.containsKey(score)) {
						score = Math.nextUp(score);
					}
					rankedPins.put(score, pin);

				} // end for each PinWifi list

			} // end for each Pin in search radius
		} // end if (mPrevLoc != null)
		else {
			// Previous location or floor not found, or search interval exceeded. Do full Bayesian scan.
			mMaxTimeExceeded = false;
			// The gap to the next scan is measured from this one too.
			mPrevOK = true;
			mBayesianOnly = true;
			for (Profile profile : mData.getProfile()) {
				for (Pin pin : mData.getPin(profile.getId())) {
					// Bayesian likelihood
					score = likelihood(wifi_list, mData.getPinWifiAgg(pin.getProfileId(), pin.getId()));
					// Allow duplicated likelihood values: an equal one moves to the next double up.
					while (rankedPins.containsKey(score)) {
						score = Math.nextUp(score);
					}
					// NaN scores, e.g. from a zero deviation, are left out.
					if (!score.isNaN()) {
						rankedPins.put(score, pin);
					}
				}
			}
		}

		// Updated on every call so the next call measures the gap since this scan.
		mPrevTs = curTs;

		return rankedPins;
	}

	@Override
	public Location findLoc(Iterable<WifiData> wifi_list, Iterable<BleData> ble_list, FloorData floor, CompassData compass, Iterable<StepData> step_list, GpsData gps)
	{
		if (wifi_list.iterator().hasNext() == false) {
			return null;
		}

		TreeMap<Double, Pin> rankedPins = null;
		String maxProfile = null;

		// No floor reading: rank without the floor and drop the floor anchor.
		if (floor == null) {
			rankedPins = rankPins(wifi_list);
			if (rankedPins.size() == 0) {
				return null;
			}
			maxProfile = mostFrequentProfile(rankedPins);
			mBaseFloor = Integer.MIN_VALUE;
			mProfileOffset = Integer.MIN_VALUE;
		}
		else if (mProfileOffset == Integer.MIN_VALUE) {
			rankedPins = rankPins(wifi_list);
			if (rankedPins.size() == 0) {
				return null;
			}

			maxProfile = mostFrequentProfile(rankedPins);
			mBaseFloor = floor.getRelFloor();
			mProfileOffset = mData.getProfile(maxProfile).getFloorNumber() - mBaseFloor;
		}
		else {
			// Must be set before rankPins, which picks the profile to search from mBaseFloor +
			// mProfileOffset.
			mBaseFloor = floor.getRelFloor();
			rankedPins = rankPins(wifi_list);
			if (rankedPins.size() == 0) {
				return null;
			}

			maxProfile = mostFrequentProfile(rankedPins);
		}

		TreeMap<Double, Pin> result = new TreeMap<Double, Pin>();

		// maxProfile comes from a ranked pin, so result is never empty.
		for (Map.Entry<Double, Pin> entry : rankedPins.entrySet()) {
			if (entry.getValue().getProfileId().equals(maxProfile)) {
				result.put(entry.getKey(), entry.getValue());
			}
		}

		// Use max Bayesian or the weighted centre (EWKNN).
		Location eLoc = null;
		Pin eBestPin = null;

		// rankPins set mBayesianOnly in this call, so the choice matches how the keys were scored.
		if (mBayesianOnly) {
			// Use max Bayesian.
			eBestPin = result.lastEntry().getValue();
			eLoc = new Location(maxProfile, eBestPin.getX(), eBestPin.getY(), eBestPin.getName());
		}
		else {
			// Use the weighted centre.
			eLoc = weightedLocation(result, maxProfile);
			eBestPin = nearestPin(eLoc);
		}

		// The weighted point, not the snapped pin, is kept as the previous location.
		mPrevLoc = eLoc;
		mPrevPin = eBestPin;

		// The reported position is always a pin; in distance mode it is the pin nearest the
		// weighted centre.
		return new Location(maxProfile, eBestPin.getX(), eBestPin.getY(), eBestPin.getName());
	}
}
