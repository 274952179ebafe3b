/*
 * Runs each batch step (aggregation, WiFi and BLE binding, SSID filtering and the imbalance check)
 * against a CVenue. Each test then checks two things: the rows the step leaves in the venue's
 * tables, and the progress messages its observer received. Every test goes through run, which
 * attaches a list as observer before setDao and execute, so the expected message lists show the
 * per-profile order of "Working on" and "done" lines. Venues come from CVenue's builders, or from
 * onePin with rows added by hand, and are read back through rows or the IData getters.
 */
package my.bririlia.miilp.core.algo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import my.bririlia.miilp.core.CVenue;
import my.bririlia.miilp.core.model.BlePin;
import my.bririlia.miilp.core.model.Pin;
import my.bririlia.miilp.core.model.PinBle;
import my.bririlia.miilp.core.model.PinBleAgg;
import my.bririlia.miilp.core.model.PinCompass;
import my.bririlia.miilp.core.model.PinWifi;
import my.bririlia.miilp.core.model.PinWifiAgg;
import my.bririlia.miilp.core.model.Profile;
import my.bririlia.miilp.core.model.WifiPin;

/**
 * The batch data steps, run on CVenue through IDataProc.IDao as a host runs them.
 */
public class CDataProcTest
{
	/** Runs proc on venue and gives the messages its observer received. */
	private static List<String> run(IDataProc proc, CVenue venue) throws Exception
	{
		final List<String> messages = new ArrayList<String>();
		// The observer is attached before execute, so every message of the run is captured, the
		// first "Working on" included.
		proc.addObserver(messages::add);
		// The step gets the venue as its IDataProc.IDao here; execute comes after and works on it.
		proc.setDao(venue);
		proc.execute();
		return messages;
	}

	/** A venue of one profile p with one pin a. */
	private static CVenue onePin()
	{
		final CVenue venue = new CVenue();
		venue.rows("profile").add(new Profile("p", "Hall", 0, 1, null, 0, 0, 0));
		venue.rows("pin:p").add(new Pin("a", "p", "A", 0, 0, true, false));
		return venue;
	}

	@Test
	public void aggregationGivesMeanAndPopulationDeviation() throws Exception
	{
		final CVenue venue = CVenue.twoFloors();
		// Each pin of twoFloors holds three scans, at 0, 1000 and 2000 ms, with levels 4 below, at
		// and 4 above the modelled level, so every mean equals the middle scan.
		final List<String> messages = run(new CAggDataProc(), venue);

		// At p1-0 ap10 was recorded at -34, -30 and -26 and b10 at -49, -45 and -41.
		final PinWifiAgg wifi = venue.getPinWifiAgg("p1", "p1-0").stream().filter(w -> w.getBssid().equals("ap10")).findFirst().get();
		assertEquals(-30, wifi.getMean(), 1e-9);
		// Population deviation of -34, -30 and -26: squares 16, 0 and 16 summed and divided by 3
		// readings give 32/3, not the sample form's 32/2.
		assertEquals(Math.sqrt(32.0 / 3), wifi.getStdDev(), 1e-9);
		final PinBleAgg ble = venue.getPinBleAgg("p1", "p1-0").stream().filter(b -> b.getAddress().equals("b10")).findFirst().get();
		assertEquals(-45, ble.getMean(), 1e-9);
		assertEquals(Math.sqrt(32.0 / 3), ble.getStdDev(), 1e-9);
		// p2-8 heard all 8 access points (ap10 to ap13 and ap20 to ap23) in each scan, and gets
		// one aggregate per BSSID, not one per reading.
		assertEquals(8, venue.getPinWifiAgg("p2", "p2-8").size());
		// One start and one end message per profile, in the order getProfile lists the profiles.
		assertEquals(Arrays.asList("Working on Floor 1", "Floor 1 done", "Working on Floor 2", "Floor 2 done"), messages);
	}

	@Test
	public void aggregationFloorsDeviationAt3AndReplacesOldAggregates() throws Exception
	{
		final CVenue venue = onePin();
		final Date t0 = new Date(0), t1 = new Date(1000);
		// apX twice at pin a (mean -62, population deviation 2) and apY once (deviation 0), so
		// both deviations fall below the floor of 3.
		venue.rows("wifi:p").addAll(Arrays.asList(new PinWifi("a", t0, "apX", -60, "corp"), new PinWifi("a", t1, "apX", -64, "corp"), new PinWifi("a", t0, "apY", -70, "corp")));
		venue.rows("ble:p").add(new PinBle("a", t0, "bX", -55, "beacon"));
		// A stale aggregate under a BSSID with no readings; it must not survive the run.
		venue.rows("wifiagg:p").add(new PinWifiAgg("a", "old", -1, 1));

		run(new CAggDataProc(), venue);
		// The second run must replace the first run's rows rather than add to them, leaving still
		// two WiFi rows and one BLE row.
		run(new CAggDataProc(), venue);

		// Two rows, the old one gone: apX -60 and -64 (deviation 2, raised to 3), apY once.
		assertEquals(2, venue.rows("wifiagg:p").size());
		assertEquals(Arrays.asList(-62.0, 3.0, -70.0, 3.0), Arrays.asList(agg(venue, "apX").getMean(), agg(venue, "apX").getStdDev(), agg(venue, "apY").getMean(), agg(venue, "apY").getStdDev()));
		final PinBleAgg bX = venue.<PinBleAgg>rows("bleagg:p").get(0);
		// bX's single reading of -55 likewise gets the raised deviation 3.
		assertEquals(Arrays.asList(1, -55.0, 3.0), Arrays.asList(venue.rows("bleagg:p").size(), bX.getMean(), bX.getStdDev()));
	}

