package my.bririlia.miilp.core;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;

import my.bririlia.miilp.core.algo.CAggDataProc;
import my.bririlia.miilp.core.algo.CBleLocDataProc;
import my.bririlia.miilp.core.algo.CWifiLocDataProc;
import my.bririlia.miilp.core.algo.IDataProc;
import my.bririlia.miilp.core.algo.ILocAlgo;
import my.bririlia.miilp.core.algo.INavAlgo;
import my.bririlia.miilp.core.algo.Location;
import my.bririlia.miilp.core.dao.DaoException;
import my.bririlia.miilp.core.dao.IBlePinDao;
import my.bririlia.miilp.core.dao.IPinBleAggDao;
import my.bririlia.miilp.core.dao.IPinBleDao;
import my.bririlia.miilp.core.dao.IPinCompassDao;
import my.bririlia.miilp.core.dao.IPinDao;
import my.bririlia.miilp.core.dao.IPinWifiAggDao;
import my.bririlia.miilp.core.dao.IPinWifiDao;
import my.bririlia.miilp.core.dao.IProfileDao;
import my.bririlia.miilp.core.dao.IWifiPinDao;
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
import my.bririlia.miilp.core.model.WifiData;
import my.bririlia.miilp.core.model.WifiPin;

/**
 * The host's part in the tests: an in-memory venue handed in as ILocAlgo.IData, INavAlgo.IData
 * and IDataProc.IDao, kept in tables of rows ("profile", "pin:p1", "wifi:p1", "ble:p1",
 * "compass:p1", "wifiagg:p1", "bleagg:p1", "wifipin", "blepin", "link"). Iterable getters return
 * fresh ArrayLists; the DAOs answer getAll, getByPin, add and removeAll.
 */
public class CVenue implements ILocAlgo.IData, INavAlgo.IData, IDataProc.IDao
{
	private static final String[] SSIDS = { "corp", "corp", "guest", "lab" };
	private final Map<String, List<Object>> tables = new HashMap<String, List<Object>>();

	/**
	 * Profiles p1 (floor 1) and p2 (floor 2), each a 3x3 grid of pins 10 apart: pin pF-i stands
	 * at (o + 10 * (i % 3), o + 10 * (i / 3)) with o = 0 on floor 1 and 5 on floor 2. Each pin
	 * holds WiFi and BLE readings recorded at times 0, 1000 and 2000 ms, 4 below, at and 4 above
	 * the venue's signal there. Neighbouring pins are linked both ways (weight 10), and p1-8 with
	 * p2-8 (weight 5).
	 */
	public static CVenue twoFloors()
	{
		final CVenue venue = new CVenue();
		for (int floor = 1; floor <= 2; floor++) {
			final String profileId = "p" + floor;
			venue.rows("profile").add(new Profile(profileId, "Floor " + floor, floor, 1.0f, null, 0, 0, 0));
			for (int i = 0; i < 9; i++) {
				final String pinId = profileId + "-" + i;
				final float x = x(floor, i), y = y(floor, i);
				venue.rows("pin:" + profileId).add(new Pin(pinId, profileId, "Pin " + pinId, x, y, true, false));
				for (int s = 0; s < 3; s++) {
					for (WifiData w : venue.wifiScan(floor, x, y, 4 * s - 4, 1000L * s))
						venue.rows("wifi:" + profileId).add(new PinWifi(pinId, w.getTimestamp(), w.getBssid(), w.getLevel(), w.getSsid()));
					for (BleData b : venue.bleScan(floor, x, y, 4 * s - 4, 1000L * s))
						venue.rows("ble:" + profileId).add(new PinBle(pinId, b.getTimestamp(), b.getAddress(), b.getRssi(), b.getName()));
				}
				if (i % 3 < 2) venue.link(profileId, pinId, profileId, profileId + "-" + (i + 1), 10, true);
				if (i < 6) venue.link(profileId, pinId, profileId, profileId + "-" + (i + 3), 10, true);
			}
		}
		venue.link("p1", "p1-8", "p2", "p2-8", 5, true);
		return venue;
	}

