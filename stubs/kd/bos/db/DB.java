// Stand-in for the form platform: runs SQL over JDBC on an H2 in-memory database.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * The URL comes from the system property {@code kd.db.url}; the default keeps the database for the
 * life of the process and runs the schema script on every connect (the script is idempotent).
 * One connection per call: simple, and safe across threads.
 */
public final class DB {

    private static final String DEFAULT_URL =
            "jdbc:h2:mem:epm;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:db/epm.sql'";

    private DB() {
    }

    public static DataSet queryDataSet(String name, DBRoute route, SqlBuilder sql) {
        final List<Row> rows = new ArrayList<>();
        try (Connection con = connect(); PreparedStatement ps = prepare(con, sql.getSql(), sql.getParams().toArray());
             ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> values = new HashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    values.put(meta.getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
                }
                rows.add(column -> toLong(values, column));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(name + ": " + sql.getSql(), e);
        }
        return new DataSet() {
            @Override
            public Iterator<Row> iterator() {
                return rows.iterator();
            }

            @Override
            public void close() {
                // The statement is already closed; the rows are in memory.
            }
        };
    }

    /** Runs an insert/update/delete and returns the number of rows changed. */
    public static int update(String sql, Object... params) {
        try (Connection con = connect(); PreparedStatement ps = prepare(con, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection(System.getProperty("kd.db.url", DEFAULT_URL));
    }

    private static PreparedStatement prepare(Connection con, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    private static Long toLong(Map<String, Object> values, String column) {
        String key = column.toLowerCase(Locale.ROOT);
        if (!values.containsKey(key)) {
            throw new IllegalArgumentException("no column " + column + " in " + values.keySet());
        }
        Object v = values.get(key);
        return v == null ? null : ((Number) v).longValue();
    }
}
