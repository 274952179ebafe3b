/*
 * Tests the Bayesian, power-limited Bayesian, Bayesian EWKNN and correlation WiFi locators, each
 * given the aggregated two-floor fixture or a small custom venue, with the BLE list always empty.
 * Several tests call findLoc repeatedly on one algorithm instance with rising times. Each of those
 * calls depends on the fix, calibration and time kept from the calls before it, so reordering
 * those lines changes what is being asserted.
 */
package my.bririlia.miilp.plugin.alvin.core;

import static my.bririlia.miilp.core.CVenue.assertNear;
import static my.bririlia.miilp.core.CVenue.floor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import my.bririlia.miilp.core.CVenue;
import my.bririlia.miilp.core.algo.ILocAlgo;
import my.bririlia.miilp.core.algo.Location;
import my.bririlia.miilp.core.dao.CEmptyWifiListServiceDao;
import my.bririlia.miilp.core.model.BleData;
import my.bririlia.miilp.core.model.FloorData;
import my.bririlia.miilp.core.model.Pin;
import my.bririlia.miilp.core.model.PinWifiAgg;
import my.bririlia.miilp.core.model.Profile;
import my.bririlia.miilp.core.model.WifiData;

/**
 * The WiFi algorithms over aggregates (CAggDataProc), on CVenue.twoFloors().
 */
public class CWifiBayesianLocAlgoTest
{
	private CVenue venue;

	@Before
	public void setUp() throws Exception
	{
		// Rebuilt before each test, so rows or state from one test never reach another.
		venue = CVenue.twoFloors().aggregated();
	}

	/** The live WiFi scan near pin of floor's profile (1 above the recorded level), at time ms. */
	private Location locate(ILocAlgo algo, int floor, int pin, FloorData floorData, long time)
	{
		// BLE is empty and compass, steps and GPS are null, so only the WiFi scan and the floor
		// reading can decide the fix.
		return algo.findLoc(venue.wifiScan(floor, CVenue.x(floor, pin), CVenue.y(floor, pin), 1, time), new ArrayList<BleData>(), floorData, null, null, null);
	}

	@Test
	public void bayesianPlacesScanOnMostLikelyPinOfVotedProfile()
	{
		final ILocAlgo algo = new CBayesianFloorLocAlgo();
		algo.setData(venue);

		final Location loc = locate(algo, 1, 4, null, 0);
		assertNear(loc, "p1", 10, 10, 0);
		assertEquals("Pin p1-4", loc.description);
	}

	@Test
	public void powerLimitPlacesScanOnMostLikelyPinOfVotedProfile()
	{
		final ILocAlgo algo = new CBayesianFloorLocPowerLimitAlgo();
		algo.setData(venue);

		assertNear(locate(algo, 1, 0, floor(0), 0), "p1", 0, 0, 0);
	}

	@Test
	public void powerLimitIgnoresReadingsBelowMinus70()
	{
		// apY's -75 fits pin b exactly, but only apX, which fits pin a better, is heard above -70.
		final CVenue small = new CVenue();
		small.rows("profile").add(new Profile("p", "Hall", 0, 1, null, 0, 0, 0));
		small.rows("pin:p").addAll(Arrays.asList(new Pin("a", "p", "A", 0, 0, true, false), new Pin("b", "p", "B", 10, 0, true, false)));
		small.rows("wifiagg:p").addAll(Arrays.asList(new PinWifiAgg("a", "apX", -50, 3), new PinWifiAgg("a", "apY", -80, 3),
			new PinWifiAgg("b", "apX", -56, 3), new PinWifiAgg("b", "apY", -75, 3)));
		final ILocAlgo algo = new CBayesianFloorLocPowerLimitAlgo();
		algo.setData(small);

		// With apY dropped only apX counts: -52 is 2 dB from pin a's -50 but 4 dB from pin b's
		// -56, so a at (0, 0) wins, although apY's -75 alone would match b exactly.
		final Location loc = algo.findLoc(Arrays.asList(new WifiData(new Date(0), "apX", -52, "corp"), new WifiData(new Date(0), "apY", -75, "corp")),
			new ArrayList<BleData>(), null, null, null, null);
		assertNear(loc, "p", 0, 0, 0);
		// Nothing heard above -70.
		assertNull(algo.findLoc(Arrays.asList(new WifiData(new Date(0), "apX", -71, "corp")), new ArrayList<BleData>(), null, null, null, null));
	}