	/**
	 * Profile p (floor 0) with pin p-i at (10 * i, 0) for each level: one scan at time 0 of access
	 * point apX and beacon bX at that level.
	 */
	public static CVenue line(int... levels)
	{
		final CVenue venue = new CVenue();
		venue.rows("profile").add(new Profile("p", "Hall", 0, 1.0f, null, 0, 0, 0));
		for (int i = 0; i < levels.length; i++) {
			venue.rows("pin:p").add(new Pin("p-" + i, "p", "Pin p-" + i, 10 * i, 0, true, false));
			venue.rows("wifi:p").add(new PinWifi("p-" + i, new Date(0), "apX", levels[i], "corp"));
			venue.rows("ble:p").add(new PinBle("p-" + i, new Date(0), "bX", levels[i], "beacon"));
		}
		return venue;
	}

	/** Aggregates of apX and bX at pin p-i of line(): mean means[i], deviation 0.2 (densities above 1). */
	public CVenue narrow(double... means)
	{
		for (int i = 0; i < means.length; i++) {
			rows("wifiagg:p").add(new PinWifiAgg("p-" + i, "apX", means[i], 0.2));
			rows("bleagg:p").add(new PinBleAgg("p-" + i, "bX", means[i], 0.2));
		}
		return this;
	}

	/**
	 * Profiles a (floor 1) and b (floor 2), one pin each at (0, 0), with aggregates (deviation 3) of
	 * apX, apY, apZ and bX, bY, bZ: a's means -40, -50, -60 fit wifi(-40, -50, -60) and ble(-40,
	 * -50, -60) better than b's -40, -60, -50.
	 */
	public static CVenue tie()
	{
		final CVenue venue = new CVenue();
		for (String id : new String[] { "a", "b" }) {
			venue.rows("profile").add(new Profile(id, "Floor " + id, id.equals("a") ? 1 : 2, 1.0f, null, 0, 0, 0));
			venue.rows("pin:" + id).add(new Pin(id + "-0", id, "Pin " + id + "-0", 0, 0, true, false));
			for (int i = 0; i < 3; i++) {
				final int mean = id.equals("a") ? -40 - 10 * i : new int[] { -40, -60, -50 }[i];
				venue.rows("wifiagg:" + id).add(new PinWifiAgg(id + "-0", "ap" + (char) ('X' + i), mean, 3));
				venue.rows("bleagg:" + id).add(new PinBleAgg(id + "-0", "b" + (char) ('X' + i), mean, 3));
			}
		}
		return venue;
	}

	/** Live WiFi scan at time 0: apX, apY, ... at levels. */
	public static List<WifiData> wifi(int... levels)
	{
		final List<WifiData> scan = new ArrayList<WifiData>();
		for (int level : levels)
			scan.add(new WifiData(new Date(0), "ap" + (char) ('X' + scan.size()), level, "corp"));
		return scan;
	}

	/** Live BLE scan at time 0: bX, bY, ... at levels. */
	public static List<BleData> ble(int... levels)
	{
		final List<BleData> scan = new ArrayList<BleData>();
		for (int level : levels)
			scan.add(new BleData(new Date(0), "b" + (char) ('X' + scan.size()), level, "beacon"));
		return scan;
	}

	public static float x(int floor, int pin) { return 5 * (floor - 1) + 10 * (pin % 3); }
	public static float y(int floor, int pin) { return 5 * (floor - 1) + 10 * (pin / 3); }

	/** Runs CAggDataProc, then binds every BSSID and BLE address to a pin, as a host does. */
	public CVenue aggregated() throws DaoException
	{
		for (IDataProc proc : new IDataProc[] { new CAggDataProc(), new CWifiLocDataProc(-100), new CBleLocDataProc(-100) }) {
			proc.setDao(this);
			proc.execute();
		}
		return this;
	}

	/** WiFi scan at (x, y) on floor: four access points a floor at its grid's corners, delta added. */
	public List<WifiData> wifiScan(int floor, float x, float y, int delta, long time)
	{
		final List<WifiData> scan = new ArrayList<WifiData>();
		for (int f = 1; f <= 2; f++)
			for (int i = 0; i < 4; i++)
				scan.add(new WifiData(new Date(time), "ap" + f + i, level(-30, 1.5, f, x(f, 2 * (i % 2)), y(f, 6 * (i / 2)), floor, x, y) + delta, SSIDS[i]));
		return scan;
	}

