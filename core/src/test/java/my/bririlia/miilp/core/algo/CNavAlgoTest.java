/*
 * Checks CDijkstraNavAlgo, CAStarNavAlgo and COneStepNavAlgo on a fresh twoFloors venue; each
 * search snaps start and end to their nearest pins. Results are read as "profile description"
 * strings. Tests change the venue's link table before calling path, which hands the venue to the
 * algorithm on each call.
 */
package my.bririlia.miilp.core.algo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import my.bririlia.miilp.core.CVenue;

/**
 * The path finders on CVenue.twoFloors(), whose links are 10 between neighbouring
 * pins and 5 between p1-8 and p2-8.
 */
public class CNavAlgoTest
{
	private CVenue venue;

	@Before
	public void setUp()
	{
		venue = CVenue.twoFloors();
	}

	private List<String> path(INavAlgo nav, Location start, Location end)
	{
		nav.setData(venue);
		final List<String> names = new ArrayList<String>();
		for (Location step : nav.findPath(start, end))
			names.add(step.profileId + " " + step.description);
		return names;
	}

	@Test
	public void dijkstraTakesCheapestLinksFromNearestPinToNearestPin()
	{
		// A weight-1 shortcut from p1-0 to p1-5 makes the route p1-0, p1-5, p1-2 cost 11, against
		// 20 via p1-1.
		venue.link("p1", "p1-0", "p1", "p1-5", 1, true);

		assertEquals(Arrays.asList("p1 Pin p1-0", "p1 Pin p1-5", "p1 Pin p1-2"),
			path(new CDijkstraNavAlgo(), new Location("p1", 1, 1, null), new Location("p1", 19, 1, null)));
	}

	@Test
	public void aStarFindsCheapestPathFromNearestPinToNearestPin()
	{
		// Without the shortcut, the cheapest route from p1-0 (nearest (1, 1)) to p1-2 (nearest
		// (19, 1)) is the 20 along y = 0.
		assertEquals(Arrays.asList("p1 Pin p1-0", "p1 Pin p1-1", "p1 Pin p1-2"),
			path(new CAStarNavAlgo(), new Location("p1", 1, 1, null), new Location("p1", 19, 1, null)));
	}

	@Test
	public void oneStepGivesNearestPinsIgnoringLinks()
	{
		// With no links at all, the result is still the two nearest pins, (24, 24) snapping to
		// p2-8 at (25, 25).
		venue.rows("link").clear();

		assertEquals(Arrays.asList("p1 Pin p1-0", "p2 Pin p2-8"),
			path(new COneStepNavAlgo(), new Location("p1", 1, 1, null), new Location("p2", 24, 24, null)));
	}

	@Test
	public void pathsCrossProfilesOneWayOnlyWhereLinksAllowIt()
	{
		for (INavAlgo nav : new INavAlgo[] { new CDijkstraNavAlgo(), new CAStarNavAlgo() }) {
			// Resets the venue for each algorithm, since the loop body below replaces the stairs
			// link.
			setUp();
			final Location p1Corner = new Location("p1", 0, 0, null), p2Corner = new Location("p2", 5, 5, null);

			final List<String> across = path(nav, p1Corner, p2Corner);
			// p1-0 to p1-8 is 4 links, the stairs are 1 and p2-8 to p2-0 is 4 more: 10 pins at a
			// cost of 85.
			assertEquals(nav.getName(), 10, across.size());
			assertEquals(nav.getName(), Arrays.asList("p1 Pin p1-8", "p2 Pin p2-8"), across.subList(4, 6));
			assertEquals(nav.getName(), "p2 Pin p2-0", across.get(9));

			// The stairs now run from p2 to p1 only.
			venue.rows("link").remove(venue.rows("link").size() - 1);
			venue.link("p2", "p2-8", "p1", "p1-8", 5, false);
			assertTrue(nav.getName(), path(nav, p1Corner, p2Corner).isEmpty());
			assertEquals(nav.getName(), 10, path(nav, p2Corner, p1Corner).size());
		}
	}

	@Test
	public void pathRulesForSamePinAndUnknownProfile()
	{
		for (INavAlgo nav : new INavAlgo[] { new CDijkstraNavAlgo(), new CAStarNavAlgo() }) {
			// (9, 9) and (11, 12) both snap to p1-4 at (10, 10), giving a one-pin path.
			assertEquals(nav.getName(), Arrays.asList("p1 Pin p1-4"), path(nav, new Location("p1", 9, 9, null), new Location("p1", 11, 12, null)));
			// An unknown profile at either end gives an empty path.
			assertTrue(nav.getName(), path(nav, new Location("p9", 0, 0, null), new Location("p1", 0, 0, null)).isEmpty());
			assertTrue(nav.getName(), path(nav, new Location("p1", 0, 0, null), new Location("p9", 0, 0, null)).isEmpty());
		}
	}
}