	@Test
	public void narrowDeviationsKeepTheMostLikelyPin()
	{
		// Densities above 1 at p-0 and p-1.
		for (ILocAlgo algo : new ILocAlgo[] { new CBayesianFloorLocAlgo(), new CBayesianFloorLocPowerLimitAlgo() }) {
			// The loop calls CVenue.line again for each algorithm, so both algorithms get the same
			// fixture.
			algo.setData(CVenue.line(-50, -50, -51).narrow(-50, -50.2, -51));
			assertNear(algo.findLoc(CVenue.wifi(-50), new ArrayList<BleData>(), null, null, null, null), "p", 0, 0, 0);
		}
	}

	@Test
	public void bayesianEwknnSearchesWithinRadiusOfLastPin()
	{
		// The 15 is the radius the comments below measure against: p1-8 at (20, 20) lies sqrt(10²
		// + 20²) ≈ 22.4 from p1-1 at (10, 0).
		final ILocAlgo algo = new CBayesianEwknnFloorLocAlgo(3, 15);
		algo.setData(venue);

		assertNear(locate(algo, 1, 0, floor(0), 0), "p1", 0, 0, 0);
		// After this call the last pin is p1-1 at (10, 0). Because p1-8 is out of reach, the next
		// assertion only requires the fix to stay within 15 of that pin.
		assertNear(locate(algo, 1, 1, floor(0), 1000), "p1", 10, 0, 0);
		// Pin p1-8 lies 22 from the last pin, beyond the radius.
		assertNear(locate(algo, 1, 8, floor(0), 2000), "p1", 10, 0, 15);
		// Levels equal to p1-1's scan recorded at time 1000: distance 0.
		assertNear(algo.findLoc(venue.wifiScan(1, 10, 0, 0, 3000), new ArrayList<BleData>(), floor(0), null, null, null), "p1", 10, 0, 0);
		// No profile on floor 6.
		assertNull(locate(algo, 1, 1, floor(5), 4000));
	}

	@Test
	public void bayesianEwknnRanksAllPinsWhileTheFloorIsUnknown()
	{
		final ILocAlgo algo = new CBayesianEwknnFloorLocAlgo(3, 15);
		algo.setData(venue);

		// With no floor reading all pins are ranked, so the next scan on floor 2 moves the fix
		// straight to p2.
		assertNear(locate(algo, 1, 0, null, 0), "p1", 0, 0, 0);
		assertNear(locate(algo, 2, 8, null, 1000), "p2", 25, 25, 0);
		// Calibrated on floor 1, cleared, then calibrated again from a scan on floor 2.
		assertNear(locate(algo, 1, 0, floor(0), 2000), "p1", 0, 0, 0);
		// Times must keep rising: the 3000 to 60000 ms jump below gives the 57 s the final
		// assertion relies on.
		algo.switchProfile(null);
		assertNear(locate(algo, 2, 8, floor(0), 3000), "p2", 25, 25, 0);
		// p2-0 lies 28 from the last pin, beyond the radius, but 57 s have passed.
		assertNear(locate(algo, 2, 0, floor(0), 60000), "p2", 5, 5, 0);
	}

	@Test
	public void tujuCorrPlacesScanOnBestCorrelatedPin()
	{
		final ILocAlgo algo = new CTujuCorrDrLocAlgo();
		algo.setData(venue);

		// Floor 2's pin 4 is at (15, 15), so the expected point and the name Pin p2-4 describe the
		// same pin.
		final Location loc = locate(algo, 2, 4, null, 0);
		assertNear(loc, "p2", 15, 15, 0);
		assertEquals("Pin p2-4", loc.description);
	}

	@Test
	public void tujuCorrTieInTheProfileVoteGoesToTheBetterPin()
	{
		final ILocAlgo algo = new CTujuCorrDrLocAlgo();
		algo.setData(CVenue.tie());

		assertNear(algo.findLoc(CVenue.wifi(-40, -50, -60), new ArrayList<BleData>(), null, null, null, null), "a", 0, 0, 0);
	}

	@Test
	public void emptyLiveScanGivesNull()
	{
		final ILocAlgo algo = new CBayesianFloorLocAlgo();
		algo.setData(venue);

		// The empty scan comes from the empty WiFi service's get(), and a floor reading is still
		// given, so the scan is the only missing input.
		assertNull(algo.findLoc(new CEmptyWifiListServiceDao(0).get(), new ArrayList<BleData>(), floor(0), null, null, null));
	}
}
