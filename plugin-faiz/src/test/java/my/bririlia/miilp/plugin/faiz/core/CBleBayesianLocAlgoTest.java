/*
 * Tests the Bayesian, speedy Bayesian, Bayesian EWKNN and correlation BLE locators on the
 * aggregated two-floor fixture or small venues, with WiFi always empty. Its static locate builds
 * the live BLE scan at any (x, y), not only at a pin, and CBleKnnLocAlgoTest reuses it. In the
 * EWKNN tests one instance is called repeatedly with rising times, so each assertion depends on
 * the fix and time kept from the call before.
 */
package my.bririlia.miilp.plugin.faiz.core;

import static my.bririlia.miilp.core.CVenue.assertNear;
import static my.bririlia.miilp.core.CVenue.floor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;

import my.bririlia.miilp.core.CVenue;
import my.bririlia.miilp.core.algo.ILocAlgo;
import my.bririlia.miilp.core.algo.Location;
import my.bririlia.miilp.core.model.FloorData;
import my.bririlia.miilp.core.model.WifiData;

/**
 * The BLE algorithms over aggregates (CAggDataProc), on CVenue.twoFloors().
 */
public class CBleBayesianLocAlgoTest
{
	private CVenue venue;

	@Before
	public void setUp() throws Exception
	{
		// Rebuilt before each test, so every test starts from an unchanged venue.
		venue = CVenue.twoFloors().aggregated();
	}

	/** The live BLE scan at (x, y) on floor's profile (1 above the venue's signal), at time ms. */
	static Location locate(CVenue venue, ILocAlgo algo, int floor, float x, float y, FloorData floorData, long time)
	{
		// Package-private and static so CBleKnnLocAlgoTest can call it; the WiFi list is empty, so
		// only the BLE scan and the floor reading can decide the fix.
		return algo.findLoc(new ArrayList<WifiData>(), venue.bleScan(floor, x, y, 1, time), floorData, null, null, null);
	}

	@Test
	public void bayesianBlePlacesScanOnItsPin()
	{
		final ILocAlgo algo = new CBayesianBleLocAlgo();
		algo.setData(venue);

		final Location loc = locate(venue, algo, 2, 15, 15, null, 0);
		assertNear(loc, "p2", 15, 15, 0);
		assertEquals("Pin p2-4", loc.description);
	}

	@Test
	public void speedyPlacesScanOnNearestPin()
	{
		final ILocAlgo algo = new CBayesianBleSpeedyFloorLoc();
		algo.setData(venue);

		// (10, 2) lies 2 from p1-1 at (10, 0), while the nearest other floor 1 pin, p1-4 at (10,
		// 10), is 8 away, so the snap goes to p1-1.
		final Location loc = locate(venue, algo, 1, 10, 2, floor(0), 0);
		assertNear(loc, "p1", 10, 0, 0);
		assertEquals("Pin p1-1", loc.description);
		// No profile on floor 6.
		assertNull(locate(venue, algo, 1, 10, 2, floor(5), 1000));
	}

	@Test
	public void speedyRanksAllPinsWhileTheFloorIsUnknown()
	{
		final ILocAlgo algo = new CBayesianBleSpeedyFloorLoc();
		algo.setData(venue);

		assertNear(locate(venue, algo, 1, 10, 2, null, 0), "p1", 10, 0, 0);
		// (15, 23) lies 2 from p2-7 at (15, 25), and with no floor reading both profiles' pins are
		// ranked.
		assertNear(locate(venue, algo, 2, 15, 23, null, 1000), "p2", 15, 25, 0);
	}

