// Stand-in for the platform's transaction manager: per-thread JDBC transactions over the H2 database.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public final class TX {
    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    /** Joins the current transaction if there is one, else opens a new one. */
    public static TXHandle required() {
        Deque<TXHandle> stack = STACK.get();
        if (!stack.isEmpty()) {
            return push(new TXHandle(stack.peek().tx, false));
        }
        return requiresNew();
    }

    /** Always opens its own transaction on its own connection. */
    public static TXHandle requiresNew() {
        Connection conn = DB.newConnection();
        try {
            conn.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return push(new TXHandle(new TXHandle.Tx(conn), true));
    }

    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }

    /** The connection of the current transaction of this thread, or null when none is open. */
    public static Connection currentConnection() {
        Deque<TXHandle> stack = STACK.get();
        return stack.isEmpty() ? null : stack.peek().tx.conn;
    }

    private static TXHandle push(TXHandle h) {
        STACK.get().push(h);
        return h;
    }

    static void pop(TXHandle h) {
        Deque<TXHandle> stack = STACK.get();
        stack.remove(h);
        if (stack.isEmpty()) {
            STACK.remove();
        }
    }
}
