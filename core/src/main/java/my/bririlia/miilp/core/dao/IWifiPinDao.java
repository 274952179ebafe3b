/*
 * Storage contract for WifiPin records. Records are added and removed in batches, looked up by id
 * or profile id, counted, and removed per profile or all at once. Every operation can throw
 * DaoException.
 */
package my.bririlia.miilp.core.dao;

import my.bririlia.miilp.core.model.WifiPin;

public interface IWifiPinDao {
    Iterable<WifiPin> getAll() throws DaoException;

    void add(Iterable<WifiPin> pins) throws DaoException;

    void remove(Iterable<WifiPin> pins) throws DaoException;

    WifiPin get(String id) throws DaoException;

    /**
     * Pairs with removeByProfile, which takes the same profile id to delete that profile's pins.
     */
    Iterable<WifiPin> getByProfile(String profileId) throws DaoException;

    int getCount() throws DaoException;

    void removeByProfile(String profileId) throws DaoException;

    void removeAll() throws DaoException;
}
