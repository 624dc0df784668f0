package kd.fi.gl.balcal.repair;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.fi.gl.util.GLUtil;

/**
 * Shared steps of the balance and cash-flow rebuild: period years, account masters and the
 * period chain of the rows (a row holds from its period up to the next row's period of the same
 * key; the last row up to GLUtil.MAX_PERIOD).
 */
abstract class RepairSupport {

    protected static final DBRoute ROUTE = DBRoute.of("fi");

    /** The year of every period, by period id. */
    protected static Map<Long, Integer> periodYears() {
        Map<Long, Integer> years = new HashMap<>();
        // Reads every period in one query, so later lookups need no further database access.
        try (DataSet ds = DB.queryDataSet("RepairSupport.periodYears", ROUTE, "select fid, fperiodyear from t_bd_period")) {
            for (Row row : ds) {
                years.put(row.getLong("fid"), row.getInteger("fperiodyear"));
            }
        }
        return years;
    }

    /** The year of a period; periods without a year count as year 0. */
    protected static int yearOf(Map<Long, Integer> years, long periodId) {
        Integer year = years.get(periodId);
        // A missing period gives 0 rather than null, so callers can compare years without a null
        // check.
        return year == null ? 0 : year;
    }

    /** Account version id to {master id, account table id}; ids not found map to themselves with table 0. */
    protected static Map<Long, long[]> accountMasters(Collection<Long> accountIds) {
        Map<Long, long[]> map = new HashMap<>();
        // Empty input returns an empty map without running a query.
        if (accountIds.isEmpty()) {
            return map;
        }
        SqlBuilder sql = new SqlBuilder().append("select fid, fmasterid, faccounttableid from t_bd_account where")
                .appendIn(" fid", new ArrayList<>(accountIds));
        try (DataSet ds = DB.queryDataSet("RepairSupport.accountMasters", ROUTE, sql)) {
            for (Row row : ds) {
                long masterId = nz(row.getLong("fmasterid"));
                long id = row.getLong("fid");
                // A null or 0 master id means the version is its own master. For example, fid 42
                // with a null fmasterid maps to {42, table}.
                map.put(id, new long[]{masterId == 0L ? id : masterId, nz(row.getLong("faccounttableid"))});
            }
        }
        return map;
    }

    /** The start period of the org's book of this book type, or 0 when there is no book. */
    protected static long bookStartPeriod(long orgId, long bookTypeId) {
        SqlBuilder sql = new SqlBuilder().append("select fstartperiodid from t_gl_accountbook where forgid = ? and fbookstypeid = ?",
                orgId, bookTypeId);
        try (DataSet ds = DB.queryDataSet("RepairSupport.bookStartPeriod", ROUTE, sql)) {
            // If several books match, only the first row is read.
            return ds.hasNext() ? nz(ds.next().getLong("fstartperiodid")) : 0L;
        }
    }

    /**
     * Sets fendperiodid of every row of the org, book type and assist groups: the period of the
     * next row of the same key, or MAX_PERIOD for the last one.
     */
    protected static void rechain(String table, String[] keyColumns, long orgId, long bookTypeId, List<Object> assgrpIds) {
        String keys = String.join(", ", keyColumns);
        SqlBuilder sql = new SqlBuilder().append("select fid, fperiodid, fendperiodid, " + keys + " from " + table
                + " where forgid = ? and fbooktypeid = ?", orgId, bookTypeId).appendIn(" and fassgrpid", assgrpIds)
                .append(" order by " + keys + ", fperiodid");
        List<Object[]> updates = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("RepairSupport.rechain", ROUTE, sql)) {
            List<Object> prevKey = null;
            long prevId = 0L;
            long prevEnd = 0L;
            while (ds.hasNext()) {
                Row row = ds.next();
                List<Object> key = new ArrayList<>(keyColumns.length);
                for (String col : keyColumns) {
                    key.add(row.get(col));
                }
                long period = row.getLong("fperiodid");
                if (prevKey != null) {
                    // A row ends where the next row of the same key starts. At a key change the
                    // previous row was its key's last, so it runs to MAX_PERIOD. For example,
                    // periods 3, 5 and 8 of one key get ends 5, 8 and MAX_PERIOD.
                    long end = key.equals(prevKey) ? period : GLUtil.MAX_PERIOD;
                    // Only ends that differ are written, so an already correct chain produces no
                    // updates.
                    if (end != prevEnd) {
                        updates.add(new Object[]{end, prevId});
                    }
                }
                prevKey = key;
                prevId = row.getLong("fid");
                prevEnd = nz(row.getLong("fendperiodid"));
            }
            // The last row of the result has no following key change, so it is closed here.
            if (prevKey != null && prevEnd != GLUtil.MAX_PERIOD) {
                updates.add(new Object[]{GLUtil.MAX_PERIOD, prevId});
            }
        }
        // The updates run in one batch after the DataSet is closed. With nothing to change the
        // batch is empty.
        DB.executeBatch(ROUTE, "update " + table + " set fendperiodid = ? where fid = ?", updates);
    }

    protected static long nz(Long value) {
        return value == null ? 0L : value;
    }

    protected static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    protected static List<Long> key(Long... values) {
        List<Long> key = new ArrayList<>(values.length);
        for (Long v : values) {
            // Nulls become 0, so a key built from a null column equals the key built from 0.
            key.add(v == null ? 0L : v);
        }
        return key;
    }

    protected static List<Object> asObjects(Collection<Long> ids) {
        return new ArrayList<>(ids);
    }
}
