/*
 * Storage contract for PinWifi records, grouped by pin id and further by a Date timestamp. Reads
 * and removals can target all records, one pin, or one pin at one timestamp.
 */
package my.bririlia.miilp.core.dao;

import java.util.Date;

import my.bririlia.miilp.core.model.PinWifi;

public interface IPinWifiDao {
    Iterable<PinWifi> getAll() throws DaoException;

    void add(Iterable<PinWifi> pins) throws DaoException;

    void remove(Iterable<PinWifi> pins) throws DaoException;

    Iterable<PinWifi> getByPin(String pinId) throws DaoException;

    /**
     * Returns an Iterable, so one pin and timestamp can match several records.
     */
    Iterable<PinWifi> getByTimestamp(String pinId, Date timestamp) throws DaoException;

    int getCount() throws DaoException;

    void removeAll() throws DaoException;

    void removeByPin(String pinId) throws DaoException;

    void removeByTimestamp(String pinId, Date timestamp) throws DaoException;
}
