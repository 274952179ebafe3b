package my.bririlia.miilp.plugin.faiz.core;

import static my.bririlia.miilp.core.CVenue.assertNear;
import static my.bririlia.miilp.core.CVenue.floor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import my.bririlia.miilp.core.CVenue;
import my.bririlia.miilp.core.algo.ILocAlgo;
import my.bririlia.miilp.core.algo.Location;
import my.bririlia.miilp.core.model.FloorData;

/**
 * Jobs 21 to 23: the BLE algorithms over raw recorded scans, on CVenue.twoFloors().
 */
public class CBleKnnLocAlgoTest
{
	private CVenue venue;

	@Before
	public void setUp()
	{
		venue = CVenue.twoFloors();
	}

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

		final Location loc = CBleBayesianLocAlgoTest.locate(venue, algo, 2, 15, 22, floor(0), 0);
		assertNear(loc, "p2", 15, 25, 0);
		assertEquals("Pin p2-7", loc.description);
	}

	@Test
	public void wknnBleFloorPlacesScanNearItsPin()
	{
		final ILocAlgo algo = new CWknnBleFloorLocAlgo(3);
		algo.setData(venue);

		assertNear(locate(algo, 2, 4, floor(0)), "p2", 15, 15, 3);
	}

	@Test
	public void floorSensorLimitsSearchToCalibratedFloor()
	{
		for (ILocAlgo algo : new ILocAlgo[] { new CKnnBleFloorLocAlgo(3), new CKnnBleFloorLocAlgoNP(3), new CWknnBleFloorLocAlgo(3) }) {
			algo.setData(venue);
			final String name = algo.getClass().getSimpleName();

			// The first fix learns relFloor 0 = floor 1; a scan made on floor 2 is then sought on floor 1.
			assertEquals(name, "p1", locate(algo, 1, 4, floor(0)).profileId);
			assertEquals(name, "p1", locate(algo, 2, 4, floor(0)).profileId);
			assertEquals(name, "p2", locate(algo, 2, 4, floor(1)).profileId);
			// No profile on floor 6.
			assertNull(name, locate(algo, 2, 4, floor(5)));
			// Re-anchored: relFloor 5 (the last reading) is floor 2, so relFloor 4 is floor 1.
			algo.switchProfile(venue.getProfile("p2"));
			assertEquals(name, "p1", locate(algo, 2, 4, floor(4)).profileId);
			// Cleared: the next fix votes again and learns relFloor 5 = floor 2.
			algo.switchProfile(null);
			assertEquals(name, "p2", locate(algo, 2, 4, floor(5)).profileId);
			assertEquals(name, "p1", locate(algo, 2, 4, floor(4)).profileId);
		}
	}
}
