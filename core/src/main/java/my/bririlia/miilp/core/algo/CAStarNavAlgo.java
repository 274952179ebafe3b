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
 * Implemented the A* algorithm. The weight in added Link is used as distance, i.e. in straight line pin, it should be euclidean distance.
 * The heuristic is the straight line distance to the goal within the same profile.
 */
public class CAStarNavAlgo implements INavAlgo {

    private IData data = null;

    private Pin goalPin = null; // Final destination
    /* Cached heuristic value per pin. For pins in a different profile than the goal, the heuristic is zero. */
    private Map<Pin, Float> heuristicCache = null;

    @Override
    public String getName() {
        return "A* Algorithm";
    }

    @Override
    public String getDescription() {
        return "To use this algorithm, the weight must be distance, except for link between profiles.";
    }

    @Override
    public void setData(IData data) {
        this.data = data;
    }

    @Override
    public Iterable<Location> findPath(Location start, Location end) {
        Set<Pin> closeSet = new HashSet<Pin>();
        Map<Pin, Float> dist = new HashMap<Pin, Float>();
        Map<Pin, Float> fscore = new HashMap<Pin, Float>();
        Map<Pin, Pin> referral = new HashMap<Pin, Pin>(); // current node and previous node

        Pin origin = findPin(start);
        if (origin == null) return new ArrayList<Location>();
        goalPin = findPin(end);
        if (goalPin == null) return new ArrayList<Location>();
        // The cache depends on goalPin, so it is rebuilt for every search; concurrent findPath
        // calls on one instance would overwrite each other's goal and cache.
        heuristicCache = new HashMap<Pin, Float>();

        Pin current = origin;
        float lastDist = 0;
        closeSet.add(current);
        // The loop ends only once the goal has been taken from the open set, so if start and end
        // resolve to the same pin it is skipped and the path holds that single pin.
        while (!current.equals(goalPin)) {
            // Get neighbor, calculate the minimum distance, and next nearest point
            Iterable<Link> links = data.getLinkByPin(current.getProfileId(), current.getId());
            for (Link link : links) {
                Pin next = null;
                // A link is followed from pin1 to pin2 when current is pin1 in its profile;
                // otherwise it is followed back to pin1 only if it is bidirectional.
                if (link.getPinId1().equals(current.getId()) && link.getProfileId1().equals(current.getProfileId()))
                    next = data.getPin(link.getProfileId2(), link.getPinId2());
                else if (link.isBidirect())
                    next = data.getPin(link.getProfileId1(), link.getPinId1());
                if (next != null && !closeSet.contains(next)) {
                    // Calculate minimum distance of neighbor
                    Float neighborDist = dist.get(next);
                    // lastDist is the settled distance of current, so this is the path cost to the
                    // neighbour through current.
                    Float distThroughCur = link.getWeight() + lastDist;
                    if (neighborDist == null || neighborDist > distThroughCur) {
                        dist.put(next, distThroughCur);
                        // The f-score is path cost plus the straight-line estimate; only improved
                        // neighbours get a new score and referral.
                        fscore.put(next, distThroughCur + heuristic(next));
                        referral.put(next, current);
                    }
                }
            }

            // An empty open set means the goal cannot be reached, so an empty path is returned.
            if (fscore.size() == 0) return new ArrayList<Location>();

            // Find the node with the lowest estimated total cost
            float minFscore = Float.MAX_VALUE;
            current = null;
            // Linear scan of the open set; with strict < a tie keeps whichever pin the HashMap
            // yields first.
            for (Map.Entry<Pin, Float> entry : fscore.entrySet()) {
                if (entry.getValue() < minFscore) {
                    current = entry.getKey();
                    minFscore = entry.getValue();
                }
            }
            closeSet.add(current);
            // Read before the removal below, which drops the pin from dist.
            lastDist = dist.get(current);

            // Closed pins leave the open maps and are never evaluated again, so their cached
            // heuristic is no longer needed.
            dist.remove(current);
            fscore.remove(current);
            heuristicCache.remove(current);
        }

        // Traverse back from the goal to build path for return
        List<Location> path = new ArrayList<Location>();
        // The path is built by prepending along referral until the origin, which has no referral
        // entry of its own.
        path.add(0, new Location(current.getProfileId(), current.getX(), current.getY(), current.getName()));
        while (!current.equals(origin)) {
            current = referral.get(current);
            path.add(0, new Location(current.getProfileId(), current.getX(), current.getY(), current.getName()));
        }

        return path;
    }

    /**
     * Nearest pin by Euclidean distance within the location's profile; null if the profile is
     * unknown or has no pins.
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

    // Straight line distance to the goal if in the same profile, otherwise zero. Results are cached per pin.
    private float heuristic(Pin pin) {
        Float cached = heuristicCache.get(pin);
        if (cached != null) return cached;

        float estimate = 0;
        // Pins outside the goal's profile get zero, so cross-profile links are costed by weight
        // alone.
        if (pin.getProfileId().equals(goalPin.getProfileId()))
            estimate = (float)Math.hypot(pin.getX() - goalPin.getX(), pin.getY() - goalPin.getY());

        heuristicCache.put(pin, estimate);
        return estimate;
    }
}
