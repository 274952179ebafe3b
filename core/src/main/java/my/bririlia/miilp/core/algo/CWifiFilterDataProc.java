/*
 * Rewrites each profile's stored per-pin WiFi readings, keeping only those whose SSID passes an
 * include or exclude list fixed at construction. execute walks every profile from the profile DAO
 * and filters that profile's readings into a reused buffer. It then replaces the stored rows with
 * the buffer and reports progress text to observers before and after each profile. setDao must be
 * called before execute.
 */
package my.bririlia.miilp.core.algo;

import java.util.ArrayList;

import my.bririlia.miilp.core.dao.DaoException;
import my.bririlia.miilp.core.dao.IPinWifiDao;
import my.bririlia.miilp.core.dao.IProfileDao;
import my.bririlia.miilp.core.model.PinWifi;
import my.bririlia.miilp.core.model.Profile;

public class CWifiFilterDataProc  implements IDataProc
{

  /* Private vars */
  private IDataProc.IDao dao = null;
  private ArrayList<String> includeSsids= new ArrayList<String>();
  private ArrayList<String> excludeSsids = new ArrayList<String>();


  /* Constructors */
  public CWifiFilterDataProc(Iterable<String> includeList, Iterable<String> excludeList)
  {
    // The entries are copied into private lists, so later changes to the passed iterables do not
    // alter the filter.
    for (String ssid : includeList)
    {
      includeSsids.add(ssid);
    }
    for (String ssid : excludeList)
    {
      excludeSsids.add(ssid);
    }
  }


  /* Public methods */
  @Override
  public String getName()
  {
    return("WiFi filter");
  }

  @Override
  public String getDescription()
  {
    return(String.format("Include / exclude WiFi using SSID. Include list: [%s]; Exclude list: [%s].", includeSsids.toString(), excludeSsids.toString()));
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
    ArrayList<PinWifi> wifiList = new ArrayList<PinWifi>();
    IProfileDao profileDao = dao.getProfileDao();

    /* Working */
    for (Profile profile : profileDao.getAll())
    {
      /* Init */
      publish("Working on "+profile.getName());
      IPinWifiDao  pinWifiDao = dao.getPinWifiDao(profile.getId());

      /* Filter */
      wifiList.clear();
      for (PinWifi wifi : pinWifiDao.getAll())
      {
        /* Filter */
        if (includeSsids.size() > 0)
        {
          if (includeSsids.contains(wifi.getSsid()))
            wifiList.add(wifi);
        }
        else
        {
          if (!excludeSsids.contains(wifi.getSsid()))
            wifiList.add(wifi);
        }
      }

      /* Import */
      pinWifiDao.removeAll();
      pinWifiDao.add(wifiList);
      publish(profile.getName()+ " done");
    }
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
