/*
 * Storage contract for Link records. Unlike the pin-reading stores, it also supports batch edit.
 * Queries and removals select links either by profile id or by a pin id together with a direction
 * string. Every operation can throw DaoException.
 */
package my.bririlia.miilp.core.dao;

import my.bririlia.miilp.core.model.Link;

public interface ILinkDao {
    Iterable<Link> getAll() throws DaoException;

    void add(Iterable<Link> links) throws DaoException;

    void edit(Iterable<Link> links) throws DaoException;

    void remove(Iterable<Link> links) throws DaoException;

    Iterable<Link> getByProfile(String profileId) throws DaoException;

    /**
     * The direction string selects which links of the pin match; the same pair of arguments is
     * used by removeByPin.
     */
    Iterable<Link> getByPin(String pinId, String direction) throws DaoException;

    int getCount() throws DaoException;

    void removeByProfile(String profileId) throws DaoException;

    void removeByPin(String pinId, String direction) throws DaoException;

    void removeAll() throws DaoException;
}
