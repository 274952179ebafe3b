/*
 * Storage contract for PinWifiAgg records, keyed by pin id. It offers batch add and remove, lookup
 * and removal by pin, a count, and removeAll; every call may throw DaoException.
 */
package my.bririlia.miilp.core.dao;

import my.bririlia.miilp.core.model.PinWifiAgg;

public interface IPinWifiAggDao {
    Iterable<PinWifiAgg> getAll() throws DaoException;

    void add(Iterable<PinWifiAgg> aggs) throws DaoException;

    void remove(Iterable<PinWifiAgg> aggs) throws DaoException;

    Iterable<PinWifiAgg> getByPin(String pinId) throws DaoException;

    int getCount() throws DaoException;

    void removeAll() throws DaoException;

    void removeByPin(String pinId) throws DaoException;
}
