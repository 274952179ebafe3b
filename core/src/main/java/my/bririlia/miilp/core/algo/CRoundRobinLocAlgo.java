/*
 * Returns stored pin positions one after another as the user's location and reads none of
 * findLoc's sensor arguments. setData copies the profile list and resets both cursors.
 * switchProfile moves the profile cursor so the next walk begins at the chosen profile. findLoc
 * advances through the current profile's cached pins and, when they run out, moves cyclically to
 * the next profile and loads its pins. setData must run before findLoc.
 */
package my.bririlia.miilp.core.algo;

import java.util.ArrayList;

import my.bririlia.miilp.core.model.BleData;
import my.bririlia.miilp.core.model.CompassData;
import my.bririlia.miilp.core.model.FloorData;
import my.bririlia.miilp.core.model.GpsData;
import my.bririlia.miilp.core.model.Pin;
import my.bririlia.miilp.core.model.Profile;
import my.bririlia.miilp.core.model.StepData;
import my.bririlia.miilp.core.model.WifiData;

public class CRoundRobinLocAlgo implements ILocAlgo
{

  /* Private vars */
  private ILocAlgo.IData data = null;
  private ArrayList<Profile> profiles = new ArrayList<Profile>();
  private ArrayList<Pin> pins = new ArrayList<Pin>();
  private int profileIndex = -1;
  private int pinIndex = -1;


  /* Public methods */
  @Override
  public String getName()
  {
    return("Round Robin");
  }

  @Override
  public String getDescription()
  {
    return("This is not a real algorithm. Pin locations are returned as user location in round robin style. If a profile is selected, only underlying pins will be shortlisted as candidates.");
  }

  @Override
  public void setData(IData data)
  {
    /* Init */
    this.data = data;
    profiles.clear();
    for (Profile profile : data.getProfile())
    {
      profiles.add(profile);
    }
    profileIndex = -1;

    pins.clear();
    pinIndex = -1;
  }

  @Override
  public void switchProfile(Profile profile)
  {
    if (profile == null)
    {
      profileIndex = -1;
    }
    else
    {
      // Stored one below the profile's position because findLoc advances before reading, so the
      // next call loads this profile first.
      profileIndex = profiles.indexOf(profile)-1;
    }

    pins.clear();
    pinIndex = -1;
  }

  @Override
  public Location findLoc(Iterable<WifiData> wifiData, Iterable<BleData> bleData, FloorData floorData, CompassData compassData, Iterable<StepData> stepData, GpsData gpsData)
  {
    /* Init */
    if (profiles.size() == 0)
      return(null);
    Pin pin = null;

    /* Traverse */
    for (int i=0; i<=profiles.size(); i++)
    {
      pinIndex++;
      if (pinIndex < pins.size())
      {
        pin = pins.get(pinIndex);
        break;
      }
      pinIndex = -1;
      profileIndex = (profileIndex + 1) % profiles.size();
      String id = profiles.get(profileIndex).getId();
      pins.clear();
      for (Pin item : data.getPin(id))
      {
        pins.add(item);
      }
    }

    /* Finish */
    if (pin != null)
    {
      return(new Location(pin.getProfileId(), pin.getX(), pin.getY(), pin.getName()));
    }
    else
      return(null);
  }
}
