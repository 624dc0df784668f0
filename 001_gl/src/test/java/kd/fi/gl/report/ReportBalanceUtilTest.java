/*
 * Checks how ReportBalanceUtil builds subsidiary-ledger rows: balance rows become opening rows,
 * voucher lines become detail rows, and calculateWithPeriodBegin adds period and year total rows
 * carrying running balances. putData seeds the 2027 and 2028 periods, a debit account 27001 with
 * an older version 27010, a credit account 27002, five balance rows in three assist groups and
 * three vouchers. ledger queries balances up to the end period and vouchers inside the range,
 * converts both with the export converters and renders every result row as one string through
 * line, so each test compares plain lists of strings. The remaining tests cover a ten-line
 * voucher, balance-group rows and restoring the flex filter per batch.
 */
package kd.fi.gl.report;

import static kd.fi.gl.GLTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.report.export.convert.AuxPeriodBeginConverter;
import kd.fi.gl.report.export.convert.AuxVoucherConverter;
import kd.fi.gl.report.export.convert.BalanceGroupConverter;
import kd.fi.gl.report.subsidiary.BalanceGroupRow;
import kd.fi.gl.report.subsidiary.SubsidiaryPeriod;
import kd.fi.gl.report.subsidiary.SubsidiaryRow;
import kd.fi.gl.util.FlexUtils;

/**
 * Subsidiary-ledger rows. Debit account 27001 (its voucher lines partly on old version 27010) and credit
 * account 27002 in org 27; assist f27001 value 1 on 27001, 2 on 27002, 3 on a 27001 group without vouchers.
 */
class ReportBalanceUtilTest {

    /**
     * ORG is the org and also the voucher type id of every voucher; TABLE is the account table;
     * BIG is the end period of the latest balance row of each group, above every seeded period.
     */
    static final long ORG = 27L, TABLE = 27001L, BIG = 9999012L;
    /**
     * Balance columns the converters read; the assist value comes out under the alias f27001, the
     * name given in flexFieldNames.
     */
    static final String BAL = "org, account, period, endperiod, currency, beginlocal, endlocal, debitlocal, creditlocal,"
            + " yeardebitlocal, yearcreditlocal, beginfor, endfor, debitfor, creditfor, yeardebitfor, yearcreditfor, count, assgrp.f27001 f27001";
    /**
     * Voucher columns aliased to the names the voucher rows are read by, such as voucherid,
     * debitfor and creditfor.
     */
    static final String VCH = "id voucherid, billno, vouchertype, entries.seq accountseq, bizdate, bookeddate, org,"
            + " entries.assgrp.f27001 f27001, entries.id fentryid, description as desc, entries.account account, entries.entrydc entrydc,"
            + " entries.debitlocal debitlocal, entries.creditlocal creditlocal, entries.currency currency,"
            + " entries.debitori debitfor, entries.creditori creditfor, entries.measureunit measureunit, period";

    /**
     * Saves a combination holding only f27001 = value and returns its id.
     */
    static Long assgrp(long value) {
        Map<String, Object> values = Map.of("f27001", value);
        return FlexUtils.batchSaveFlexData(List.of(values), false).get(values);
    }

    /**
     * Saves a base-currency balance row with endlocal derived as begin + debit - credit, e.g. row
     * 27102: 100 + 50 - 0 = 150; rows of one group chain, each begin equal to the previous row's
     * end.
     */
    static void balance(long id, long account, long assist, long period, long endPeriod, long begin, long debit, long credit,
                        long yearDebit, long yearCredit, int count) {
        save(obj("gl_balance", id, "org", ORG, "booktype", BOOKTYPE, "accounttable", TABLE, "account", account,
                "assgrp", assgrp(assist), "currency", CNY, "period", period, "endperiod", endPeriod,
                "beginlocal", BigDecimal.valueOf(begin), "debitlocal", BigDecimal.valueOf(debit), "creditlocal", BigDecimal.valueOf(credit),
                "endlocal", BigDecimal.valueOf(begin + debit - credit), "yeardebitlocal", BigDecimal.valueOf(yearDebit),
                "yearcreditlocal", BigDecimal.valueOf(yearCredit), "count", count));
    }

    /**
     * Saves a one-line voucher whose business and booked date are the given day of month period %
     * 1000 in 2027; the line is debit ("1") when debit is non-zero, else credit ("-1"), and the
     * entry id equals the voucher id.
     */
    static void voucher(long id, long period, String billNo, int day, long account, long assist, long debit, long credit) {
        DynamicObject voucher = obj("gl_voucher", id, "org", ORG, "booktype", BOOKTYPE, "period", period, "billno", billNo,
                "vouchertype", ORG, "bizdate", date(2027, (int) (period % 1000), day), "bookeddate", date(2027, (int) (period % 1000), day));
        DynamicObject entry = voucher.getDynamicObjectCollection("entries").addNew();
        entry.set("id", id);
        entry.set("seq", 1);
        entry.set("account", account);
        entry.set("assgrp", assgrp(assist));
        entry.set("currency", CNY);
        entry.set("entrydc", debit != 0 ? "1" : "-1");
        entry.set("debitlocal", BigDecimal.valueOf(debit));
        entry.set("creditlocal", BigDecimal.valueOf(credit));
        save(voucher);
    }

