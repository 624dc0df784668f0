/*
 * Rebuilds cash-flow rows for a set of assist groups from the start period on. It deletes their
 * rows, takes each key's year totals and year from the last earlier row, sums non-'A' voucher
 * amounts per item, assist group, currency and period, and writes one row per key and period. Each
 * row carries the period amounts and the running year totals.
 */
package kd.fi.gl.balcal.repair;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Rebuilds the cash-flow amounts (t_gl_cashflow) of main cash-flow assist groups from the
 * vouchers' main cash-flow item, assist group and amount (local amount = amount x local rate, a
 * zero rate counting as 1). A row is kept per item, assist group, currency and period with
 * amounts; it carries the period amount and the year's running total.
 */
public class CashflowRepairService extends RepairSupport {

    private static final Log LOG = LogFactory.getLog(CashflowRepairService.class);

    private static final String TABLE = "t_gl_cashflow";

    private static final String[] KEY_COLUMNS = {"fcfitemid", "fassgrpid", "fcurrencyid"};

    /**
     * Drops the cash-flow rows of the assist groups in the org and book type from startPeriodId on
     * and makes them again from the vouchers, continuing the year totals of the last earlier row.
     */
    public void reCalculateByAssist(long orgId, long bookTypeId, Set<Long> assgrpIds, long startPeriodId, long endPeriodId) {
        // Null or empty input returns before the delete runs.
        if (assgrpIds == null || assgrpIds.isEmpty()) {
            return;
        }
        LOG.info("recalculate cashflow: org {}, booktype {}, assist {}, periods {}..{}", orgId, bookTypeId, assgrpIds,
                startPeriodId, endPeriodId);
        List<Object> ids = asObjects(assgrpIds);
        Map<Long, Integer> years = periodYears();
        // The delete has no upper bound, so every row from startPeriodId on is dropped and rebuilt
        // whatever endPeriodId is.
        DB.execute(ROUTE, new SqlBuilder().append("delete from " + TABLE + " where forgid = ? and fbooktypeid = ? and fperiodid >= ?",
                orgId, bookTypeId, startPeriodId).appendIn(" and fassgrpid", ids));

        // Per key this holds {foreign, local} year totals, and stateYears holds their year. Both
        // come from the last earlier row, since the query reads rows in ascending period order.
        Map<List<Long>, BigDecimal[]> states = new HashMap<>();
        Map<List<Long>, Integer> stateYears = new HashMap<>();
        SqlBuilder prior = new SqlBuilder().append("select fcfitemid, fassgrpid, fcurrencyid, fperiodid, fyearamountfor, fyearamountlocal from "
                + TABLE + " where forgid = ? and fbooktypeid = ? and fperiodid < ?", orgId, bookTypeId, startPeriodId)
                .appendIn(" and fassgrpid", ids).append(" order by fperiodid");
        try (DataSet ds = DB.queryDataSet("CashflowRepairService.prior", ROUTE, prior)) {
            for (Row row : ds) {
                List<Long> k = key(row.getLong("fcfitemid"), row.getLong("fassgrpid"), row.getLong("fcurrencyid"));
                states.put(k, new BigDecimal[]{nz(row.getBigDecimal("fyearamountfor")), nz(row.getBigDecimal("fyearamountlocal"))});
                stateYears.put(k, yearOf(years, row.getLong("fperiodid")));
            }
        }

        Map<List<Long>, TreeMap<Long, BigDecimal[]>> movements = new HashMap<>();
        // Local amount per entry: an amount of 50 at rate 6.5 gives 325, and at a rate of 0 or
        // null it stays 50. Entries without a main item (id 0) are left out.
        SqlBuilder vouchers = new SqlBuilder().append("select v.fperiodid, ve.fmaincfitemid, ve.fmaincfassgrpid, ve.fcurrencyid, "
                + "sum(ve.fmaincfamount) amountfor, "
                + "sum(ve.fmaincfamount * case when coalesce(ve.flocalrate, 0) = 0 then 1 else ve.flocalrate end) amountlocal "
                + "from t_gl_voucherentry ve inner join t_gl_voucher v on ve.fid = v.fid "
                + "where v.forgid = ? and v.fbooktypeid = ? and v.fperiodid >= ? and coalesce(v.fbillstatus, '') <> 'A' "
                + "and ve.fmaincfitemid <> 0", orgId, bookTypeId, startPeriodId).appendIn(" and ve.fmaincfassgrpid", ids)
                .append(" group by v.fperiodid, ve.fmaincfitemid, ve.fmaincfassgrpid, ve.fcurrencyid");
        try (DataSet ds = DB.queryDataSet("CashflowRepairService.vouchers", ROUTE, vouchers)) {
            for (Row row : ds) {
                // The key uses the entry's main cash-flow assist group, the same column the query
                // filters on.
                List<Long> k = key(row.getLong("fmaincfitemid"), row.getLong("fmaincfassgrpid"), row.getLong("fcurrencyid"));
                BigDecimal[] m = movements.computeIfAbsent(k, x -> new TreeMap<>())
                        .computeIfAbsent(row.getLong("fperiodid"), x -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
                m[0] = m[0].add(nz(row.getBigDecimal("amountfor")));
                m[1] = m[1].add(nz(row.getBigDecimal("amountlocal")));
            }
        }

        List<Object[]> inserts = new ArrayList<>();
        for (Map.Entry<List<Long>, TreeMap<Long, BigDecimal[]>> e : movements.entrySet()) {
            List<Long> k = e.getKey();
            // Keys with no earlier row start from zero. The array taken from states is only read,
            // because each step below builds a new array.
            BigDecimal[] yearTotal = states.getOrDefault(k, new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            int stateYear = stateYears.getOrDefault(k, Integer.MIN_VALUE);
            for (Map.Entry<Long, BigDecimal[]> pm : e.getValue().entrySet()) {
                long period = pm.getKey();
                BigDecimal[] m = pm.getValue();
                int year = yearOf(years, period);
                // A new year restarts the totals. With an earlier year total of 500 and 40 in this
                // period, the total becomes 40 if the year changed and 540 if it did not.
                if (year != stateYear) {
                    stateYear = year;
                    yearTotal = new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO};
                }
                yearTotal = new BigDecimal[]{yearTotal[0].add(m[0]), yearTotal[1].add(m[1])};
                // Value order matches the insert's column list; slot 0 is filled with a generated
                // id before the insert.
                inserts.add(new Object[]{0L, orgId, bookTypeId, k.get(0), k.get(1), k.get(2), period, period, m[0], m[1],
                        yearTotal[0], yearTotal[1]});
            }
        }
        if (!inserts.isEmpty()) {
            // Fetches one id per row in a single call, assigned in list order.
            long[] newIds = DB.genLongIds(TABLE, inserts.size());
            for (int i = 0; i < inserts.size(); i++) {
                inserts.get(i)[0] = newIds[i];
            }
            DB.executeBatch(ROUTE, "insert into " + TABLE + " (fid, forgid, fbooktypeid, fcfitemid, fassgrpid, fcurrencyid, fperiodid, "
                    + "fendperiodid, famountfor, famountlocal, fyearamountfor, fyearamountlocal) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    inserts);
        }
        // Runs even when no rows were inserted, scoped by the same assist ids and key columns as
        // the delete.
        rechain(TABLE, KEY_COLUMNS, orgId, bookTypeId, ids);
        LOG.info("recalculated cashflow rows: {}", inserts.size());
    }
}
