/*
 * Builds a two-floor venue of pins, recorded WiFi and BLE scans and links in memory, serves it
 * through the ILocAlgo.IData and INavAlgo.IData lookups, and runs two locators and a path finder
 * against it. main fills the five lists first. On each floor the pins form a ring 0-1-3-2-0, and
 * one stairs link joins L1-3 to L2-3. It then wraps one synthetic live scan near pin L1-1 in fixed
 * sensor services, asks a WiFi KNN and a BLE KNN locator for a fix, and routes from the first
 * non-null fix to L2's origin. Every level, recorded or live, comes from the same model in level,
 * so scans differ only by position and offset.
 */
package my.bririlia.miilp.example;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import my.bririlia.miilp.core.algo.CDijkstraNavAlgo;
import my.bririlia.miilp.core.algo.ILocAlgo;
import my.bririlia.miilp.core.algo.INavAlgo;
import my.bririlia.miilp.core.algo.Location;
import my.bririlia.miilp.core.dao.CStaticBleListServiceDao;
import my.bririlia.miilp.core.dao.CStaticFloorServiceDao;
import my.bririlia.miilp.core.dao.CStaticWifiListServiceDao;
import my.bririlia.miilp.core.dao.IBleListServiceDao;
import my.bririlia.miilp.core.dao.IFloorServiceDao;
import my.bririlia.miilp.core.dao.IWifiListServiceDao;
import my.bririlia.miilp.core.model.BleData;
import my.bririlia.miilp.core.model.BlePin;
import my.bririlia.miilp.core.model.FloorData;
import my.bririlia.miilp.core.model.Link;
import my.bririlia.miilp.core.model.Pin;
import my.bririlia.miilp.core.model.PinBle;
import my.bririlia.miilp.core.model.PinBleAgg;
import my.bririlia.miilp.core.model.PinCompass;
import my.bririlia.miilp.core.model.PinWifi;
import my.bririlia.miilp.core.model.PinWifiAgg;
import my.bririlia.miilp.core.model.Profile;
import my.bririlia.miilp.core.model.StepData;
import my.bririlia.miilp.core.model.WifiData;
import my.bririlia.miilp.core.model.WifiPin;
import my.bririlia.miilp.plugin.alvin.core.CKnnFloorLocAlgo;
import my.bririlia.miilp.plugin.faiz.core.CKnnBleFloorLocAlgo;

/**
 * Plays the host's part: keeps a small two-floor venue in memory, hands it to a WiFi locator, a
 * BLE locator and a path finder, and feeds the locators a live scan from the fixed sensor services.
 */
public class CExample implements ILocAlgo.IData, INavAlgo.IData
{
	/**
	 * Venue tables, filled once by main and then only read through the getters; rows are matched
	 * by string ids, so a pin id must be unique across profiles for the pin-id-only lookups below.
	 */
	private final List<Profile> profiles = new ArrayList<Profile>();
	private final List<Pin> pins = new ArrayList<Pin>();
	private final List<PinWifi> pinWifis = new ArrayList<PinWifi>();
	private final List<PinBle> pinBles = new ArrayList<PinBle>();
	private final List<Link> links = new ArrayList<Link>();

