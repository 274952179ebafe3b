/*
 * Builds the BSSID-to-pin table by assigning each access point to the one pin whose aggregated
 * entry has the highest mean. execute scans the aggregated WiFi statistics of every pin in every
 * profile and drops entries whose mean is below the constructor's minMean. For each BSSID it keeps
 * the best entry in wifis, alongside a matching WifiPin in wifiPins. After all profiles are
 * scanned, the whole stored table is replaced with those WifiPins, and progress messages go to
 * observers throughout. setDao must precede execute.
 */
package my.bririlia.miilp.core.algo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import my.bririlia.miilp.core.dao.DaoException;
import my.bririlia.miilp.core.dao.IPinWifiAggDao;
import my.bririlia.miilp.core.dao.IProfileDao;
import my.bririlia.miilp.core.dao.IWifiPinDao;
import my.bririlia.miilp.core.model.PinWifiAgg;
import my.bririlia.miilp.core.model.Profile;
import my.bririlia.miilp.core.model.WifiPin;

public class CWifiLocDataProc  implements IDataProc
{

  /* Private vars */
  private IDataProc.IDao dao = null;
  private double minMean = 0;


  /* Constructors */
  public CWifiLocDataProc(double minMean)
  {
    this.minMean = minMean;
  }


  /* Public methods */
  @Override
  public String getName()
  {
    return("WiFi location");
  }

  @Override
  public String getDescription()
  {
    // Formatted with the default locale, so the decimal separator shown for minMean follows the
    // device setting.
    return(String.format(Locale.getDefault(), "Min. mean = %3.3f. Estimate WiFi location (nearest pin) using mean and standard deviation.", minMean));
  }

  @Override
  public void setDao(IDataProc.IDao dao)
  {
    this.dao = dao;
  }

  @Override
  public void execute() throws DaoException
  {
    /* Init */
    IProfileDao profileDao = dao.getProfileDao();
    IWifiPinDao wifiPinDao = dao.getWifiPinDao();
    // Both maps are keyed by BSSID and outlive the profile loop, so the best entry is chosen
    // across all profiles, not within each one. They are updated together, so each WifiPin names
    // the pin of the entry kept in wifis.
    Map<String, WifiPin> wifiPins = new Hashtable<String, WifiPin>();
    Map<String, PinWifiAgg> wifis = new Hashtable<String, PinWifiAgg>();

    /* Load data */
    for (Profile profile : profileDao.getAll())
    {
      /* Init */
      publish("Working on "+profile.getName());
      IPinWifiAggDao pinWifiAggDao = dao.getPinWifiAggDao(profile.getId());

      /* Load WiFi pin data */
      for (PinWifiAgg newWifi : pinWifiAggDao.getAll())
      {
        /* Ignore item with low mean */
        if (newWifi.getMean() < minMean)
          continue;

        /* Keep item with higher mean */
        PinWifiAgg oldWifi = wifis.get(newWifi.getBssid());
        if (oldWifi == null)
        {
          wifis.put(newWifi.getBssid(), newWifi);
          wifiPins.put(newWifi.getBssid(), new WifiPin(newWifi.getBssid(), profile.getId(), newWifi.getPinId()));
        }
        else if (newWifi.getMean() > oldWifi.getMean())
        {
          wifis.put(newWifi.getBssid(), newWifi);
          wifiPins.put(newWifi.getBssid(), new WifiPin(newWifi.getBssid(), profile.getId(), newWifi.getPinId()));
        }
        /* Equal mean: keep item with lower standard deviation */
        else if (newWifi.getMean() == oldWifi.getMean() && newWifi.getStdDev() < oldWifi.getStdDev())
        {
          wifis.put(newWifi.getBssid(), newWifi);
          wifiPins.put(newWifi.getBssid(), new WifiPin(newWifi.getBssid(), profile.getId(), newWifi.getPinId()));
        }
      }

      /* Done */
      publish(profile.getName()+ " done");
    }

    /* Save */
    publish("Saving data");
    // The table is replaced as a whole; Hashtable defines no order for values().
    wifiPinDao.removeAll();
    wifiPinDao.add(wifiPins.values());

    /* Done */
    publish("Done");
  }


  /* Observer pattern (for event handling) */
  private ArrayList<IDataProc.IDataObserver> observers = new ArrayList<IDataProc.IDataObserver>();

  @Override
  public void addObserver(IDataProc.IDataObserver observer)
  {
    observers.add(observer);
  }

  @Override
  public void removeObserver(IDataProc.IDataObserver observer)
  {
    observers.remove(observer);
  }

  private void publish(String message)
  {
    for (IDataProc.IDataObserver observer : observers)
    {
      observer.newMessage(message);
    }
  }
}
