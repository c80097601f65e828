/*
 * Told when a transaction ends, with true if it was rolled back.
 */
package kd.bos.db.tx;

public interface CommitListener {

    void onEnded(boolean rollbacked);
}