	@Test
	public void bleEwknnSearchesNearLastPinOnSensedFloor()
	{
		final ILocAlgo algo = new CBayesianBleEwknnFloorLocAlgo(3, 15);
		algo.setData(venue);

		// Times climb by 1000 ms a call, and the radius of 15 from the constructor is measured
		// from the last pin.
		assertNear(locate(venue, algo, 1, 0, 0, floor(0), 0), "p1", 0, 0, 0);
		// After this call the last pin is (10, 0); the next scan at (15, 5) is about 7.1 from it,
		// inside the radius.
		assertNear(locate(venue, algo, 1, 10, 0, floor(0), 1000), "p1", 10, 0, 0);
		// relFloor 1 is floor 2: p2's pins around the last pin (10, 0).
		assertNear(locate(venue, algo, 2, 15, 5, floor(1), 2000), "p2", 15, 5, 0);
		// Levels equal to p2-4's scan recorded at time 1000: distance 0.
		assertNear(algo.findLoc(new ArrayList<WifiData>(), venue.bleScan(2, 15, 15, 0, 3000), floor(1), null, null, null), "p2", 15, 15, 0);
		// No profile on floor 6.
		assertNull(locate(venue, algo, 2, 15, 15, floor(5), 4000));
	}

	@Test
	public void bleEwknnRanksAllPinsWhileTheFloorIsUnknown()
	{
		final ILocAlgo algo = new CBayesianBleEwknnFloorLocAlgo(3, 15);
		algo.setData(venue);

		assertNear(locate(venue, algo, 1, 0, 0, null, 0), "p1", 0, 0, 0);
		assertNear(locate(venue, algo, 2, 25, 25, null, 1000), "p2", 25, 25, 0);
		// Calibrated on floor 1, cleared, then calibrated again from a scan on floor 2.
		assertNear(locate(venue, algo, 1, 0, 0, floor(0), 2000), "p1", 0, 0, 0);
		algo.switchProfile(null);
		// The jump from 3000 to 60000 ms below gives the 57 s the last assertion relies on.
		assertNear(locate(venue, algo, 2, 25, 25, floor(0), 3000), "p2", 25, 25, 0);
		// p2-0 lies 28 from the last pin, beyond the radius, but 57 s have passed.
		assertNear(locate(venue, algo, 2, 5, 5, floor(0), 60000), "p2", 5, 5, 0);
	}

	@Test
	public void onePinProfileGivesThatPin() throws Exception
	{
		for (ILocAlgo algo : new ILocAlgo[] { new CBayesianBleLocAlgo(), new CBayesianBleSpeedyFloorLoc() }) {
			// One-pin venue: a live -52 is 2 dB off the recorded -50, yet with no other pin the
			// fix must be p at (0, 0).
			algo.setData(CVenue.line(-50).aggregated());
			assertNear(algo.findLoc(new ArrayList<WifiData>(), CVenue.ble(-52), null, null, null, null), "p", 0, 0, 0);
		}
	}

	@Test
	public void narrowDeviationsKeepTheMostLikelyPin()
	{
		// Densities above 1 at p-0 and p-1.
		for (ILocAlgo algo : new ILocAlgo[] { new CBayesianBleLocAlgo(), new CBayesianBleSpeedyFloorLoc() }) {
			algo.setData(CVenue.line(-50, -50, -51).narrow(-50, -50.2, -51));
			assertNear(algo.findLoc(new ArrayList<WifiData>(), CVenue.ble(-50), null, null, null, null), "p", 0, 0, 0);
		}
	}

	@Test
	public void tieInTheProfileVoteGoesToTheBetterPin()
	{
		for (ILocAlgo algo : new ILocAlgo[] { new CBayesianBleLocAlgo(), new CBayesianBleSpeedyFloorLoc(), new CBleTujuCorrLocAlgo() }) {
			// setData is called on each pass, so all three algorithms run against the same tie
			// fixture and scan.
			algo.setData(CVenue.tie());
			assertNear(algo.findLoc(new ArrayList<WifiData>(), CVenue.ble(-40, -50, -60), null, null, null, null), "a", 0, 0, 0);
		}
	}

	@Test
	public void bleTujuCorrPlacesScanOnBestCorrelatedPin()
	{
		final ILocAlgo algo = new CBleTujuCorrLocAlgo();
		algo.setData(venue);

		final Location loc = locate(venue, algo, 2, 15, 15, null, 0);
		assertNear(loc, "p2", 15, 15, 0);
		assertEquals("Pin p2-4", loc.description);
	}
}
