// Stand-in for the platform's transaction handle: commits on close, or rolls back after markRollback().
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {
    /** The transaction this handle belongs to; several handles may share one (TX.required). */
    static final class Tx {
        final Connection conn;
        boolean rollback;

        Tx(Connection conn) {
            this.conn = conn;
        }
    }

    final Tx tx;
    private final boolean owner;
    private boolean closed;

    TXHandle(Tx tx, boolean owner) {
        this.tx = tx;
        this.owner = owner;
    }

    public void markRollback() {
        tx.rollback = true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.pop(this);
        if (!owner) {
            return;
        }
        try {
            if (tx.rollback) {
                tx.conn.rollback();
            } else {
                tx.conn.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            kd.bos.db.DB.release(tx.conn);
        }
    }
}
