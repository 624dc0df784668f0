/*
 * Rebuilds balance rows for a set of assist groups in four steps. It deletes their rows from the
 * start period on, seeds a running state per key from the last earlier row or the opening balance,
 * adds up non-'A' voucher movements per key and period, and writes one row per key and period.
 * Voucher and opening rows are buffered first so their account ids can be resolved in one lookup.
 * Running state is kept per key and carried through periods in ascending order.
 */
package kd.fi.gl.balcal.repair;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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
 * Rebuilds the balances (t_gl_balance) of assist groups from the vouchers. A balance row is kept
 * per account table, account master, assist group, currency, unit and period with movements; it
 * holds from its period up to the next row's period.
 */
public class BalanceRepairService extends RepairSupport {

    private static final Log LOG = LogFactory.getLog(BalanceRepairService.class);

    private static final String TABLE = "t_gl_balance";

    private static final String[] KEY_COLUMNS = {"faccounttableid", "faccountid", "fassgrpid", "fcurrencyid", "fmeasureunit"};

    /**
     * Rebuilds the balances of the assist groups in the org and book type from startPeriodId on:
     * their rows from that period are dropped and made again from the state before it (the last
     * earlier row, else the opening balance) and the vouchers from that period on. Rows after
     * endPeriodId are rebuilt too, so the carried amounts stay right.
     */
    public void reCalculateByAssist(long orgId, long bookTypeId, Set<Long> assgrpIds, long startPeriodId, long endPeriodId) {
        // Null or empty input returns before anything is deleted.
        if (assgrpIds == null || assgrpIds.isEmpty()) {
            return;
        }
        LOG.info("recalculate balance: org {}, booktype {}, assist {}, periods {}..{}", orgId, bookTypeId, assgrpIds,
                startPeriodId, endPeriodId);
        List<Object> ids = asObjects(assgrpIds);
        Map<Long, Integer> years = periodYears();
        // The delete has no upper bound, so endPeriodId never limits which rows are dropped or
        // rebuilt.
        DB.execute(ROUTE, new SqlBuilder().append("delete from " + TABLE + " where forgid = ? and fbooktypeid = ? and fperiodid >= ?",
                orgId, bookTypeId, startPeriodId).appendIn(" and fassgrpid", ids));

        Map<List<Long>, State> states = new HashMap<>();
        // Rows are read in ascending period order, so states.put leaves the last earlier row of
        // each key. For example, rows in periods 3 and 5 leave period 5's state.
        SqlBuilder prior = new SqlBuilder().append("select faccounttableid, faccountid, fassgrpid, fcurrencyid, fmeasureunit, fperiodid, "
                + "fendfor, fendlocal, fendqty, fyeardebitfor, fyeardebitlocal, fyearcreditfor, fyearcreditlocal from " + TABLE
                + " where forgid = ? and fbooktypeid = ? and fperiodid < ?", orgId, bookTypeId, startPeriodId)
                .appendIn(" and fassgrpid", ids).append(" order by fperiodid");
        try (DataSet ds = DB.queryDataSet("BalanceRepairService.prior", ROUTE, prior)) {
            for (Row row : ds) {
                State s = new State(yearOf(years, row.getLong("fperiodid")));
                s.endFor = nz(row.getBigDecimal("fendfor"));
                s.endLocal = nz(row.getBigDecimal("fendlocal"));
                s.endQty = nz(row.getBigDecimal("fendqty"));
                s.yearDebitFor = nz(row.getBigDecimal("fyeardebitfor"));
                s.yearDebitLocal = nz(row.getBigDecimal("fyeardebitlocal"));
                s.yearCreditFor = nz(row.getBigDecimal("fyearcreditfor"));
                s.yearCreditLocal = nz(row.getBigDecimal("fyearcreditlocal"));
                states.put(key(row.getLong("faccounttableid"), row.getLong("faccountid"), row.getLong("fassgrpid"),
                        row.getLong("fcurrencyid"), row.getLong("fmeasureunit")), s);
            }
        }

        Map<List<Long>, TreeMap<Long, Movement>> movements = new HashMap<>();
        // Both row kinds are kept in memory until accountIds is complete, so accountMasters runs
        // once for all accounts.
        List<Row> initRows = new ArrayList<>();
        List<Row> voucherRows = new ArrayList<>();
        Set<Long> accountIds = new HashSet<>();
        SqlBuilder init = new SqlBuilder().append("select faccounttableid, faccountid, fassgrpid, fcurrencyid, fmeasureunitid, "
                + "fbeginfor, fbeginlocal, fbeginqty, fyeardebitfor, fyeardebitlocal, fyearcreditfor, fyearcreditlocal "
                + "from t_gl_initbalance where forgid = ? and fbooktypeid = ?", orgId, bookTypeId).appendIn(" and fassgrpid", ids);
        try (DataSet ds = DB.queryDataSet("BalanceRepairService.init", ROUTE, init)) {
            for (Row row : ds) {
                initRows.add(row);
                accountIds.add(row.getLong("faccountid"));
            }
        }
        SqlBuilder vouchers = new SqlBuilder().append("select v.fperiodid, ve.faccountid, ve.fassgrpid, ve.fcurrencyid, ve.fmeasureunit, "
                + "sum(ve.foriginaldebit) debitfor, sum(ve.flocaldebit) debitlocal, sum(ve.foriginalcredit) creditfor, "
                + "sum(ve.flocalcredit) creditlocal, count(1) cnt from t_gl_voucherentry ve inner join t_gl_voucher v on ve.fid = v.fid "
                + "where v.forgid = ? and v.fbooktypeid = ? and v.fperiodid >= ? and coalesce(v.fbillstatus, '') <> 'A'",
                orgId, bookTypeId, startPeriodId).appendIn(" and ve.fassgrpid", ids)
                .append(" group by v.fperiodid, ve.faccountid, ve.fassgrpid, ve.fcurrencyid, ve.fmeasureunit");
        try (DataSet ds = DB.queryDataSet("BalanceRepairService.vouchers", ROUTE, vouchers)) {
            for (Row row : ds) {
                voucherRows.add(row);
                accountIds.add(row.getLong("faccountid"));
            }
        }
        Map<Long, long[]> accounts = accountMasters(accountIds);

        for (Row row : voucherRows) {
            // The pair is used as account (element 0) and account table (element 1). An id not
            // found keeps itself with account table 0.
            long[] acct = accounts.getOrDefault(row.getLong("faccountid"), new long[]{row.getLong("faccountid"), 0L});
            List<Long> k = key(acct[1], acct[0], row.getLong("fassgrpid"), row.getLong("fcurrencyid"), row.getLong("fmeasureunit"));
            // TreeMap keeps each key's periods ascending, which the running-balance loop below
            // relies on.
            Movement m = movements.computeIfAbsent(k, x -> new TreeMap<>()).computeIfAbsent(row.getLong("fperiodid"), x -> new Movement());
            m.debitFor = m.debitFor.add(nz(row.getBigDecimal("debitfor")));
            m.debitLocal = m.debitLocal.add(nz(row.getBigDecimal("debitlocal")));
            m.creditFor = m.creditFor.add(nz(row.getBigDecimal("creditfor")));
            m.creditLocal = m.creditLocal.add(nz(row.getBigDecimal("creditlocal")));
            // Adds up the entry counts of every row folded into this key and period.
            m.count += row.getLong("cnt");
        }

        // opening balances count only for keys without an earlier row; they open at the book's start period
        // (not before the start period), or without a book at the key's first voucher period
        long bookStart = bookStartPeriod(orgId, bookTypeId);
        for (Row row : initRows) {
            long[] acct = accounts.getOrDefault(row.getLong("faccountid"),
                    new long[]{row.getLong("faccountid"), nz(row.getLong("faccounttableid"))});
            List<Long> k = key(acct[1], acct[0], row.getLong("fassgrpid"), row.getLong("fcurrencyid"), row.getLong("fmeasureunitid"));
            // A key with an earlier balance row already has its state, so its opening balance is
            // ignored.
            if (states.containsKey(k)) {
                continue;
            }
            TreeMap<Long, Movement> keyMovements = movements.computeIfAbsent(k, x -> new TreeMap<>());
            // For example, with book start 5 and start period 7 the state opens at 7. With no book
            // start and voucher periods {8, 9} it opens at 8, and with no vouchers it opens at the
            // start period.
            long openPeriod = bookStart != 0L ? Math.max(bookStart, startPeriodId)
                    : keyMovements.isEmpty() ? startPeriodId : keyMovements.firstKey();
            // The state's year is the open period's year, so the opening year totals keep adding
            // up within that year.
            State s = new State(yearOf(years, openPeriod));
            s.endFor = nz(row.getBigDecimal("fbeginfor"));
            s.endLocal = nz(row.getBigDecimal("fbeginlocal"));
            s.endQty = nz(row.getBigDecimal("fbeginqty"));
            s.yearDebitFor = nz(row.getBigDecimal("fyeardebitfor"));
            s.yearDebitLocal = nz(row.getBigDecimal("fyeardebitlocal"));
            s.yearCreditFor = nz(row.getBigDecimal("fyearcreditfor"));
            s.yearCreditLocal = nz(row.getBigDecimal("fyearcreditlocal"));
            states.put(k, s);
            // This guarantees a row at the open period even without vouchers there, carrying the
            // opening balance with zero movement.
            keyMovements.putIfAbsent(openPeriod, new Movement());
        }

        List<Object[]> inserts = new ArrayList<>();
        for (Map.Entry<List<Long>, TreeMap<Long, Movement>> e : movements.entrySet()) {
            List<Long> k = e.getKey();
            // A key with neither an earlier row nor an opening balance starts from zero. Because
            // no period's year can equal Integer.MIN_VALUE, its first period always resets the
            // year totals.
            State s = states.computeIfAbsent(k, x -> new State(Integer.MIN_VALUE));
            for (Map.Entry<Long, Movement> pm : e.getValue().entrySet()) {
                long period = pm.getKey();
                Movement m = pm.getValue();
                int year = yearOf(years, period);
                // On a new year the year totals restart. A key whose last row lies in an earlier
                // year sums only this period's debits and credits.
                if (year != s.year) {
                    s.year = year;
                    s.yearDebitFor = s.yearDebitLocal = s.yearCreditFor = s.yearCreditLocal = BigDecimal.ZERO;
                }
                BigDecimal beginFor = s.endFor;
                BigDecimal beginLocal = s.endLocal;
                s.yearDebitFor = s.yearDebitFor.add(m.debitFor);
                s.yearDebitLocal = s.yearDebitLocal.add(m.debitLocal);
                s.yearCreditFor = s.yearCreditFor.add(m.creditFor);
                s.yearCreditLocal = s.yearCreditLocal.add(m.creditLocal);
                // End = begin + debit − credit. For example, begin 100, debit 30 and credit 10
                // give 120.
                s.endFor = beginFor.add(m.debitFor).subtract(m.creditFor);
                s.endLocal = beginLocal.add(m.debitLocal).subtract(m.creditLocal);
                // Slot 0 stays 0 until ids are generated, and the value order must match the
                // insert's column list. fperiodid and fendperiodid both get the row's own period.
                inserts.add(new Object[]{0L, orgId, bookTypeId, k.get(0), k.get(1), k.get(2), k.get(3), k.get(4), period, period,
                        beginFor, beginLocal, m.debitFor, m.debitLocal, m.creditFor, m.creditLocal, s.yearDebitFor, s.yearDebitLocal,
                        s.yearCreditFor, s.yearCreditLocal, s.endFor, s.endLocal, s.endQty, s.endQty, (int) m.count});
            }
        }
        if (!inserts.isEmpty()) {
            // Ids are fetched once for all rows, then written into slot 0 in insert order.
            long[] newIds = DB.genLongIds(TABLE, inserts.size());
            for (int i = 0; i < inserts.size(); i++) {
                inserts.get(i)[0] = newIds[i];
            }
            DB.executeBatch(ROUTE, "insert into " + TABLE + " (fid, forgid, fbooktypeid, faccounttableid, faccountid, fassgrpid, "
                    + "fcurrencyid, fmeasureunit, fperiodid, fendperiodid, fbeginfor, fbeginlocal, fdebitfor, fdebitlocal, fcreditfor, "
                    + "fcreditlocal, fyeardebitfor, fyeardebitlocal, fyearcreditfor, fyearcreditlocal, fendfor, fendlocal, fbeginqty, "
                    + "fendqty, fcount) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", inserts);
        }
        // Runs even when nothing was inserted, with the same key columns and assist ids that
        // scoped the delete.
        rechain(TABLE, KEY_COLUMNS, orgId, bookTypeId, ids);
        LOG.info("recalculated balance rows: {}", inserts.size());
    }

    /** The balance of one key after the last period handled. */
    private static class State {
        /**
         * Year of the last period handled; the rebuild loop compares it against each period's year
         * to reset the year totals.
         */
        private int year;
        private BigDecimal endFor = BigDecimal.ZERO;
        private BigDecimal endLocal = BigDecimal.ZERO;
        private BigDecimal endQty = BigDecimal.ZERO;
        private BigDecimal yearDebitFor = BigDecimal.ZERO;
        private BigDecimal yearDebitLocal = BigDecimal.ZERO;
        private BigDecimal yearCreditFor = BigDecimal.ZERO;
        private BigDecimal yearCreditLocal = BigDecimal.ZERO;

        private State(int year) {
            this.year = year;
        }
    }

    /** The voucher movements of one key in one period. */
    private static class Movement {
        private BigDecimal debitFor = BigDecimal.ZERO;
        private BigDecimal debitLocal = BigDecimal.ZERO;
        private BigDecimal creditFor = BigDecimal.ZERO;
        private BigDecimal creditLocal = BigDecimal.ZERO;
        /**
         * Summed as a long but written to fcount as an int.
         */
        private long count;
    }
}
