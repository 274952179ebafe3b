/*
 * Storage contract for BlePin records. Records are added and removed in batches, looked up by id
 * or profile id, counted, and removed per profile or all at once. Every operation can throw
 * DaoException.
 */
package my.bririlia.miilp.core.dao;

import my.bririlia.miilp.core.model.BlePin;

public interface IBlePinDao {
    Iterable<BlePin> getAll() throws DaoException;

    void add(Iterable<BlePin> pins) throws DaoException;

    void remove(Iterable<BlePin> pins) throws DaoException;

    BlePin get(String id) throws DaoException;

    Iterable<BlePin> getByProfile(String profileId) throws DaoException;

    int getCount() throws DaoException;

    void removeByProfile(String profileId) throws DaoException;

    void removeAll() throws DaoException;
}