    @BeforeAll
    static void putData() {
        periods(2027);
        periods(2028);
        // The older version 27010 of account 27001 is valid until 1 March 2027 and gets its own
        // number; voucher 0002 is booked on it and still lands in group 27_1_acct27001.
        account(27010L, 27001L, ORG, TABLE, BEGIN, date(2027, 3, 1));
        update("bd_accountview", 27010L, "number", "old27001");
        account(27001L, 27001L, ORG, TABLE, date(2027, 3, 1), END);
        account(27002L, 27002L, ORG, TABLE, BEGIN, END);
        // 27002 is a credit account, so its balance of -500 is expected as 500 with direction -1.
        update("bd_accountview", 27002L, "dc", "-1");
        balance(27101L, 27001L, 1, 2027001L, 2027002L, 0, 100, 0, 100, 0, 1);
        balance(27102L, 27001L, 1, 2027002L, 2027004L, 100, 50, 0, 150, 0, 1);
        // Period 2027004 row of group 1: 150 + 30 - 200 = -20, with year debit 100 + 50 + 30 =
        // 180.
        balance(27103L, 27001L, 1, 2027004L, BIG, 150, 30, 200, 180, 200, 2);
        balance(27104L, 27002L, 2, 2027003L, BIG, -500, 0, 100, 0, 600, 1);
        // Group 3 has no vouchers; its opening for 2027003 is 70 + 70 = 140 and its year debit 70
        // shows only on year rows.
        balance(27105L, 27001L, 3, 2027002L, BIG, 70, 70, 0, 70, 0, 1);
        // Bill 0002 is dated day 5 and 0001 day 10; the expected rows list V0002 first, following
        // the day rather than the bill number.
        voucher(27201L, 2027004L, "0002", 5, 27010L, 1, 30, 0);
        voucher(27202L, 2027004L, "0001", 10, 27001L, 1, 0, 200);
        voucher(27203L, 2027003L, "0003", 15, 27002L, 2, 0, 100);
    }

    /** The report parameter as the ledger plug-in prepares it, over the given periods. */
    static ReportQueryParam param(long[] periods, String... flags) {
        ReportQueryParam param = new ReportQueryParam();
        // periods must hold at least one id, in ascending order; the first and last become the
        // filter's start and end period.
        param.getFilter().addFilterItem("startperiod", periods[0]);
        param.getFilter().addFilterItem("endperiod", periods[periods.length - 1]);
        param.getFilter().addFilterItem("currency", "basecurrency");
        for (String flag : flags) {
            param.getFilter().addFilterItem(flag, true);
        }
        Map<Long, SubsidiaryPeriod> periodMap = new LinkedHashMap<>();
        for (long period : periods) {
            // Each period maps to its year (id / 1000) and day 28 of its month (id % 1000), e.g.
            // 2028001 gives year 2028 and 28 January 2028.
            periodMap.put(period, new SubsidiaryPeriod(period, (int) (period / 1000), date((int) (period / 1000), (int) (period % 1000), 28)));
        }
        Map<String, Object> custom = param.getCustomParam();
        custom.put(ReportBalanceUtil.QUERY_PARAM_RPT, new QueryParamRpt(param.getFilter()));
        custom.put("periodMap", periodMap);
        // These texts are what line prints for rows without a voucher number: begin, period and
        // year.
        custom.put("periodVoucherDesc", "period");
        custom.put("yearVoucherDesc", "year");
        custom.put("beginVoucherDesc", "begin");
        custom.put("orgCurLocalMap", Map.of(ORG, CNY));
        custom.put(ReportBalanceUtil.ACCT_MID2ID_MAP, new HashMap<>());
        custom.put(ReportBalanceUtil.ACCT_ID2MID_MAP, new HashMap<>());
        custom.put("flexFieldNames", List.of("f27001"));
        // Voucher type prefix V for org 27, which the rendered rows show before the bill number,
        // e.g. V0002.
        custom.put("vouchertypeMap", Tuple.create(Map.of(ORG, "V"), Map.of(ORG, "01")));
        return param;
    }