	public static void main(String[] args)
	{
		final CExample venue = new CExample();
		// Two floors of four pins 10 m apart: pin 0 at (0, 0), 1 at (10, 0), 2 at (0, 10), 3 at (10, 10).
		for (int floor = 1; floor <= 2; floor++) {
			final String profileId = "L" + floor;
			venue.profiles.add(new Profile(profileId, "Level " + floor, floor, 1.0f, null, 0, 400, 400));
			for (int i = 0; i < 4; i++) {
				final Pin pin = new Pin(profileId + "-" + i, profileId, "Level " + floor + " pin " + i, 10 * (i % 2), 10 * (i / 2), true, false);
				venue.pins.add(pin);
				// Three recorded scans a pin, 2 dB apart.
				for (int t = 0; t < 3; t++) {
					// Offsets are 2t - 2, so t = 0, 1, 2 give -2, 0 and +2 dB around the modelled
					// level, recorded at 0, 1000 and 2000 ms.
					final Date time = new Date(1000L * t);
					// Each recorded scan stores all four readings, two heard from each floor's
					// sources, under the pin's id and that scan's time.
					for (WifiData w : wifiScan(floor, pin.getX(), pin.getY(), 2 * t - 2, time))
						venue.pinWifis.add(new PinWifi(pin.getId(), time, w.getBssid(), w.getLevel(), w.getSsid()));
					for (BleData b : bleScan(floor, pin.getX(), pin.getY(), 2 * t - 2, time))
						venue.pinBles.add(new PinBle(pin.getId(), time, b.getAddress(), b.getRssi(), b.getName()));
				}
			}
			// Neighbouring pins are linked both ways.
			for (int[] pair : new int[][] { { 0, 1 }, { 0, 2 }, { 1, 3 }, { 2, 3 } })
				venue.links.add(new Link(profileId, profileId + "-" + pair[0], profileId, profileId + "-" + pair[1], 10, true));
		}
		// The stairs between the floors.
		venue.links.add(new Link("L1", "L1-3", "L2", "L2-3", 5, true));

		// A live scan made near pin L1-1, as the host's sensor services hand it out.
		final Date now = new Date();
		// The live scan is at (9, 1) on floor 1 with +1 dB. The Level 1 source at (10, 0) is 1.41
		// m away, so -40 - 2.83 rounds to -43 and becomes -42. The source at (0, 0) is 9.06 m
		// away, giving -58 and then -57.
		final IWifiListServiceDao wifiService = new CStaticWifiListServiceDao(wifiScan(1, 9, 1, 1, now), 1000);
		final IBleListServiceDao bleService = new CStaticBleListServiceDao(bleScan(1, 9, 1, 1, now), 1000);
		final IFloorServiceDao floorService = new CStaticFloorServiceDao(new FloorData(now, 0, 1013.25f, 0, 1013.25f, 0));

		// Holds the first locator's fix; if the WiFi locator returns null, the BLE fix from the
		// next pass becomes the route's start.
		Location wifiLoc = null;
		for (ILocAlgo algo : new ILocAlgo[] { new CKnnFloorLocAlgo(2), new CKnnBleFloorLocAlgo(2) }) {
			algo.setData(venue);
			// Each locator gets both scans and the floor reading and uses what it needs; compass
			// and GPS are null and the step list is empty.
			final Location loc = algo.findLoc(wifiService.get(), bleService.get(), floorService.get(), null, new ArrayList<StepData>(), null);
			System.out.println(algo.getName() + ": " + text(loc));
			if (wifiLoc == null) wifiLoc = loc;
		}

		final INavAlgo nav = new CDijkstraNavAlgo();
		nav.setData(venue);
		System.out.println(nav.getName() + ", from the WiFi location to Level 2 pin 0:");
		// The target names profile L2 at (0, 0), where pin L2-0 stands; each returned Location is
		// printed as one step of the route.
		for (Location step : nav.findPath(wifiLoc, new Location("L2", 0, 0, null)))
			System.out.println("  " + text(step));
	}

	/** What two access points a floor, at (0, 0) and (10, 0), give at (x, y) on floor. */
	private static List<WifiData> wifiScan(int floor, float x, float y, int delta, Date time)
	{
		// Four readings, from sources at (0, 0) and (10, 0) on each of floors 1 and 2, heard from
		// floor; the BSSID carries the source's floor and index, and delta is added after
		// rounding.
		final List<WifiData> scan = new ArrayList<WifiData>();
		for (int f = 1; f <= 2; f++)
			for (int i = 0; i < 2; i++)
				scan.add(new WifiData(time, "00:00:00:00:0" + f + ":0" + i, level(f, 10 * i, 0, floor, x, y) + delta, "venue"));
		return scan;
	}