	/** BLE scan at (x, y) on floor: one beacon at every pin, delta added. */
	public List<BleData> bleScan(int floor, float x, float y, int delta, long time)
	{
		final List<BleData> scan = new ArrayList<BleData>();
		for (int f = 1; f <= 2; f++)
			for (int i = 0; i < 9; i++)
				scan.add(new BleData(new Date(time), "b" + f + i, level(-45, 1.0, f, x(f, i), y(f, i), floor, x, y) + delta, "beacon"));
		return scan;
	}

	private static int level(int base, double slope, int sourceFloor, float sx, float sy, int floor, float x, float y)
	{
		return (int) Math.round(base - slope * Math.hypot(x - sx, y - sy) - 20 * Math.abs(floor - sourceFloor));
	}

	/** A floor reading of relFloor, as the host's floor service gives it. */
	public static FloorData floor(int relFloor)
	{
		return new FloorData(new Date(0), 0, 0, 0, 0, relFloor);
	}

	/** Hands algo the live scan made near pin of floor's profile, at time ms. */
	public interface ILocate
	{
		Location at(ILocAlgo algo, int floor, int pin, FloorData floorData, long time);
	}

	/**
	 * The floor rules of a floor-aware kNN locator: the first fix learns the offset, later fixes
	 * search the sensed floor only (null where it has no profile), switchProfile re-anchors the
	 * offset and switchProfile(null) clears it.
	 */
	public void assertFloorRules(ILocAlgo algo, ILocate locate)
	{
		algo.setData(this);
		final String name = algo.getClass().getSimpleName();

		// The first fix learns relFloor 0 = floor 1; a scan made on floor 2 is then sought on floor 1.
		Assert.assertEquals(name, "p1", locate.at(algo, 1, 4, floor(0), 0).profileId);
		Assert.assertEquals(name, "p1", locate.at(algo, 2, 4, floor(0), 1000).profileId);
		Assert.assertEquals(name, "p2", locate.at(algo, 2, 4, floor(1), 2000).profileId);
		// No profile on floor 6.
		Assert.assertNull(name, locate.at(algo, 2, 4, floor(5), 3000));
		// Re-anchored: relFloor 5 (the last reading) is floor 2, so relFloor 4 is floor 1.
		algo.switchProfile(getProfile("p2"));
		Assert.assertEquals(name, "p1", locate.at(algo, 2, 4, floor(4), 4000).profileId);
		// Cleared: the next fix votes again and learns relFloor 5 = floor 2.
		algo.switchProfile(null);
		Assert.assertEquals(name, "p2", locate.at(algo, 2, 4, floor(5), 5000).profileId);
		Assert.assertEquals(name, "p1", locate.at(algo, 2, 4, floor(4), 6000).profileId);
	}

	/** Fails unless loc lies on profileId within tolerance of (x, y). */
	public static void assertNear(Location loc, String profileId, float x, float y, double tolerance)
	{
		Assert.assertNotNull("no location", loc);
		Assert.assertEquals(profileId, loc.profileId);
		Assert.assertTrue("(" + loc.x + ", " + loc.y + ") is not near (" + x + ", " + y + ")", Math.hypot(loc.x - x, loc.y - y) <= tolerance);
	}

