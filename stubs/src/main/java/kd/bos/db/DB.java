// Stand-in for the platform's database access: runs SQL as written on one H2 database (URL from system property gl.db.url), inside the thread's transaction when one is open (kd.bos.db.tx.TX), else autocommit.
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public final class DB {
    public static final String DEFAULT_URL = "jdbc:h2:mem:gl;DB_CLOSE_DELAY=-1";
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000L);
    private static final java.util.Set<String> SCHEMA_READY = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Work done on a connection. */
    public interface ConnWork<T> {
        T run(Connection conn) throws SQLException;
    }

    private DB() {
    }

    // ---------------------------------------------------------------- connections

    public static String url() {
        return System.getProperty("gl.db.url", DEFAULT_URL);
    }

    private static final java.util.Map<String, java.util.Deque<Connection>> IDLE = new java.util.concurrent.ConcurrentHashMap<>();

    /** A connection (autocommit) from the idle pool of the current URL; give it back with release(). The tables of
     *  entities.meta exist before the first one is returned. */
    public static Connection newConnection() {
        String url = url();
        Connection idle;
        java.util.Deque<Connection> pool = IDLE.computeIfAbsent(url, k -> new java.util.concurrent.ConcurrentLinkedDeque<>());
        while ((idle = pool.poll()) != null) {
            try {
                if (!idle.isClosed()) {
                    return idle;
                }
            } catch (SQLException ignored) {
                // try the next one
            }
        }
        try {
            Connection conn = DriverManager.getConnection(url, "sa", "");
            if (!SCHEMA_READY.contains(url)) {
                synchronized (DB.class) {
                    if (!SCHEMA_READY.contains(url)) {
                        EntityMetadataCache.createTables(conn);
                        SCHEMA_READY.add(url);
                    }
                }
            }
            return conn;
        } catch (SQLException e) {
            throw new IllegalStateException("cannot open database " + url + ": " + e.getMessage(), e);
        }
    }

    /** Gives a connection from newConnection() back to the pool (autocommit restored). */
    public static void release(Connection conn) {
        try {
            if (conn.isClosed()) {
                return;
            }
            if (!conn.getAutoCommit()) {
                conn.rollback();
                conn.setAutoCommit(true);
            }
            java.util.Deque<Connection> pool = IDLE.computeIfAbsent(url(), k -> new java.util.concurrent.ConcurrentLinkedDeque<>());
            if (pool.size() < 16) {
                pool.push(conn);
            } else {
                conn.close();
            }
        } catch (SQLException e) {
            try {
                conn.close();
            } catch (SQLException ignored) {
                // already unusable
            }
        }
    }

    /** Runs work on the thread's transaction connection, or on a fresh autocommit connection. */
    public static <T> T withConnection(ConnWork<T> work) {
        Connection txConn = TX.currentConnection();
        try {
            if (txConn != null) {
                return work.run(txConn);
            }
            Connection conn = newConnection();
            try {
                return work.run(conn);
            } finally {
                release(conn);
            }
        } catch (SQLException e) {
            throw sqlError(e, null);
        }
    }

    /** The platform's error for a failed statement; a missing table has code bos.sQLTableNotExist. */
    public static KDException sqlError(SQLException e, String sql) {
        boolean noTable = e.getErrorCode() == 42102 || "42S02".equals(e.getSQLState()) || "42S04".equals(e.getSQLState());
        String msg = e.getMessage() + (sql == null ? "" : " [" + sql + "]");
        return new KDException(e, new ErrorCode(noTable ? "bos.sQLTableNotExist" : "bos.sQLError", msg));
    }

    // ---------------------------------------------------------------- statements

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        update(route, sql, params);
        return true;
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    private static int update(DBRoute route, String sql, Object[] params) {
        return withConnection(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(clean(sql))) {
                bind(ps, params);
                ps.execute();
                return Math.max(ps.getUpdateCount(), 0);
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        if (paramsList == null || paramsList.isEmpty()) {
            return new int[0];
        }
        return withConnection(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(clean(sql))) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return withConnection(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(clean(sql))) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                } catch (SQLException | RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
            }
        });
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSQL(), sql.getParams(), handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
    }

    /** Runs a select and returns its rows in memory; column names are the lower-cased column labels. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> toDataSet(algoKey, rs, null));
    }

    // ---------------------------------------------------------------- ids

    public static long genLongId(String table) {
        return IDS.incrementAndGet();
    }

    public static long[] genLongIds(String table, int count) {
        return genGlobalLongIds(count);
    }

    public static long[] genGlobalLongIds(int count) {
        long last = IDS.addAndGet(count);
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = last - count + 1 + i;
        }
        return ids;
    }

    // ---------------------------------------------------------------- helpers shared with the ORM stand-in

    private static final java.util.regex.Pattern DROP_IDX = java.util.regex.Pattern.compile(
            "(?is)^EXEC\\s+p_DropIdx\\s+'([^']+)'\\s*,\\s*'([^']+)'$");
    private static final java.util.regex.Pattern CREATE_IDX_IF = java.util.regex.Pattern.compile(
            "(?is)^IF\\s+NOT\\s+EXISTS\\s*\\(\\s*SELECT\\s+1\\s+FROM\\s+KSQL_INDEXES\\s+WHERE\\s+KSQL_INDNAME\\s*=\\s*'[^']+'\\s*\\)\\s*CREATE\\s+(UNIQUE\\s+)?INDEX\\s+(\\S+)\\s+(.*)$");

    /** The SQL as H2 runs it: trailing ';' dropped; the two index statements of the platform's SQL dialect
     *  (EXEC p_DropIdx 'idx','table' and IF NOT EXISTS (... KSQL_INDEXES ...) CREATE INDEX) in H2 form. */
    private static String clean(String sql) {
        String s = sql.trim();
        while (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        java.util.regex.Matcher m = DROP_IDX.matcher(s);
        if (m.matches()) {
            return "DROP INDEX IF EXISTS " + m.group(1);
        }
        m = CREATE_IDX_IF.matcher(s);
        if (m.matches()) {
            return "CREATE " + (m.group(1) == null ? "" : "UNIQUE ") + "INDEX IF NOT EXISTS " + m.group(2) + " " + m.group(3);
        }
        return s;
    }

    public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, toJdbc(params[i]));
        }
    }

    public static Object toJdbc(Object v) {
        if (v instanceof Timestamp || v instanceof java.sql.Date) {
            return v;
        }
        if (v instanceof Date) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof Character || v instanceof Enum || v instanceof CharSequence) {
            return v.toString();
        }
        return v;
    }

    /** Reads column i as the plain Java value the platform hands out (Long, Integer, BigDecimal, String, Date, Boolean). */
    public static Object readValue(ResultSet rs, int i) throws SQLException {
        Object v = rs.getObject(i);
        if (v == null) {
            return null;
        }
        if (v instanceof Timestamp || v instanceof java.sql.Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof java.time.LocalDateTime) {
            return new Date(Timestamp.valueOf((java.time.LocalDateTime) v).getTime());
        }
        if (v instanceof Short || v instanceof Byte) {
            return ((Number) v).intValue();
        }
        if (v instanceof java.sql.Clob) {
            return rs.getString(i);
        }
        if (v instanceof Double || v instanceof Float) {
            v = BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof BigDecimal) {
            // drop the column's padding zeros (12.5000000000 -> 12.5, 100.0000000000 -> 100)
            BigDecimal b = ((BigDecimal) v).stripTrailingZeros();
            return b.scale() < 0 ? b.setScale(0) : b;
        }
        return v;
    }

    public static DataType dataTypeOf(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.BigDecimalType;
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.BooleanType;
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIME:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.DateType;
            default:
                return DataType.StringType;
        }
    }

    /** Copies all rows into an in-memory DataSet; names null means the lower-cased column labels. */
    public static DataSet toDataSet(String algoKey, ResultSet rs, String[] names) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        Field[] fields = new Field[n];
        for (int i = 0; i < n; i++) {
            String name = names != null ? names[i] : md.getColumnLabel(i + 1).toLowerCase();
            fields[i] = new Field(name, dataTypeOf(md.getColumnType(i + 1)));
        }
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields));
        while (rs.next()) {
            Object[] row = new Object[n];
            for (int i = 0; i < n; i++) {
                row[i] = readValue(rs, i + 1);
            }
            builder.append(row);
        }
        return builder.build();
    }
}