    /**
     * Renders a row as type, group key, period, voucher number or else description, debit/credit
     * without trailing zeros, end balance and end direction; in the expected lists type 1 is the
     * opening, 2 a voucher line, 4 a period total and 5 a year total.
     */
    static String line(SubsidiaryRow r) {
        return r.getRowtype() + " " + r.getGroupKey() + " " + r.getPeriodId() + " " + (r.getVoucherNum() != null ? r.getVoucherNum() : r.getVoucherDesc())
                + " " + r.getDebitLocal().stripTrailingZeros().toPlainString() + "/" + r.getCreditLocal().stripTrailingZeros().toPlainString()
                + " " + r.getEndLocal().stripTrailingZeros().toPlainString() + " " + r.getEndDC();
    }

    /**
     * sumBegin picks convertAndSumDataSetToList for the opening rows, otherwise
     * convertDataSetToList followed by groupBalance; both DataSets are closed by
     * try-with-resources before the merge.
     */
    static List<String> ledger(ReportQueryParam param, boolean sumBegin) {
        long start = param.getFilter().getLong("startperiod"), end = param.getFilter().getLong("endperiod");
        List<SubsidiaryRow> begin;
        // Every balance row with period up to the end is passed in, including row 27103 of 2027004
        // when the start is 2027003.
        try (DataSet bal = QueryServiceHelper.queryDataSet("ReportBalanceUtilTest", "gl_balance", BAL,
                new QFilter[] {new QFilter("org", "=", ORG), new QFilter("period", "<=", end)}, null)) {
            begin = sumBegin ? ReportBalanceUtil.convertAndSumDataSetToList(param, bal, new AuxPeriodBeginConverter())
                    : ReportBalanceUtil.groupBalance(ReportBalanceUtil.convertDataSetToList(param, bal, new AuxPeriodBeginConverter()));
        }
        List<SubsidiaryRow> vouchers;
        try (DataSet vch = QueryServiceHelper.queryDataSet("ReportBalanceUtilTest", "gl_voucher", VCH, new QFilter[] {
                new QFilter("org", "=", ORG), new QFilter("period", ">=", start), new QFilter("period", "<=", end)}, null)) {
            vouchers = ReportBalanceUtil.convertDataSetToList(param, vch, new AuxVoucherConverter());
        }
        return ReportBalanceUtil.calculateWithPeriodBegin(param, begin, vouchers).stream().map(ReportBalanceUtilTest::line)
                .collect(Collectors.toList());
    }

    @Test
    void openingVoucherAndTotalRowsWithRunningBalances() {
        // Group 1: opening 150 from the rows before 2027003; March has no vouchers, so its period
        // total is 0/0 and its year total 150/0 from the year amounts; April runs 150 + 30 = 180,
        // then 180 - 200 = -20, shown as 20 with direction -1.
        assertEquals(List.of(
                "1 27_1_acct27001 0 begin 0/0 150 1",
                "4 27_1_acct27001 2027003 period 0/0 150 1", "5 27_1_acct27001 2027003 year 150/0 150 1",
                "2 27_1_acct27001 2027004 V0002 30/0 180 1", "2 27_1_acct27001 2027004 V0001 0/200 20 -1",
                "4 27_1_acct27001 2027004 period 30/200 20 -1", "5 27_1_acct27001 2027004 year 180/200 20 -1",
                "1 27_2_acct27002 0 begin 0/0 500 -1",
                "2 27_2_acct27002 2027003 V0003 0/100 600 -1",
                "4 27_2_acct27002 2027003 period 0/100 600 -1", "5 27_2_acct27002 2027003 year 0/600 600 -1",
                "4 27_2_acct27002 2027004 period 0/0 600 -1", "5 27_2_acct27002 2027004 year 0/600 600 -1",
                "1 27_3_acct27001 0 begin 0/0 140 1",
                "4 27_3_acct27001 2027003 period 0/0 140 1", "5 27_3_acct27001 2027003 year 70/0 140 1",
                "4 27_3_acct27001 2027004 period 0/0 140 1", "5 27_3_acct27001 2027004 year 70/0 140 1"),
                ledger(param(new long[] {2027003L, 2027004L}), true));
    }

