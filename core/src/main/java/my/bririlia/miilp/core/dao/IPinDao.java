/*
 * Storage contract for Pin records: batch add, edit and remove, lookup by id, a location query, a
 * count, and removeAll. Each call may throw DaoException.
 */
package my.bririlia.miilp.core.dao;

import my.bririlia.miilp.core.model.Pin;

public interface IPinDao {
    Iterable<Pin> getAll() throws DaoException;

    void add(Iterable<Pin> pins) throws DaoException;

    void edit(Iterable<Pin> pins) throws DaoException;

    void remove(Iterable<Pin> pins) throws DaoException;

    Pin get(String pinId) throws DaoException;

    /**
     * Takes four floats, x, y, wallX and wallY, as the location criteria.
     */
    Iterable<Pin> getByLocation(float x, float y, float wallX, float wallY) throws DaoException;

    int getCount() throws DaoException;

    void removeAll() throws DaoException;
}
