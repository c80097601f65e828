/*
 * A transaction scope handle: markRollback dooms the transaction, and close ends the scope.
 */
package kd.bos.db.tx;

public interface TXHandle extends AutoCloseable {

    void markRollback();

    @Override
    void close();
}