	public void link(String profileId1, String pinId1, String profileId2, String pinId2, float weight, boolean bidirect)
	{
		rows("link").add(new Link(profileId1, pinId1, profileId2, pinId2, weight, bidirect));
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> rows(String table)
	{
		if (!tables.containsKey(table)) tables.put(table, new ArrayList<Object>());
		return (List<T>) tables.get(table);
	}

	/** Fresh list of the rows of table whose getter (getPinId, getId, ...) gives value. */
	private <T> List<T> where(String table, String getter, String value)
	{
		final List<T> found = new ArrayList<T>();
		try {
			for (Object row : rows(table))
				if (value.equals(row.getClass().getMethod(getter).invoke(row))) found.add((T) row);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return found;
	}

	private <T> T first(String table, String getter, String value)
	{
		final List<T> found = where(table, getter, value);
		return found.isEmpty() ? null : found.get(0);
	}

	private <T> T dao(Class<T> type, final String table)
	{
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			switch (method.getName()) {
				case "getAll": return new ArrayList<Object>(rows(table));
				case "getByPin": return where(table, "getPinId", (String) args[0]);
				case "add": for (Object row : (Iterable<?>) args[0]) rows(table).add(row); return null;
				case "removeAll": rows(table).clear(); return null;
				default: throw new UnsupportedOperationException(method.getName());
			}
		}));
	}

	@Override public List<Profile> getProfile() { return new ArrayList<Profile>(this.<Profile>rows("profile")); }
	@Override public Profile getProfile(String profileId) { return first("profile", "getId", profileId); }
	@Override public List<Pin> getPin(String profileId) { return new ArrayList<Pin>(this.<Pin>rows("pin:" + profileId)); }
	@Override public Pin getPin(String profileId, String pinId) { return first("pin:" + profileId, "getId", pinId); }
	@Override public List<Pin> getPinInRect(String profileId, float left, float top, float right, float bottom) { return new ArrayList<Pin>(); }
	@Override public List<PinWifi> getPinWifi(String profileId, String pinId) { return where("wifi:" + profileId, "getPinId", pinId); }
	@Override public List<PinBle> getPinBle(String profileId, String pinId) { return where("ble:" + profileId, "getPinId", pinId); }
	@Override public List<PinCompass> getPinCompass(String profileId, String pinId) { return where("compass:" + profileId, "getPinId", pinId); }
	@Override public List<PinWifiAgg> getPinWifiAgg(String profileId, String pinId) { return where("wifiagg:" + profileId, "getPinId", pinId); }
	@Override public List<PinBleAgg> getPinBleAgg(String profileId, String pinId) { return where("bleagg:" + profileId, "getPinId", pinId); }
	@Override public WifiPin getWifiPin(String bssid) { return first("wifipin", "getBssid", bssid); }
	@Override public BlePin getBlePin(String address) { return first("blepin", "getAddress", address); }

	@Override
	public List<Pin> getPinInCircle(String profileId, float x, float y, float radius)
	{
		final List<Pin> found = new ArrayList<Pin>();
		for (Pin pin : getPin(profileId))
			if (Math.hypot(pin.getX() - x, pin.getY() - y) <= radius) found.add(pin);
		return found;
	}

	@Override
	public List<Link> getLinkByPin(String profileId, String pinId)
	{
		final List<Link> found = new ArrayList<Link>();
		for (Link link : this.<Link>rows("link"))
			if ((link.getProfileId1().equals(profileId) && link.getPinId1().equals(pinId)) || (link.getProfileId2().equals(profileId) && link.getPinId2().equals(pinId)))
				found.add(link);
		return found;
	}

	@Override public IProfileDao getProfileDao() { return dao(IProfileDao.class, "profile"); }
	@Override public IPinDao getPinDao(String profileId) { return dao(IPinDao.class, "pin:" + profileId); }
	@Override public IPinWifiDao getPinWifiDao(String profileId) { return dao(IPinWifiDao.class, "wifi:" + profileId); }
	@Override public IPinBleDao getPinBleDao(String profileId) { return dao(IPinBleDao.class, "ble:" + profileId); }
	@Override public IPinCompassDao getPinCompassDao(String profileId) { return dao(IPinCompassDao.class, "compass:" + profileId); }
	@Override public IPinWifiAggDao getPinWifiAggDao(String profileId) { return dao(IPinWifiAggDao.class, "wifiagg:" + profileId); }
	@Override public IPinBleAggDao getPinBleAggDao(String profileId) { return dao(IPinBleAggDao.class, "bleagg:" + profileId); }
	@Override public IWifiPinDao getWifiPinDao() { return dao(IWifiPinDao.class, "wifipin"); }
	@Override public IBlePinDao getBlePinDao() { return dao(IBlePinDao.class, "blepin"); }
}
