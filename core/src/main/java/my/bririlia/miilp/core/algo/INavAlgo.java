/*
 * Declares the contract for route finding: setData supplies profiles, pins and pin links, and
 * findPath returns Locations leading from a start to an end.
 */
package my.bririlia.miilp.core.algo;

import my.bririlia.miilp.core.model.Link;
import my.bririlia.miilp.core.model.Pin;
import my.bririlia.miilp.core.model.Profile;

public interface INavAlgo
{

  public interface IData
  {
    /* Method */
    public Iterable<Profile> getProfile();
    public Profile getProfile(String profileId);
    public Iterable<Pin> getPin(String profileId);
    public Pin getPin(String profileId, String pinId);
    public Iterable<Link> getLinkByPin(String profileId, String pinId);
  }


  /* Methods */
  public String getName();
  public String getDescription();
  public void setData(IData data);
  public Iterable<Location> findPath(Location locStart, Location locEnd);
}
