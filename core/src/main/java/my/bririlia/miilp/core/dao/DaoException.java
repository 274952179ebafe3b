/*
 * A checked exception carrying only a message, declared by the storage interfaces here.
 */
package my.bririlia.miilp.core.dao;

public class DaoException extends Exception {

    public DaoException(String error) {
        super(error);
    }
}
