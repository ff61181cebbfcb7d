/*
 * Stand-in for the platform's database access: one embedded H2 database for the whole process.
 * A call runs on the connection of the thread's open transaction (TX.requiresNew), or else on a
 * connection of its own that commits at once.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.exception.KDException;

public class DB {

    private static final String URL = "jdbc:h2:mem:bos;DB_CLOSE_DELAY=-1";

    public interface SqlWork<T> {
        T run(Connection connection) throws SQLException;
    }

    public static void execute(DBRoute route, String sql, Object[] params) {
        update(sql, Arrays.asList(params));
    }

    public static Connection open() throws SQLException {
        return DriverManager.getConnection(URL, "sa", "");
    }

    public static <T> T with(SqlWork<T> work) {
        try {
            Connection tx = TX.current();
            if (tx != null) {
                return work.run(tx);
            }
            try (Connection connection = open()) {
                return work.run(connection);
            }
        } catch (SQLException e) {
            throw new KDException(e.getMessage(), e);
        }
    }

    public static int update(String sql, List<Object> params) {
        return with(c -> {
            try (PreparedStatement ps = prepare(c, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    /**
     * Rows as arrays in the order of the selected columns; a timestamp is read as a Date.
     */
    public static List<Object[]> query(String sql, List<Object> params) {
        return with(c -> {
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                List<Object[]> rows = new ArrayList<>();
                int count = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Object[] row = new Object[count];
                    for (int i = 0; i < count; i++) {
                        Object value = rs.getObject(i + 1);
                        row[i] = value instanceof Timestamp ? new Date(((Timestamp) value).getTime()) : value;
                    }
                    rows.add(row);
                }
                return rows;
            }
        });
    }

    private static PreparedStatement prepare(Connection c, String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            Object value = params.get(i);
            ps.setObject(i + 1, value instanceof Date ? new Timestamp(((Date) value).getTime()) : value);
        }
        return ps;
    }
}
