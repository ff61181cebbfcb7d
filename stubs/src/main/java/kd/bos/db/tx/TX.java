/*
 * Stand-in for the platform's transactions: requiresNew opens a connection of its own, and every
 * data call that the thread makes until the handle closes runs on it.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;
import kd.bos.exception.KDException;

public class TX {

    private static final ThreadLocal<Deque<Connection>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle requiresNew() {
        try {
            Connection connection = DB.open();
            connection.setAutoCommit(false);
            OPEN.get().push(connection);
            return new TXHandle(connection);
        } catch (SQLException e) {
            throw new KDException(e.getMessage(), e);
        }
    }

    public static Connection current() {
        return OPEN.get().peek();
    }

    static void end(Connection connection) {
        OPEN.get().remove(connection);
    }
}
