/*
 * Declares a single administrative operation, removeOrphan, which returns an int or throws
 * DaoException.
 */
package my.bririlia.miilp.core.dao;

public interface IAdminOp {

    int removeOrphan() throws DaoException;
}
