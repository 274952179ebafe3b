/*
 * Declares the contract for location algorithms. setData gives the algorithm query access to
 * profiles, pins, recorded fingerprints and links. switchProfile passes the current profile, or
 * null for none. findLoc turns one batch of WiFi, BLE, floor, compass, step and GPS readings into
 * a Location.
 */
package my.bririlia.miilp.core.algo;

import my.bririlia.miilp.core.model.BleData;
import my.bririlia.miilp.core.model.BlePin;
import my.bririlia.miilp.core.model.CompassData;
import my.bririlia.miilp.core.model.FloorData;
import my.bririlia.miilp.core.model.GpsData;
import my.bririlia.miilp.core.model.Link;
import my.bririlia.miilp.core.model.Pin;
import my.bririlia.miilp.core.model.PinBle;
import my.bririlia.miilp.core.model.PinBleAgg;
import my.bririlia.miilp.core.model.PinCompass;
import my.bririlia.miilp.core.model.PinWifi;
import my.bririlia.miilp.core.model.PinWifiAgg;
import my.bririlia.miilp.core.model.Profile;
import my.bririlia.miilp.core.model.StepData;
import my.bririlia.miilp.core.model.WifiData;
import my.bririlia.miilp.core.model.WifiPin;

public interface ILocAlgo
{

  /**
   * Most lookups are scoped by profile id and often by pin id. getWifiPin and getBlePin instead go
   * from an access point BSSID or a beacon address back to its assigned pin.
   */
  public interface IData
  {
    /* Method */
    public Iterable<Profile> getProfile();
    public Profile getProfile(String profileId);
    public Iterable<Pin> getPin(String profileId);
    public Pin getPin(String profileId, String pinId);
    public Iterable<Pin> getPinInRect(String profileId, float left, float top, float right, float bottom);
    /**
     * Spatial queries over one profile's pins: by rectangle edges, or by a centre point and
     * radius.
     */
    public Iterable<Pin> getPinInCircle(String profileId, float x, float y, float radius);
    public Iterable<PinWifi> getPinWifi(String profileId, String pinId);
    public Iterable<PinBle> getPinBle(String profileId, String pinId);
    public Iterable<PinCompass> getPinCompass(String profileId, String pinId);
    public Iterable<PinWifiAgg> getPinWifiAgg(String profileId, String pinId);
    public Iterable<PinBleAgg> getPinBleAgg(String profileId, String pinId);
    public Iterable<Link> getLinkByPin(String profileId, String pinId);
    public WifiPin getWifiPin(String bssid);
    public BlePin getBlePin(String address);
  }


  /* Methods */
  public String getName();
  public String getDescription();
  public void setData(IData data);
  public void switchProfile(Profile profile);
  /**
   * The round-robin implementation returns null when it finds no pin, so a null result must be
   * allowed for.
   */
  public Location findLoc(Iterable<WifiData> wifi, Iterable<BleData> ble, FloorData floor, CompassData compass, Iterable<StepData> pedometer, GpsData gps);
}
