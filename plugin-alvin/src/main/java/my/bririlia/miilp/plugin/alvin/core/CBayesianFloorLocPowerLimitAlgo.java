package my.bririlia.miilp.plugin.alvin.core;

import java.util.Hashtable;
import java.util.Map;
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
 * Full Bayesian scan like the plain variant, but weak readings are ignored. The most frequent
 * profile among the first mTopNCount ranked pins is chosen, and its highest-scoring pin is
 * returned.
 */
public class CBayesianFloorLocPowerLimitAlgo implements ILocAlgo
{
	private IData mData = null;
	private int mBaseFloor = Integer.MIN_VALUE;
	private int mProfileOffset = Integer.MIN_VALUE;
	private int mTopNCount = 10;

	@Override
	public String getName()
	{
		return "Bayesian PowLimit";
	}

	@Override
	public String getDescription()
	{
		return "Ignore BLE data. User floor sensor.";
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
	 * Normal density of current_rssi around mean_rssi, e.g. equal values with deviation 1 give
	 * about 0.399. A zero deviation always yields NaN.
	 */
	public double estimatedProbablity(double current_rssi, double mean_rssi, double sdtdeviation) {

		return (1 / (sdtdeviation * Math.sqrt(2 * Math.PI))) * Math.exp(-(Math.pow((current_rssi - mean_rssi), 2) / (2 * Math.pow(sdtdeviation, 2))));
	}

	/**
	 * Higher means more likely. The log10 of the product of densities, so it neither overflows nor
	 * underflows; each unmatched BSSID counts as 1e-8. NaN when no reading is -70 or above.
	 */
	private double likelihood(Iterable<WifiData> wifi_list, Iterable<PinWifiAgg> pinWifiAggList)
	{
		PinWifiAgg match = null;
		Double accumulation = Double.NaN;

		for (WifiData wd : wifi_list) {
			if (wd.getLevel() < -70) {
				continue;  // Ignore a Wifi level < -70
			}
			if (accumulation.isNaN()) {
				accumulation = 0.0;
			}
			match = null;
			for (PinWifiAgg agg : pinWifiAggList) {
				if (wd.getBssid().equals(agg.getBssid())) {
					match = agg;
					break;
				}
			}

			if (match != null) {
				double current_rssi = wd.getLevel();
				double mean_rssi = match.getMean();
				double deviation = match.getStdDev();
				double probability = estimatedProbablity(current_rssi, mean_rssi, deviation);
				accumulation += Math.log10(probability);
			}
			else {
				accumulation += Math.log10(0.00000001);
			}
		} // for (WifiData wd : wifi_list)

		return accumulation;
	}

	// Find the profile seen most often among the top ranked pins.
	private String mostFrequentProfile(TreeMap<Double, Pin> map)
	{
		Hashtable<String, Integer> table = new Hashtable<String, Integer>();
		String maxProfile = null;
		int count = 0;
		Integer freq;
		int max = 0;

		// A larger key is more likely, so the map is walked from its largest key and the mTopNCount
		// most likely pins vote. Ties go to the profile that reached the count first; an empty map
		// gives null.
		for (Pin pin : map.descendingMap().values()) {
			count++;
			if (count > mTopNCount) {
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

	private TreeMap<Double, Pin> rankPins(Iterable<WifiData> wifi_list)
	{
		Double score = 0.0;
		TreeMap<Double, Pin> rankedPins = new TreeMap<Double, Pin>();

		for (Profile profile : mData.getProfile()) {
			for (Pin pin : mData.getPin(profile.getId())) {
				score = likelihood(wifi_list, mData.getPinWifiAgg(pin.getProfileId(), pin.getId()));
				// Allow duplicated likelihood values: an equal one moves to the next double up.
				while (rankedPins.containsKey(score)) {
					score = Math.nextUp(score);
				}
				// NaN scores, e.g. from a zero deviation or no reading heard, are left out.
				if (!score.isNaN()) {
					rankedPins.put(score, pin);
				}

			} // end for each Pin in profile

		} // end for each profile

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

		// The floor state is kept for switchProfile; ranking in this class does not read it.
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
			// E.g. sensor floor 0 and profile floor 3 give offset 3.
			mProfileOffset = mData.getProfile(maxProfile).getFloorNumber() - mBaseFloor;
		}
		else {
			mBaseFloor = floor.getRelFloor();
			rankedPins = rankPins(wifi_list);
			if (rankedPins.size() == 0) {
				return null;
			}

			maxProfile = mostFrequentProfile(rankedPins);
		}

		TreeMap<Double, Pin> result = new TreeMap<Double, Pin>();

		for (Map.Entry<Double, Pin> entry : rankedPins.entrySet()) {
			if (entry.getValue().getProfileId().equals(maxProfile)) {
				result.put(entry.getKey(), entry.getValue());
			}
		}

		// Use max Bayesian.
		Pin bestPin = result.lastEntry().getValue();
		return new Location(maxProfile, bestPin.getX(), bestPin.getY(), bestPin.getName());
	}
}
