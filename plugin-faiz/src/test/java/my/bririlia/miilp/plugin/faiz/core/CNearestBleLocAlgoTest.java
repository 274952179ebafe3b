/*
 * Tests the nearest-beacon locator, which works from the BlePin bindings, on the aggregated
 * fixture where every pin holds a beacon. One case checks that a scan at p1-0 gives the average of
 * the four strongest beacons' pins. Hand-made address lists check that a scan without four bound
 * beacons gives null.
 */
package my.bririlia.miilp.plugin.faiz.core;

import static my.bririlia.miilp.core.CVenue.assertNear;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import my.bririlia.miilp.core.CVenue;
import my.bririlia.miilp.core.algo.ILocAlgo;
import my.bririlia.miilp.core.model.BleData;
import my.bririlia.miilp.core.model.WifiData;

/**
 * CNearestBleLocAlgo over the BlePin bindings (CBleLocDataProc), on CVenue.twoFloors(),
 * where every pin holds a beacon.
 */
public class CNearestBleLocAlgoTest
{
	/**
	 * JUnit 4 creates a new test instance for each test method, so each test sets data on a fresh
	 * algorithm.
	 */
	private final ILocAlgo algo = new CNearestBleLocAlgo();
	private CVenue venue;

	@Before
	public void setUp() throws Exception
	{
		venue = CVenue.twoFloors().aggregated();
		algo.setData(venue);
	}

	private static List<BleData> scan(String... addresses)
	{
		final List<BleData> scan = new ArrayList<BleData>();
		for (String address : addresses)
			scan.add(new BleData(new Date(0), address, -50 - scan.size(), "beacon"));
		return scan;
	}

	@Test
	public void nearestBleAveragesPinsOfFourStrongestBeacons()
	{
		// At pin p1-0 the four strongest beacons stand at (0, 0), (10, 0), (0, 10) and (10, 10).
		assertNear(algo.findLoc(new ArrayList<WifiData>(), venue.bleScan(1, 0, 0, 1, 0), null, null, null, null), "p1", 5, 5, 0.01);
	}

	@Test
	public void nearestBleGivesNullWithoutFourBoundBeacons()
	{
		// Only three addresses here; in the next call the four strongest are x1 to x4, and b10
		// comes fifth.
		assertNull(algo.findLoc(new ArrayList<WifiData>(), scan("b10", "b11", "b13"), null, null, null, null));
		assertNull(algo.findLoc(new ArrayList<WifiData>(), scan("x1", "x2", "x3", "x4", "b10"), null, null, null, null));
	}
}
