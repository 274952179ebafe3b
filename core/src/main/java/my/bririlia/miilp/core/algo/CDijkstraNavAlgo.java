/*
 * Finds a shortest path between the pins nearest to two locations, using link weights as edge
 * costs. findPath maps each location to its nearest pin within its profile, then grows a frontier
 * from the origin. dist holds the tentative costs of open pins only, closeSet holds settled pins,
 * and referral records each pin's predecessor for rebuilding the path. setData must be called
 * first, and an empty list means an end had no pin or the goal cannot be reached.
 */
package my.bririlia.miilp.core.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import my.bririlia.miilp.core.model.Link;
import my.bririlia.miilp.core.model.Pin;
import my.bririlia.miilp.core.model.Profile;

/**
 * Implemented the Dijkstra algorithm. The weight in added Link is used for distance calculation, i.e. in straight line pin, it should be euclidean distance.
 *
 */
public class CDijkstraNavAlgo implements INavAlgo {

    private IData data = null;

    @Override
    public String getName() {
        return "Dijkstra's Algorithm";
    }

    @Override
    public String getDescription() {
        return "Standard Dijkstra's algorithm.";
    }

    @Override
    public void setData(IData data) {
        this.data = data;
    }

    @Override
    public Iterable<Location> findPath(Location start, Location end) {
        Set<Pin> closeSet = new HashSet<Pin>();
        Map<Pin, Float> dist = new HashMap<Pin, Float>();
        Map<Pin, Pin> referral = new HashMap<Pin, Pin>(); // current node and previous node

        Pin origin = findPin(start);
        if (origin == null) return new ArrayList<Location>();
        Pin goal = findPin(end);
        if (goal == null) return new ArrayList<Location>();

        Pin current = origin;
        // Cost of the pin being expanded: zero for the origin, and afterwards the value taken from
        // dist when that pin was selected.
        float minDist = 0;
        closeSet.add(current);
        while (!current.equals(goal)) {
            // Get neighbor, calculate the minimum distance, and next nearest point
            Iterable<Link> links = data.getLinkByPin(current.getProfileId(), current.getId());
            for (Link link : links) {
                Pin next = null;
                // A link is followed from pin 1 to pin 2 when current is its first end; otherwise
                // it is followed back to pin 1, and only if it is bidirectional.
                if (link.getPinId1().equals(current.getId()) && link.getProfileId1().equals(current.getProfileId()))
                    next = data.getPin(link.getProfileId2(), link.getPinId2());
                else if (link.isBidirect())
                    next = data.getPin(link.getProfileId1(), link.getPinId1());
                if (next != null && !closeSet.contains(next)) {
                    // Calculate minimum distance of neighbor
                    Float neighborDist = dist.get(next);
                    Float distThroughCur = link.getWeight() + minDist;
                    // Only a strictly shorter cost replaces the tentative cost and predecessor.
                    // From A with links A–B 2, A–C 5 and B–C 1, dist becomes {B:2, C:5}; B is
                    // chosen, C drops to 3 via B, then C is chosen, giving the path A, B, C.
                    if (neighborDist == null || neighborDist > distThroughCur) {
                        dist.put(next, distThroughCur);
                        referral.put(next, current);
                    }
                }
            }

            // An empty frontier before the goal is settled means the goal cannot be reached from
            // the origin.
            if (dist.size() == 0) return new ArrayList<Location>();

            // Find nearest node
            minDist = Float.MAX_VALUE;
            current = null;
            // Linear scan for the cheapest open pin, with ties going to whichever comes first in
            // HashMap order; the chosen pin is then settled and removed from dist, so dist never
            // holds a closed pin.
            for (Map.Entry<Pin, Float> entry : dist.entrySet()) {
                if (entry.getValue() < minDist) {
                    current = entry.getKey();
                    minDist = entry.getValue();
                }
            }
            closeSet.add(current);
            dist.remove(current);
        }

        // Traverse back from the goal to build path for return
        List<Location> path = new ArrayList<Location>();
        // Walks predecessors back to the origin, inserting at the front so the list runs from
        // origin to goal; when origin and goal are the same pin, the path holds that pin alone.
        path.add(0, new Location(current.getProfileId(), current.getX(), current.getY(), current.getName()));
        while (!current.equals(origin)) {
            current = referral.get(current);
            path.add(0, new Location(current.getProfileId(), current.getX(), current.getY(), current.getName()));
        }

        return path;
    }

    /**
     * Returns the pin of the location's profile nearest its coordinates by Euclidean distance, or
     * null when no profile has that id or the profile has no pins.
     */
    private Pin findPin(Location loc) {
        Pin nearest = null;
        for (Profile profile : data.getProfile()) {
            if (profile.getId().equals(loc.profileId)) {
                float minDist = Float.MAX_VALUE;
                for (Pin pin : data.getPin(profile.getId())) {
                    float dist = (float)Math.hypot(pin.getX() - loc.x, pin.getY() - loc.y);
                    if (dist < minDist) {
                        minDist = dist;
                        nearest = pin;
                    }
                }
                break;
            }
        }
        return nearest;
    }
}
