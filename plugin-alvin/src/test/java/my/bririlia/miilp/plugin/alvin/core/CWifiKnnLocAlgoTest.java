/*
 * Tests the KNN family of WiFi locators over raw recorded scans. These are plain and floor-limited
 * KNN, the weighted and enhanced weighted variants, and a radius-limited optimised variant that
 * keeps its last fix between calls. Most tests use a fresh two-floor fixture and a live scan 1 dB
 * off a pin's recorded level, and expect a result close to that pin. The rest build tiny venues
 * whose levels force one outcome, and one test feeds every reading through the fixed sensor
 * services.
 */
package my.bririlia.miilp.plugin.alvin.core;

import static my.bririlia.miilp.core.CVenue.assertNear;
import static my.bririlia.miilp.core.CVenue.floor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import my.bririlia.miilp.core.CVenue;
import my.bririlia.miilp.core.algo.ILocAlgo;
import my.bririlia.miilp.core.algo.Location;
import my.bririlia.miilp.core.dao.CEmptyBleListServiceDao;
import my.bririlia.miilp.core.dao.CStaticCompassServiceDao;
import my.bririlia.miilp.core.dao.CStaticFloorServiceDao;
import my.bririlia.miilp.core.dao.CStaticGpsServiceDao;
import my.bririlia.miilp.core.dao.CStaticStepListServiceDao;
import my.bririlia.miilp.core.dao.CStaticWifiListServiceDao;
import my.bririlia.miilp.core.model.BleData;
import my.bririlia.miilp.core.model.CompassData;
import my.bririlia.miilp.core.model.FloorData;
import my.bririlia.miilp.core.model.GpsData;
import my.bririlia.miilp.core.model.Pin;
import my.bririlia.miilp.core.model.PinWifi;
import my.bririlia.miilp.core.model.Profile;
import my.bririlia.miilp.core.model.StepData;
import my.bririlia.miilp.core.model.WifiData;

/**
 * The WiFi algorithms over raw recorded scans, on CVenue.twoFloors(), fed through the fixed
 * sensor services.
 */
public class CWifiKnnLocAlgoTest
{
	private CVenue venue;

	@Before
	public void setUp()
	{
		// Fresh venue per test, so stateful algorithms and fixture rows never carry over.
		venue = CVenue.twoFloors();
	}

	private Location locate(ILocAlgo algo, int floor, int pin, FloorData floorData, long time)
	{
		// CVenue.x and CVenue.y turn the floor and pin index into the pin's coordinates, and the
		// scan is built there with a +1 offset.
		return algo.findLoc(venue.wifiScan(floor, CVenue.x(floor, pin), CVenue.y(floor, pin), 1, time), new ArrayList<BleData>(), floorData, null, null, null);
	}

	@Test
	public void knnAveragesNearestPinsOfMajorityProfile()
	{
		final ILocAlgo algo = new CKnnLocAlgo(3);
		algo.setData(venue);

		// Pin 4 of floor 2 is at (15, 15); no floor reading is given, so both floors' pins
		// compete.
		assertNear(locate(algo, 2, 4, null, 0), "p2", 15, 15, 0.01);
	}

	@Test
	public void knnFloorPlacesScanOnItsPin()
	{
		final ILocAlgo algo = new CKnnFloorLocAlgo(3);
		algo.setData(venue);

		assertNear(locate(algo, 1, 4, floor(0), 0), "p1", 10, 10, 0.01);
	}

	@Test
	public void wknnFloorPlacesScanOnItsPin()
	{
		final ILocAlgo algo = new CWknnFloorLocAlgo(3);
		algo.setData(venue);

		assertNear(locate(algo, 2, 0, floor(0), 0), "p2", 5, 5, 0.01);
	}

	@Test
	public void ewknnFloorPlacesScanOnItsPin()
	{
		final ILocAlgo algo = new CEwknnFloorLocAlgo(3);
		algo.setData(venue);

		assertNear(locate(algo, 1, 8, floor(0), 0), "p1", 20, 20, 0.01);
	}

	@Test
	public void ewknnOptimisedFollowsLastFix()
	{
		// 12 is the radius named in the comments below; p1-8 at (20, 20) is about 28.3 from (0,
		// 0).
		final ILocAlgo algo = new CEwknnFloorOptimisedLocAlgo(3, 12);
		algo.setData(venue);

		assertNear(locate(algo, 1, 0, floor(0), 0), "p1", 0, 0, 0);
		assertNear(locate(algo, 1, 1, floor(0), 1000), "p1", 10, 0, 0);
	}

	@Test
	public void ewknnOptimisedSearchesNearLastFixUnlessScansPause()
	{
		final ILocAlgo algo = new CEwknnFloorOptimisedLocAlgo(3, 12);
		algo.setData(venue);

		// This first fix sets the last position (0, 0) that the next two calls measure from; the
		// gap from 1000 to 17000 ms is 16 s, past the 15 s pause.
		assertNear(locate(algo, 1, 0, floor(0), 0), "p1", 0, 0, 0);
		// Pin p1-8 lies 28 from the last fix, beyond the radius, until 15 s pass between scans.
		assertNear(locate(algo, 1, 8, floor(0), 1000), "p1", 0, 0, 12);
		assertNear(locate(algo, 1, 8, floor(0), 17000), "p1", 20, 20, 0);
	}

