/*
 * Each thread keeps a stack of Tx records. requiresNew pushes one and returns its owning handle,
 * while required joins the top one with a non-owning handle, or starts one when none is open.
 * getConnection lazily opens one non-auto-commit connection per route URL in the top Tx, which DB
 * uses for its statements. Closing the owning handle removes its Tx, commits or rolls back and
 * closes every connection, and then notifies the listeners.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * The thread's transaction scopes. The handle that began a transaction commits it on close, or
 * rolls it back when any joined scope marked it; its connections are one per route URL.
 */
public class TX {

    /**
     * Per thread, so a transaction never spans threads; the head of the deque is the current
     * transaction.
     */
    private static final ThreadLocal<Deque<Tx>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    private static class Tx {
        final Map<String, Connection> connections = new LinkedHashMap<>();
        final List<CommitListener> listeners = new ArrayList<>();
        /**
         * Set by markRollback on any handle of this Tx, or by a failed commit.
         */
        boolean rollback;
    }

    private static class Handle implements TXHandle {
        private final Tx tx;
        private final boolean owner;
        private boolean closed;

        Handle(Tx tx, boolean owner) {
            this.tx = tx;
            this.owner = owner;
        }

        @Override
        public void markRollback() {
            tx.rollback = true;
        }

        @Override
        public void close() {
            // A joined handle only marks itself closed, and a second close does nothing.
            if (closed || !owner) {
                closed = true;
                return;
            }
            closed = true;
            // remove rather than pop, so an owner closed out of order still takes out only its own
            // Tx.
            STACK.get().remove(tx);
            SQLException failure = null;
            // Every connection is ended even after another one fails; LinkedHashMap keeps the
            // order in which the routes were first used.
            for (Connection con : tx.connections.values()) {
                try {
                    if (tx.rollback) {
                        con.rollback();
                    } else {
                        con.commit();
                    }
                } catch (SQLException e) {
                    // A failed commit switches the remaining connections to rollback, and the
                    // listeners are then told it rolled back.
                    tx.rollback = true;
                    failure = e;
                } finally {
                    try {
                        con.close();
                    } catch (SQLException ignored) {
                        // the connection is gone either way
                    }
                }
            }
            for (CommitListener listener : tx.listeners) {
                listener.onEnded(tx.rollback);
            }
            // The last failure is thrown only after the listeners have run.
            if (failure != null) {
                throw new KDException(failure, BosErrorCode.sQL, failure.getMessage());
            }
        }
    }

    public static TXHandle required() {
        Tx current = STACK.get().peek();
        // Joining returns a non-owning handle, so only the scope that began the transaction
        // commits it.
        return current != null ? new Handle(current, false) : requiresNew("required");
    }

    public static TXHandle beginRequired() {
        return required();
    }

    /**
     * Pushes a fresh Tx even inside another, so the inner scope opens its own connections and ends
     * them independently.
     */
    public static TXHandle requiresNew(String name) {
        Tx tx = new Tx();
        STACK.get().push(tx);
        return new Handle(tx, true);
    }

    public static boolean inTX() {
        return !STACK.get().isEmpty();
    }

    public static void addCommitListener(CommitListener listener) {
        Tx current = STACK.get().peek();
        if (current == null) {
            // Outside a transaction the listener is told at once, with false.
            listener.onEnded(false);
        } else {
            current.listeners.add(listener);
        }
    }

    /**
     * The running transaction's connection for the route, or null outside a transaction.
     */
    public static Connection getConnection(DBRoute route) throws SQLException {
        Tx current = STACK.get().peek();
        if (current == null) {
            return null;
        }
        // Keyed by URL, so two route keys that resolve to the same URL share one connection.
        Connection con = current.connections.get(route.getUrl());
        if (con == null) {
            con = DriverManager.getConnection(route.getUrl());
            con.setAutoCommit(false);
            current.connections.put(route.getUrl(), con);
        }
        return con;
    }
}