    @Test
    void directionYearChangeAndDroppedRows() {
        // begin rows merged by groupBalance; amounts signed in the account's direction; year totals restart in a new
        // year; groups without vouchers dropped (nozeroamount)
        assertEquals(List.of(
                "1 27_1_acct27001 0 begin 0/0 150 1",
                "2 27_1_acct27001 2027004 V0002 30/0 180 1", "2 27_1_acct27001 2027004 V0001 0/200 -20 1",
                "4 27_1_acct27001 2027004 period 30/200 -20 1", "5 27_1_acct27001 2027004 year 180/200 -20 1",
                "4 27_1_acct27001 2028001 period 0/0 -20 1", "5 27_1_acct27001 2028001 year 0/0 -20 1"),
                ledger(param(new long[] {2027004L, 2028001L}, "showdatabydc", "nozeroamount"), false));
        // nozerosumamount: no total rows for periods without vouchers, the year total still counts from the opening
        assertEquals(List.of(
                "1 27_1_acct27001 0 begin 0/0 150 1",
                "2 27_1_acct27001 2027004 V0002 30/0 180 1", "2 27_1_acct27001 2027004 V0001 0/200 20 -1",
                "4 27_1_acct27001 2027004 period 30/200 20 -1", "5 27_1_acct27001 2027004 year 180/200 20 -1",
                "1 27_2_acct27002 0 begin 0/0 500 -1", "2 27_2_acct27002 2027003 V0003 0/100 600 -1",
                "4 27_2_acct27002 2027003 period 0/100 600 -1", "5 27_2_acct27002 2027003 year 0/600 600 -1",
                "1 27_3_acct27001 0 begin 0/0 140 1"),
                ledger(param(new long[] {2027003L, 2027004L}, "nozerosumamount"), true));
    }

    @Test
    void linesOfALongVoucherKeepTheirOrder() {
        // voucher 0004 of February 2028 with ten lines on 27002, line i crediting i
        DynamicObject voucher = obj("gl_voucher", 27204L, "org", ORG, "booktype", BOOKTYPE, "period", 2028002L, "billno", "0004",
                "vouchertype", ORG, "bizdate", date(2028, 2, 5), "bookeddate", date(2028, 2, 5));
        for (int i = 1; i <= 10; i++) {
            DynamicObject entry = voucher.getDynamicObjectCollection("entries").addNew();
            entry.set("account", 27002L);
            entry.set("assgrp", assgrp(2));
            entry.set("currency", CNY);
            entry.set("entrydc", "-1");
            entry.set("creditlocal", BigDecimal.valueOf(i));
        }
        save(voucher);
        assertEquals(IntStream.rangeClosed(1, 10).mapToObj(i -> "2 27_2_acct27002 2028002 V0004 0/" + i + " "
                + (600 + i * (i + 1) / 2) + " -1").collect(Collectors.toList()),
                ledger(param(new long[] {2028002L}), true).stream().filter(l -> l.startsWith("2 ")).collect(Collectors.toList()));
    }

    @Test
    void balanceGroupRowsAndBatchParams() {
        ReportQueryParam param = param(new long[] {2027003L, 2027004L});
        List<String> groups = new ArrayList<>();
        try (DataSet bal = QueryServiceHelper.queryDataSet("ReportBalanceUtilTest", "gl_balance", BAL,
                new QFilter[] {new QFilter("org", "=", ORG)}, "id")) {
            for (Row row : bal) {
                BalanceGroupRow group = new BalanceGroupConverter().convertTo(param, row);
                groups.add(group.getGroupKey() + " " + group.getAccountId() + " " + group.getPeriodId() + " " + group.getCount());
            }
        }
        // keys as the subsidiary rows' keys: no currency part without querying by currency
        assertEquals(List.of("27_1_acct27001 27001 2027001 1", "27_1_acct27001 27001 2027002 1", "27_1_acct27001 27001 2027004 2",
                "27_2_acct27002 27002 2027003 1", "27_3_acct27001 27001 2027002 1"), groups);

        // an org batch leaves the flex filter as it is; another batch restores it from the custom parameters
        param.getFilter().getFlexFilterItems().add(new FilterItemInfo("f27001", List.of(1L)));
        // The custom parameter under the flex field name holds the values to restore: the ACCOUNT
        // batch puts 1 and 2 back, while the ORG batch keeps 1.
        param.getCustomParam().put("f27001", List.of(1L, 2L));
        param.getCustomParam().put("pageId", "page27");
        DataSet batch = Algo.create("t").createDataSetBuilder(new RowMeta(new Field[] {new Field("type", DataType.StringType)}))
                .append("ORG").append("ACCOUNT").build();
        List<Row> rows = new ArrayList<>();
        batch.forEach(rows::add);
        // Only the first batch row, of type ORG, is offered.
        param.setByBatchInfo(() -> rows.subList(0, 1));
        ReportBalanceUtil.clearCustomParam(param);
        assertEquals(List.of(1L), param.getFilter().getFlexFilterItems().get(0).getValue());
        param.setByBatchInfo(() -> rows.subList(1, 2));
        ReportBalanceUtil.clearCustomParam(param);
        assertEquals(List.of(1L, 2L), param.getFilter().getFlexFilterItems().get(0).getValue());
        // After clearCustomParam the param is expected in the report cache under the pageId set
        // above.
        assertSame(param, ReportCacheManager.getInstance().getCache().getReportQueryParam("page27"));
    }
}