	@Test
	public void ewknnOptimisedSnapsToPinOfItsOwnProfile()
	{
		// The estimate falls between up's two pins, on the spot of down's only pin.
		final CVenue small = new CVenue();
		small.rows("profile").addAll(Arrays.asList(new Profile("up", "Up", 2, 1, null, 0, 0, 0), new Profile("down", "Down", 1, 1, null, 0, 0, 0)));
		small.rows("pin:up").addAll(Arrays.asList(new Pin("u1", "up", "U1", 0, 0, true, false), new Pin("u2", "up", "U2", 20, 0, true, false)));
		small.rows("pin:down").add(new Pin("d1", "down", "D1", 10, 0, true, false));
		final Date t = new Date(0);
		small.rows("wifi:up").addAll(Arrays.asList(new PinWifi("u1", t, "apX", -40, "corp"), new PinWifi("u1", t, "apY", -60, "corp"),
			new PinWifi("u2", t, "apX", -60, "corp"), new PinWifi("u2", t, "apY", -40, "corp")));
		// d1 hears only apZ, which the live scan lacks, so its spot at (10, 0) matters only as the
		// place the estimate falls on.
		small.rows("wifi:down").add(new PinWifi("d1", t, "apZ", -40, "corp"));
		final ILocAlgo algo = new CEwknnFloorOptimisedLocAlgo(2, 12);
		algo.setData(small);

		// Against u1's (-40, -60), the live (-50, -51) differs by 10 and 9, a distance of about
		// 13.5. Against u2's (-60, -40) it differs by 10 and 11, about 14.9. So u1 is nearer, and
		// the snap lands on (0, 0), not on d1.
		final Location loc = algo.findLoc(Arrays.asList(new WifiData(t, "apX", -50, "corp"), new WifiData(t, "apY", -51, "corp")),
			new ArrayList<BleData>(), null, null, null, null);
		assertNear(loc, "up", 0, 0, 0);
	}

	@Test
	public void equalDistancesKeepBothScans()
	{
		// p-0 and p-1 recorded the same level, so their scans lie equally far from the live one.
		for (ILocAlgo algo : new ILocAlgo[] { new CKnnLocAlgo(2), new CKnnFloorLocAlgo(2) }) {
			// The live -51 is 1 dB from both -50 scans and 9 dB from -60; with k = 2 both tied
			// scans are kept and averaged, giving x = 5.
			algo.setData(CVenue.line(-50, -50, -60));
			assertNear(algo.findLoc(CVenue.wifi(-51), new ArrayList<BleData>(), null, null, null, null), "p", 5, 0, 0.01);
		}
	}

	@Test
	public void oneNeighbourTakesTheNearestScan()
	{
		// With k = 1 only the single nearest scan counts, and a radius of 100 keeps the optimised
		// variant from cutting any pin.
		for (ILocAlgo algo : new ILocAlgo[] { new CEwknnFloorLocAlgo(1), new CEwknnFloorOptimisedLocAlgo(1, 100) }) {
			algo.setData(venue);
			assertNear(locate(algo, 1, 0, floor(0), 0), "p1", 0, 0, 0.01);
		}
	}

	@Test
	public void exactRecordedScanGivesItsPin()
	{
		// Levels equal to p1-4's scan recorded at time 1000: distance 0.
		for (ILocAlgo algo : new ILocAlgo[] { new CWknnFloorLocAlgo(3), new CEwknnFloorLocAlgo(3) }) {
			algo.setData(venue);
			assertNear(algo.findLoc(venue.wifiScan(1, 10, 10, 0, 1000), new ArrayList<BleData>(), floor(0), null, null, null), "p1", 10, 10, 0.01);
		}
		final ILocAlgo algo = new CEwknnFloorOptimisedLocAlgo(3, 100);
		algo.setData(CVenue.line(-50, -60));
		assertNear(algo.findLoc(CVenue.wifi(-50), new ArrayList<BleData>(), null, null, null, null), "p", 0, 0, 0);
	}

	@Test
	public void floorSensorLimitsSearchToCalibratedFloor()
	{
		for (ILocAlgo algo : new ILocAlgo[] { new CKnnFloorLocAlgo(3), new CWknnFloorLocAlgo(3), new CEwknnFloorLocAlgo(3), new CEwknnFloorOptimisedLocAlgo(3, 100) })
			venue.assertFloorRules(algo, this::locate);
	}

	@Test
	public void locatorTakesReadingsFromFixedServices()
	{
		final ILocAlgo algo = new CKnnFloorLocAlgo(3);
		algo.setData(venue);

		// Every reading arrives through a service's get(): a compass at 90, an empty step list and
		// a default GpsData; the expected (20, 10) is where the scan was built.
		final Location loc = algo.findLoc(new CStaticWifiListServiceDao(venue.wifiScan(1, 20, 10, 1, 0), 1000).get(), new CEmptyBleListServiceDao(1000).get(),
			new CStaticFloorServiceDao(floor(0)).get(), new CStaticCompassServiceDao(new CompassData(new Date(0), 90), 1000).get(),
			new CStaticStepListServiceDao(new ArrayList<StepData>()).get(), new CStaticGpsServiceDao(new GpsData()).get());
		assertNear(loc, "p1", 20, 10, 0.01);
	}
}
