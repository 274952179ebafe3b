/*
 * Storage contract for PinBleAgg records, keyed by pin id. It offers batch add and remove, lookup
 * and removal by pin, a count, and removeAll; every call may throw DaoException.
 */
package my.bririlia.miilp.core.dao;

import my.bririlia.miilp.core.model.PinBleAgg;

public interface IPinBleAggDao {
    Iterable<PinBleAgg> getAll() throws DaoException;

    void add(Iterable<PinBleAgg> aggs) throws DaoException;

    void remove(Iterable<PinBleAgg> aggs) throws DaoException;

    Iterable<PinBleAgg> getByPin(String pinId) throws DaoException;

    int getCount() throws DaoException;

    void removeAll() throws DaoException;

    void removeByPin(String pinId) throws DaoException;
}
