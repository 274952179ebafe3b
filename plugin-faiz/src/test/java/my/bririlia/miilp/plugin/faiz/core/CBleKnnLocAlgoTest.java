/*
 * Tests the plain, pin-snapping and weighted KNN BLE locators over raw recorded scans of the
 * two-floor fixture. Every live scan is built with the static locate of CBleBayesianLocAlgoTest.
 * None of these tests depends on an earlier call, so all scans use time 0.
 */
package my.bririlia.miilp.plugin.faiz.core;

import static my.bririlia.miilp.core.CVenue.assertNear;
import static my.bririlia.miilp.core.CVenue.floor;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;

import my.bririlia.miilp.core.CVenue;
import my.bririlia.miilp.core.algo.ILocAlgo;
import my.bririlia.miilp.core.algo.Location;
import my.bririlia.miilp.core.model.FloorData;
import my.bririlia.miilp.core.model.WifiData;

/**
 * The BLE algorithms over raw recorded scans, on CVenue.twoFloors().
 */
public class CBleKnnLocAlgoTest
{
	private CVenue venue;

	@Before
	public void setUp()
	{
		venue = CVenue.twoFloors();
	}

	/**
	 * Turns a floor and pin index into that pin's coordinates and scans there at time 0.
	 */
	private Location locate(ILocAlgo algo, int floor, int pin, FloorData floorData)
	{
		return CBleBayesianLocAlgoTest.locate(venue, algo, floor, CVenue.x(floor, pin), CVenue.y(floor, pin), floorData, 0);
	}

	@Test
	public void knnBleFloorPlacesScanOnItsPin()
	{
		final ILocAlgo algo = new CKnnBleFloorLocAlgo(3);
		algo.setData(venue);

		assertNear(locate(algo, 1, 4, floor(0)), "p1", 10, 10, 0.01);
	}

	@Test
	public void knnBleFloorNpSnapsToNearestPinWithItsName()
	{
		final ILocAlgo algo = new CKnnBleFloorLocAlgoNP(3);
		algo.setData(venue);

		// (15, 22) is 3 from p2-7 at (15, 25) and 7 from p2-4 at (15, 15), so the snap picks p2-7
		// and takes its name.
		final Location loc = CBleBayesianLocAlgoTest.locate(venue, algo, 2, 15, 22, floor(0), 0);
		assertNear(loc, "p2", 15, 25, 0);
		assertEquals("Pin p2-7", loc.description);
	}

	@Test
	public void wknnBleFloorPlacesScanNearItsPin()
	{
		final ILocAlgo algo = new CWknnBleFloorLocAlgo(3);
		algo.setData(venue);

		// The weighted result only has to land within 3 of the pin, looser than the 0.01 used for
		// plain KNN.
		assertNear(locate(algo, 2, 4, floor(0)), "p2", 15, 15, 3);
	}

	@Test
	public void equalDistancesKeepBothScans()
	{
		// p-0 and p-1 recorded the same level, so their scans lie equally far from the live one.
		final ILocAlgo algo = new CKnnBleFloorLocAlgo(2);
		algo.setData(CVenue.line(-50, -50, -60));

		// -51 is 1 dB from both -50 scans and 9 dB from -60, so k = 2 averages the tied pair to x
		// = 5.
		assertNear(algo.findLoc(new ArrayList<WifiData>(), CVenue.ble(-51), null, null, null, null), "p", 5, 0, 0.01);
	}

	@Test
	public void wknnBleExactRecordedScanGivesItsPin()
	{
		// Levels equal to p1-4's scan recorded at time 1000: distance 0.
		final ILocAlgo algo = new CWknnBleFloorLocAlgo(3);
		algo.setData(venue);

		assertNear(algo.findLoc(new ArrayList<WifiData>(), venue.bleScan(1, 10, 10, 0, 1000), floor(0), null, null, null), "p1", 10, 10, 0.01);
	}

	@Test
	public void floorSensorLimitsSearchToCalibratedFloor()
	{
		for (ILocAlgo algo : new ILocAlgo[] { new CKnnBleFloorLocAlgo(3), new CKnnBleFloorLocAlgoNP(3), new CWknnBleFloorLocAlgo(3) })
			venue.assertFloorRules(algo, (a, floor, pin, floorData, time) -> locate(a, floor, pin, floorData));
	}
}