	private static PinWifiAgg agg(CVenue venue, String bssid)
	{
		// Picks pin a's aggregate for bssid; get() fails the test if the step wrote none.
		return venue.getPinWifiAgg("p", "a").stream().filter(w -> w.getBssid().equals(bssid)).findFirst().get();
	}

	@Test
	public void wifiLocationBindsEachBssidToItsStrongestPin() throws Exception
	{
		final CVenue venue = CVenue.twoFloors();
		run(new CAggDataProc(), venue);
		// Binding reads the aggregates, so CAggDataProc runs first; its own messages are not in
		// the list because run collects only the second step's.
		final List<String> messages = run(new CWifiLocDataProc(-100), venue);

		// One WifiPin per BSSID: twoFloors has 8 access points, 4 on each floor.
		assertEquals(8, venue.rows("wifipin").size());
		// ap10 sits at (0, 0) on floor 1, exactly at p1-0, where its modelled level of -30 is
		// highest.
		assertEquals(Arrays.asList("p1", "p1-0"), Arrays.asList(venue.getWifiPin("ap10").getProfileId(), venue.getWifiPin("ap10").getPinId()));
		// ap23 sits at floor 2's far corner (25, 25), which is p2-8; pins on floor 1 hear it 20
		// weaker.
		assertEquals(Arrays.asList("p2", "p2-8"), Arrays.asList(venue.getWifiPin("ap23").getProfileId(), venue.getWifiPin("ap23").getPinId()));
		// Binding adds "Saving data" and "Done" after the per-profile messages.
		assertEquals(Arrays.asList("Working on Floor 1", "Floor 1 done", "Working on Floor 2", "Floor 2 done", "Saving data", "Done"), messages);
	}

	@Test
	public void bleLocationBindsEachAddressToItsStrongestPin() throws Exception
	{
		final CVenue venue = CVenue.twoFloors();
		run(new CAggDataProc(), venue);
		final List<String> messages = run(new CBleLocDataProc(-100), venue);

		// 18 beacons, one at every pin of both floors.
		assertEquals(18, venue.rows("blepin").size());
		// b14 stands on p1-4 and b27 on p2-7, so each binds to the pin it stands on.
		assertEquals(Arrays.asList("p1", "p1-4"), Arrays.asList(venue.getBlePin("b14").getProfileId(), venue.getBlePin("b14").getPinId()));
		assertEquals(Arrays.asList("p2", "p2-7"), Arrays.asList(venue.getBlePin("b27").getProfileId(), venue.getBlePin("b27").getPinId()));
		assertEquals(Arrays.asList("Working on Floor 1", "Floor 1 done", "Working on Floor 2", "Floor 2 done", "Saving data", "Done"), messages);
	}

	@Test
	public void bindingSkipsMeansBelowMinimumAndBreaksTiesByLowerDeviation() throws Exception
	{
		final CVenue venue = onePin();
		venue.rows("pin:p").add(new Pin("b", "p", "B", 10, 0, true, false));
		venue.rows("profile").add(new Profile("q", "Annex", 1, 1, null, 0, 0, 0));
		venue.rows("pin:q").add(new Pin("c", "q", "C", 0, 0, true, false));
		// x is heard at -50 on a (deviation 5) and on b (4), plus weak at -80, below the -70
		// minimum used below.
		venue.rows("wifiagg:p").addAll(Arrays.asList(new PinWifiAgg("a", "x", -50, 5), new PinWifiAgg("b", "x", -50, 4), new PinWifiAgg("a", "weak", -80, 3)));
		// q's pin c also hears x at -50, with deviation 4.5, so the tie spans profiles and b's 4
		// must still win.
		venue.rows("wifiagg:q").add(new PinWifiAgg("c", "x", -50, 4.5));
		venue.rows("bleagg:p").addAll(Arrays.asList(new PinBleAgg("a", "x", -50, 5), new PinBleAgg("b", "x", -50, 4), new PinBleAgg("a", "weak", -80, 3)));
		venue.rows("bleagg:q").add(new PinBleAgg("c", "x", -50, 4.5));
		// A stale binding that the run must clear.
		venue.rows("wifipin").add(new WifiPin("old", "p", "a"));
		venue.rows("blepin").add(new BlePin("old", "p", "a"));

		// Minimum -70: an aggregate with a mean below it, here weak at -80, is not bound.
		run(new CWifiLocDataProc(-70), venue);
		run(new CBleLocDataProc(-70), venue);

		// Only x is bound, to b (mean -50 with the lowest deviation); "weak" and the old row are gone.
		assertEquals(1, venue.rows("wifipin").size());
		assertEquals(Arrays.asList("p", "b"), Arrays.asList(venue.getWifiPin("x").getProfileId(), venue.getWifiPin("x").getPinId()));
		assertEquals(1, venue.rows("blepin").size());
		assertEquals(Arrays.asList("p", "b"), Arrays.asList(venue.getBlePin("x").getProfileId(), venue.getBlePin("x").getPinId()));
	}