	/** What two beacons a floor, at (0, 10) and (10, 10), give at (x, y) on floor. */
	private static List<BleData> bleScan(int floor, float x, float y, int delta, Date time)
	{
		// Same layout as wifiScan, but the sources sit at y = 10, so together with the access
		// points each floor's four pin corners hold a source.
		final List<BleData> scan = new ArrayList<BleData>();
		for (int f = 1; f <= 2; f++)
			for (int i = 0; i < 2; i++)
				scan.add(new BleData(time, "BE:AC:00:00:0" + f + ":0" + i, level(f, 10 * i, 10, floor, x, y) + delta, "beacon"));
		return scan;
	}

	/** -40 dBm at the source, 2 dB less a metre and 20 dB less a floor. */
	private static int level(int sourceFloor, float sx, float sy, int floor, float x, float y)
	{
		// Example: a floor 2 source at (0, 0) heard from (10, 0) on floor 1 gives -40 - 20 - 20 =
		// -80; Math.round returns a long, hence the int cast.
		return (int) Math.round(-40 - 2 * Math.hypot(x - sx, y - sy) - 20 * Math.abs(floor - sourceFloor));
	}

	private static String text(Location loc)
	{
		// Locale.ROOT keeps the decimal separator a dot whatever the default locale; a null fix
		// prints as no location.
		return loc == null ? "no location" : String.format(Locale.ROOT, "%s (%.1f, %.1f) %s", loc.profileId, loc.x, loc.y, loc.description);
	}

	/**
	 * Linear filter into a new list that keeps the original order; no matching rows gives an empty
	 * list.
	 */
	private static <T> List<T> where(List<T> rows, Predicate<T> test)
	{
		final List<T> found = new ArrayList<T>();
		for (T row : rows)
			if (test.test(row)) found.add(row);
		return found;
	}

	private static <T> T first(List<T> rows)
	{
		// Gives null on an empty list, which the single-row getters pass on when no id matches.
		return rows.isEmpty() ? null : rows.get(0);
	}

	/**
	 * A copy, so a caller that changes the returned list leaves the venue unchanged.
	 */
	@Override public List<Profile> getProfile() { return new ArrayList<Profile>(profiles); }
	@Override public Profile getProfile(String profileId) { return first(where(profiles, p -> p.getId().equals(profileId))); }
	@Override public List<Pin> getPin(String profileId) { return where(pins, p -> p.getProfileId().equals(profileId)); }
	@Override public Pin getPin(String profileId, String pinId) { return first(where(getPin(profileId), p -> p.getId().equals(pinId))); }
	/**
	 * Filters on the pin id only and ignores profileId, which works because main's pin ids carry
	 * their profile prefix, as in L1-0; getPinBle below does the same.
	 */
	@Override public List<PinWifi> getPinWifi(String profileId, String pinId) { return where(pinWifis, w -> w.getPinId().equals(pinId)); }
	@Override public List<PinBle> getPinBle(String profileId, String pinId) { return where(pinBles, b -> b.getPinId().equals(pinId)); }
	@Override public List<Link> getLinkByPin(String profileId, String pinId)
	{
		// A link matches when either end names both the given profile and pin, so the stairs link
		// is found for L1-3 and for L2-3.
		return where(links, l -> (l.getProfileId1().equals(profileId) && l.getPinId1().equals(pinId)) || (l.getProfileId2().equals(profileId) && l.getPinId2().equals(pinId)));
	}

	// Nothing this example runs calls these.
	@Override public List<Pin> getPinInRect(String profileId, float left, float top, float right, float bottom) { return new ArrayList<Pin>(); }
	@Override public List<Pin> getPinInCircle(String profileId, float x, float y, float radius) { return new ArrayList<Pin>(); }
	@Override public List<PinCompass> getPinCompass(String profileId, String pinId) { return new ArrayList<PinCompass>(); }
	@Override public List<PinWifiAgg> getPinWifiAgg(String profileId, String pinId) { return new ArrayList<PinWifiAgg>(); }
	@Override public List<PinBleAgg> getPinBleAgg(String profileId, String pinId) { return new ArrayList<PinBleAgg>(); }
	@Override public WifiPin getWifiPin(String bssid) { return null; }
	@Override public BlePin getBlePin(String address) { return null; }
}
