/*
 * Storage contract for PinBle records. Records are grouped by pin id and further by a Date
 * timestamp. Reads and removals can target all records, one pin, or one pin at one timestamp.
 */
package my.bririlia.miilp.core.dao;

import java.util.Date;

import my.bririlia.miilp.core.model.PinBle;

public interface IPinBleDao {
    Iterable<PinBle> getAll() throws DaoException;

    void add(Iterable<PinBle> pins) throws DaoException;

    void remove(Iterable<PinBle> pins) throws DaoException;

    Iterable<PinBle> getByPin(String pinId) throws DaoException;

    /**
     * Returns an Iterable, so one pin and timestamp can match several records.
     */
    Iterable<PinBle> getByTimestamp(String pinId, Date timestamp) throws DaoException;

    int getCount() throws DaoException;

    void removeAll() throws DaoException;

    void removeByPin(String pinId) throws DaoException;

    void removeByTimestamp(String pinId, Date timestamp) throws DaoException;
}
