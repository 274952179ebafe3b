/*
 * Storage contract for Profile records. It supports batch add, edit and remove, lookup by id, a
 * count, and removeAll; each call may throw DaoException.
 */
package my.bririlia.miilp.core.dao;

import my.bririlia.miilp.core.model.Profile;

public interface IProfileDao {
    Iterable<Profile> getAll() throws DaoException;

    void add(Iterable<Profile> profiles) throws DaoException;

    void edit(Iterable<Profile> profiles) throws DaoException;

    void remove(Iterable<Profile> profiles) throws DaoException;

    Profile get(String id) throws DaoException;

    int getCount() throws DaoException;

    void removeAll() throws DaoException;
}
