/*
 * Checks that CRoundRobinLocAlgo walks every pin of every profile in table order and starts over
 * after the last, whatever scans it is given. switchProfile moves it to a profile's first pin, and
 * a venue without pins yields null.
 */
package my.bririlia.miilp.core.algo;

import static my.bririlia.miilp.core.CVenue.assertNear;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import my.bririlia.miilp.core.CVenue;
import my.bririlia.miilp.core.model.Profile;

/**
 * CRoundRobinLocAlgo on CVenue.twoFloors().
 */
public class CRoundRobinLocAlgoTest
{
	private static Location next(ILocAlgo algo)
	{
		// All six inputs are null; the round robin needs none of them.
		return algo.findLoc(null, null, null, null, null, null);
	}

	@Test
	public void roundRobinReturnsEachPinInTurn()
	{
		final ILocAlgo algo = new CRoundRobinLocAlgo();
		algo.setData(CVenue.twoFloors());

		// Two rounds show it wraps from p2-8 back to p1-0.
		for (int round = 0; round < 2; round++)
			for (int floor = 1; floor <= 2; floor++)
				for (int pin = 0; pin < 9; pin++) {
					final Location loc = next(algo);
					// Tolerance 0: the fix is the pin's own coordinates.
					assertNear(loc, "p" + floor, CVenue.x(floor, pin), CVenue.y(floor, pin), 0);
					assertEquals("Pin p" + floor + "-" + pin, loc.description);
				}
	}

	@Test
	public void roundRobinSwitchProfileStartsAtItsFirstPin()
	{
		final CVenue venue = CVenue.twoFloors();
		final ILocAlgo algo = new CRoundRobinLocAlgo();
		algo.setData(venue);

		next(algo);
		next(algo);
		algo.switchProfile(venue.getProfile("p2"));
		assertEquals("Pin p2-0", next(algo).description);
		assertEquals("Pin p2-1", next(algo).description);
		algo.switchProfile(null);
		assertEquals("Pin p1-0", next(algo).description);
	}

	@Test
	public void roundRobinWithoutPinsGivesNull()
	{
		final CVenue venue = new CVenue();
		final ILocAlgo algo = new CRoundRobinLocAlgo();
		algo.setData(venue);
		assertNull(next(algo));

		venue.rows("profile").add(new Profile("p", "Empty", 1, 1, null, 0, 0, 0));
		// setData again after adding a profile that has no pins.
		algo.setData(venue);
		assertNull(next(algo));
	}
}
