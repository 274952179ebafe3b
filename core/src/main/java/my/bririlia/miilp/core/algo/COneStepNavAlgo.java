/*
 * Returns a path of at most two steps: the pin nearest the start within the start's profile, then
 * the pin nearest the end within the end's profile, both by Euclidean distance. It does not check
 * that the two pins are linked, and setData must be called first.
 */
package my.bririlia.miilp.core.algo;

import java.util.ArrayList;
import java.util.List;

import my.bririlia.miilp.core.model.Pin;

public class COneStepNavAlgo implements INavAlgo {

    private IData data = null;

    @Override
    public String getName() {
        return "One Step Navigation";
    }

    @Override
    public String getDescription() {
        return "This is not a real algorithm. It returns a one step path between two pins which are, respectively, closed to source and destination.";
    }

    @Override
    public void setData(IData data) {
        this.data = data;
    }

    @Override
    public Iterable<Location> findPath(Location start, Location end) {
        List<Location> path = new ArrayList<Location>();
        Location startLoc = null;
        float minDist = Float.MAX_VALUE;
        for (Pin pin : data.getPin(start.profileId)) {
            float dist = (float)Math.hypot(pin.getX() - start.x, pin.getY() - start.y);
            if (dist < minDist) {
                minDist = dist;
                startLoc = new Location(pin.getProfileId(), pin.getX(), pin.getY(), pin.getName());
            }
        }
        // An end is left out when no pin is returned for its profile, so the list may hold one
        // entry or none; if both ends map to the same pin, it appears twice.
        if (startLoc != null) path.add(startLoc);
        Location endLoc = null;
        minDist = Float.MAX_VALUE;
        for (Pin pin : data.getPin(end.profileId)) {
            float dist = (float)Math.hypot(pin.getX() - end.x, pin.getY() - end.y);
            if (dist < minDist) {
                minDist = dist;
                endLoc = new Location(pin.getProfileId(), pin.getX(), pin.getY(), pin.getName());
            }
        }
        if (endLoc != null) path.add(endLoc);
        return path;
    }
}
