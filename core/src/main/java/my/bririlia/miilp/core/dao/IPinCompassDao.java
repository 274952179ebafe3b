/*
 * Storage contract for PinCompass records, grouped by pin id and Date timestamp, with batch add
 * and remove, a count, and removal at each level.
 */
package my.bririlia.miilp.core.dao;

import java.util.Date;

import my.bririlia.miilp.core.model.PinCompass;

public interface IPinCompassDao {
    Iterable<PinCompass> getAll() throws DaoException;

    void add(Iterable<PinCompass> pins) throws DaoException;

    void remove(Iterable<PinCompass> pins) throws DaoException;

    Iterable<PinCompass> getByPin(String pinId) throws DaoException;

    /**
     * Unlike the BLE and WiFi reading stores, this returns a single record, so at most one compass
     * record is expected per pin and timestamp.
     */
    PinCompass getByTimestamp(String pinId, Date timestamp) throws DaoException;

    int getCount() throws DaoException;

    void removeAll() throws DaoException;

    void removeByPin(String pinId) throws DaoException;

    void removeByTimestamp(String pinId, Date timestamp) throws DaoException;
}
