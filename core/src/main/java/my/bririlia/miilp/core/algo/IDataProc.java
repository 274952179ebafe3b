/*
 * Declares the contract for batch jobs that rewrite stored location data. A processor receives a
 * DAO provider through setDao, can have observers attached for progress text, and does its work in
 * execute, which may fail with DaoException.
 */
package my.bririlia.miilp.core.algo;

import my.bririlia.miilp.core.dao.DaoException;
import my.bririlia.miilp.core.dao.IBlePinDao;
import my.bririlia.miilp.core.dao.IPinBleAggDao;
import my.bririlia.miilp.core.dao.IPinBleDao;
import my.bririlia.miilp.core.dao.IPinCompassDao;
import my.bririlia.miilp.core.dao.IPinDao;
import my.bririlia.miilp.core.dao.IPinWifiAggDao;
import my.bririlia.miilp.core.dao.IPinWifiDao;
import my.bririlia.miilp.core.dao.IProfileDao;
import my.bririlia.miilp.core.dao.IWifiPinDao;

public interface IDataProc
{

  public interface IDataObserver
  {
    public void newMessage(String message);
  }


  /* Methods */
  public String getName();
  public String getDescription();
  public void setDao(IDao dao);
  public void execute() throws DaoException;

  public void addObserver(IDataObserver observer);
  public void removeObserver(IDataObserver observer);


  /**
   * Pin data is reached per profile through the getters that take profileId. The WiFi and BLE pin
   * tables are requested without a profile, and the WifiPin built in CWifiLocDataProc carries its
   * own profile id.
   */
  public interface IDao
  {
    public IProfileDao getProfileDao();
    public IPinDao getPinDao(String profileId);
    public IPinWifiDao getPinWifiDao(String profileId);
    public IPinBleDao getPinBleDao(String profileId);
    public IPinCompassDao getPinCompassDao(String profileId);
    public IPinWifiAggDao getPinWifiAggDao(String profileId);
    public IPinBleAggDao getPinBleAggDao(String profileId);
    public IWifiPinDao getWifiPinDao();
    public IBlePinDao getBlePinDao();
  }
}