	@Test
	public void wifiFilterKeepsIncludedSsidsElseDropsExcludedOnes() throws Exception
	{
		final CVenue venue = CVenue.twoFloors();
		// Include and exclude both name corp, and corp is kept, so a non-empty include list
		// decides alone.
		final List<String> messages = run(new CWifiFilterDataProc(Arrays.asList("corp"), Arrays.asList("corp")), venue);
		assertEquals(Arrays.asList("Working on Floor 1", "Floor 1 done", "Working on Floor 2", "Floor 2 done"), messages);
		for (String profileId : new String[] { "p1", "p2" }) {
			// Two corp access points per floor on both floors, so 4 of the 8 readings of each scan
			// survive: 9 pins x 3 scans x 4.
			assertEquals(9 * 3 * 4, venue.rows("wifi:" + profileId).size());
			assertTrue(venue.<PinWifi>rows("wifi:" + profileId).stream().allMatch(w -> w.getSsid().equals("corp")));
		}

		final CVenue other = CVenue.twoFloors();
		run(new CWifiFilterDataProc(new ArrayList<String>(), Arrays.asList("guest")), other);
		// With no include list, only guest goes, one access point per floor and so 2 of 8
		// readings: 9 x 3 x 6 = 162.
		assertEquals(9 * 3 * 6, other.rows("wifi:p2").size());
		assertTrue(other.<PinWifi>rows("wifi:p2").stream().noneMatch(w -> w.getSsid().equals("guest")));
	}

	@Test
	public void imbalanceCheckReportsPinsWithOtherSampleCounts() throws Exception
	{
		final CVenue venue = CVenue.twoFloors();
		venue.<PinWifi>rows("wifi:p1").removeIf(w -> w.getPinId().equals("p1-3") && w.getTimestamp().getTime() == 2000);
		// With p1-3's 2000 ms scan dropped from WiFi and BLE, p1-3 is left with 2 sample times
		// where every other pin has 3.
		venue.<PinBle>rows("ble:p1").removeIf(b -> b.getPinId().equals("p1-3") && b.getTimestamp().getTime() == 2000);
		// Row total taken before the check, to show afterwards that the check only reports and
		// deletes nothing.
		final int rows = venue.rows("wifi:p1").size() + venue.rows("ble:p1").size();

		assertEquals(Arrays.asList("Working on Floor 1", "Pin p1-3[p1-3] has different sample count: 2", "Floor 1 done", "Working on Floor 2", "Floor 2 done"),
			run(new CCheckImbalanceDataProc(), venue));
		assertEquals(rows, venue.rows("wifi:p1").size() + venue.rows("ble:p1").size());
	}

	@Test
	public void imbalanceCheckCountsCompassAndReportsProfilePinCounts() throws Exception
	{
		final CVenue venue = CVenue.twoFloors();
		// A compass reading at a fourth time, 3000 ms, gives p1-5 a count of 4 against 3
		// elsewhere.
		venue.rows("compass:p1").add(new PinCompass("p1-5", new Date(3000), 90));
		// Drops p2-8 from p2's pin table, leaving 8 pins against p1's 9; its WiFi and BLE rows
		// stay.
		venue.rows("pin:p2").remove(8);
		// p3 has no pins at all, which the check reports with a message of its own.
		venue.rows("profile").add(new Profile("p3", "Floor 3", 3, 1, null, 0, 0, 0));

		// Profile-level messages come right after that profile's "Working on" line.
		assertEquals(Arrays.asList("Working on Floor 1", "Pin p1-5[p1-5] has different sample count: 4", "Floor 1 done",
			"Working on Floor 2", "Floor 2 has different pin count: 8", "Floor 2 done", "Working on Floor 3", "Floor 3 has zero pin count.", "Floor 3 done"),
			run(new CCheckImbalanceDataProc(), venue));
	}
}
