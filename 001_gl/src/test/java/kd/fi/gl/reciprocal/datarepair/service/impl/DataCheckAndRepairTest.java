/*
 * Checks four reciprocal check-and-repair units the way the report calls them. Once for all tests,
 * putBooks saves a book, account table org*1000+1, account org*1000+101 and an init state for each
 * org from 20 to 23, then the vouchers, records and logs that each unit should or should not flag.
 * Each test queries through check, which also verifies the unit's grid columns, then repairs by
 * selected ids or by condition and reads the tables back with SQL as semicolon-terminated rows.
 * The check type "check" + org ties a query, repairSelected and repairLogs to one org.
 */
package kd.fi.gl.reciprocal.datarepair.service.impl;

import static kd.fi.gl.GLTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.GLTestData;
import kd.fi.gl.reciprocal.datarepair.service.AbstractDataCheckAndRepairService;

/**
 * The reciprocal data check-and-repair units, called as the check-and-repair report calls them.
 * Each unit has its own org (20-23) with one account whose reciprocal init ended in the given period.
 */
class DataCheckAndRepairTest {

    /**
     * The message that each unit's repairSelected returns for an empty selection in
     * emptySelectionChangesNothingAndAnOrgNeedsItsBook.
     */
    static final String PROMPT = "请选择需要修复的行";

    @BeforeAll
    static void putBooks() {
        periods(2026);
        for (long org = 20; org <= 23; org++) {
            // For org 20 this gives table 20001 and account 20101. voucher, record, log and param
            // derive the same ids from the org, so all helpers address this book and account.
            long table = org * 1000 + 1, account = org * 1000 + 101;
            book(org, table, 2026006L);
            account(account, account, org, table, BEGIN, END);
            // Init ends in period 2026002 for every org except 21, whose end in 2026003 puts its
            // period 1 and 2 records before it.
            initState(org * 1000 + 401, org, table, account, true, org == 21 ? 2026003L : 2026002L);
        }
        // 20: record 20301 (90 for a debit of 100) is written off against 20302 (-50 for a credit of 50, right);
        // 20311 is wrong but before the end-init period; 20321 (20 for 30) is wrong
        voucher(20200L, 20, 2026003L, "C", "1", 20201L, 100, 20202L, -50);
        voucher(20210L, 20, 2026001L, "C", "1", 20211L, 70);
        voucher(20220L, 20, 2026004L, "C", "1", 20221L, 30);
        // The record arguments are amount, balance, status, voucher and entry: 20301 books 90
        // against the entry's 100, and its balance 40 is 90 less the 50 of log 20501.
        record(20301L, 20, 2026003L, 90, 40, "1", 20200L, 20201L);
        record(20302L, 20, 2026003L, -50, 0, "2", 20200L, 20202L);
        record(20311L, 20, 2026001L, 60, 60, "0", 20210L, 20211L);
        record(20321L, 20, 2026004L, 20, 20, "0", 20220L, 20221L);
        log(20501L, 20, 20301L, 20302L, 50);
        // 21: end init in March; 21301 and 21303 (written off against 21302) lie before it
        record(21301L, 21, 2026002L, 100, 100, "0", 0L, 0L);
        record(21302L, 21, 2026003L, -100, -40, "1", 0L, 0L);
        record(21303L, 21, 2026001L, 60, 0, "2", 0L, 0L);
        record(21304L, 21, 2026004L, 10, 10, "0", 0L, 0L);
        log(21501L, 21, 21303L, 21302L, 60);
        // 22: entries 22201 and 22231 have no record; 22202 has one; 22211 is on a voucher in status A,
        // 22241 on one of source type e, 22251 before the end-init period
        voucher(22200L, 22, 2026003L, "C", "1", 22201L, 100, 22202L, -100);
        voucher(22210L, 22, 2026003L, "A", "1", 22211L, 10);
        voucher(22230L, 22, 2026004L, "C", "1", 22231L, -30);
        voucher(22240L, 22, 2026004L, "C", "e", 22241L, 40);
        voucher(22250L, 22, 2026001L, "C", "1", 22251L, 50);
        record(22301L, 22, 2026003L, -100, -100, "0", 22200L, 22202L);
        // a second account of 22, init ended in April, checked first: its April entry 22261 has no record
        account(22102L, 22102L, 22, 22001L, BEGIN, END);
        initState(22402L, 22, 22001L, 22102L, true, 2026004L);
        voucher(22260L, 22, 2026004L, "C", "1", 22261L, 20);
        DynamicObject april = BusinessDataServiceHelper.loadSingle(22260L, "gl_voucher");
        april.getDynamicObjectCollection("entries").get(0).set("account", 22102L);
        save(april);
        // 23: logs of 60 between 23301/23302 (balances 40/-40, right) and 23303/23304 (balances 30/-30, wrong)
        record(23301L, 23, 2026003L, 100, 40, "1", 0L, 0L);
        record(23302L, 23, 2026003L, -100, -40, "1", 0L, 0L);
        record(23303L, 23, 2026003L, 100, 30, "1", 0L, 0L);
        record(23304L, 23, 2026003L, -100, -30, "1", 0L, 0L);
        log(23501L, 23, 23301L, 23302L, 60);
        log(23502L, 23, 23303L, 23304L, 60);
    }

    /** A voucher of the org's book with entries on its account: pairs of entry id and signed amount (debit > 0). */
    static void voucher(long id, long org, long period, String billStatus, String sourceType, long... entries) {
        // The dates fall on day 10 of the period's month: period 2026004 gives 2026004 % 1000 = 4.
        DynamicObject voucher = obj("gl_voucher", id, "org", org, "booktype", BOOKTYPE, "period", period,
                "billstatus", billStatus, "sourcetype", sourceType, "localcur", CNY, "billno", "v" + id,
                "bizdate", date(2026, (int) (period % 1000), 10), "bookeddate", date(2026, (int) (period % 1000), 10));
        // Entries are read in pairs of id and signed amount; an odd count makes entries[i + 1]
        // throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < entries.length; i += 2) {
            // The sign picks the side: -50 gives debit 0, credit 50 and entrydc "-1"; an amount of
            // 0 gives zeros on both sides and also "-1".
            BigDecimal debit = BigDecimal.valueOf(Math.max(entries[i + 1], 0));
            BigDecimal credit = BigDecimal.valueOf(Math.max(-entries[i + 1], 0));
            DynamicObject entry = voucher.getDynamicObjectCollection("entries").addNew();
            // The explicit entry id is what records reference as voucherentry and what the
            // no-record check returns in its entry field.
            entry.set("id", entries[i]);
            entry.set("account", org * 1000 + 101);
            entry.set("currency", CNY);
            entry.set("entrydc", entries[i + 1] > 0 ? "1" : "-1");
            entry.set("debitori", debit);
            entry.set("debitlocal", debit);
            entry.set("creditori", credit);
            entry.set("creditlocal", credit);
            entry.set("eorg", org);
            entry.set("eperiod", period);
        }
        save(voucher);
    }

    static void record(long id, long org, long period, long amount, long balance, String status, long voucher, long entry) {
        // Records are dated day 5 of the period's month, five days before that period's vouchers.
        GLTestData.record("gl_acccurrent", id, org, org * 1000 + 1, org * 1000 + 101, period,
                date(2026, (int) (period % 1000), 5), amount);
        // The original and local balances both get the given balance; orgs 21 and 23 pass voucher
        // and entry 0 for records tied to no voucher.
        update("gl_acccurrent", id, "amountbal", BigDecimal.valueOf(balance), "amountbalfor", BigDecimal.valueOf(balance),
                "status", status, "voucherid", voucher, "voucherentry", entry);
    }

    static void log(long id, long org, long buyer, long writeOff, long amount) {
        // Every log lies in period 2026003, with equal original and local amounts.
        save(obj("gl_reciprocal_log", id, "org", org, "booktype", BOOKTYPE, "accounttable", org * 1000 + 1,
                "account", org * 1000 + 101, "period", 2026003L, "currency", CNY, "localcurrency", CNY,
                "buyerentry", buyer, "writeoffentry", writeOff, "amount", BigDecimal.valueOf(amount),
                "amountfor", BigDecimal.valueOf(amount)));
    }

    /**
     * Sets the org, book type, account table and check type "check" + org, then adds the extra
     * items as key-value pairs. The failing-query cases add a second booktype or accounttable item
     * and expect an exception, so they rely on the later item taking effect.
     */
    static ReportQueryParam param(long org, Object... more) {
        ReportQueryParam param = new ReportQueryParam();
        param.getFilter().addFilterItem("org", org);
        param.getFilter().addFilterItem("booktype", BOOKTYPE);
        param.getFilter().addFilterItem("accounttable", org * 1000 + 1);
        param.getFilter().addFilterItem("checktype", "check" + org);
        for (int i = 0; i < more.length; i += 2) {
            param.getFilter().addFilterItem((String) more[i], more[i + 1]);
        }
        param.getCustomParam().put("pageId", "page" + org);
        return param;
    }

    /** The check's rows (sorted by the field); when there are some, every grid column but the caller's names a field of them. */
    static List<Long> check(AbstractDataCheckAndRepairService unit, ReportQueryParam param, String field) {
        // Runs the check query once; the column checks and the id list below both read this one
        // data set.
        DataSet ds = unit.queryCheckDataSet(param);
        ReportColumn own = new ReportColumn();
        List<String> fields = Arrays.asList(ds.getRowMeta().getFieldNames());
        // A list holding the caller's own column goes in, and the unit must keep that column in
        // what it returns.
        List<AbstractReportColumn> columns = unit.getColums(new ArrayList<>(List.of(own)));
        assertTrue(columns.contains(own));
        // Field names are checked only when there are rows. Each column is cast to ReportColumn,
        // so any other column type fails with ClassCastException.
        for (AbstractReportColumn column : ds.isEmpty() ? List.<AbstractReportColumn>of() : columns) {
            String key = ((ReportColumn) column).getFieldKey();
            assertTrue(column == own || fields.contains(key), key);
        }
        List<Long> ids = ids(ds, field);
        // sort(null) uses natural Long order, so the expected lists are written in ascending id
        // order.
        ids.sort(null);
        return ids;
    }

    static String repairLogs(long org) {
        // Reads the status of each repair log row for the org's check type; "1;" means one row
        // with status 1.
        return rows("select fstatus from t_gl_reci_datarepair_log where fchecktype = ?", "check" + org);
    }

    @Test
    void amountErrorRepairWritesTheEntryAmountBack() {
        AmountErrorUnit unit = new AmountErrorUnit();
        assertEquals(List.of(20301L, 20321L), check(unit, param(20), "id"));
        // querynumber 1 caps the two flagged rows to one.
        assertEquals(1, check(unit, param(20, "querynumber", 1), "id").size());
        // with no org chosen the query number caps the rows as well
        assertEquals(1, check(unit, param(0, "querynumber", 1), "id").size());
        // After the repair of org 20, 20301 and 20321 take their entries' 100 and 30. The
        // write-off with 20302 is undone, so both records get full balances, status 0 and no log.
        // 20311 keeps 60 against its entry's 70 because it lies before the end-init period.
        assertEquals("", unit.repairByCondition(param(20)));
        assertEquals("20301,100,100,100,100,0;20302,-50,-50,-50,-50,0;20311,60,60,60,60,0;20321,30,30,30,30,0;",
                rows("select fid, famountfor, famountbalfor, famount, famountbal, fstatus from t_gl_acccurrent "
                        + "where forgid = 20 order by fid"));
        assertEquals("0;", rows("select count(*) from t_gl_reciprocal_log where forgid = 20"));
        assertEquals(List.of(), check(unit, param(20), "id"));
        assertEquals("1;", repairLogs(20));
    }

    @Test
    void beforeInitPeriodRepairRemovesTheRecords() {
        BeforeInitPeriodUnit unit = new BeforeInitPeriodUnit();
        List<Long> ids = check(unit, param(21), "id");
        assertEquals(List.of(21301L, 21303L), ids);
        // Repairing the flagged ids deletes 21301 and 21303. 21302 gets back the 60 of the removed
        // log, going from -40 to -100, with status 0.
        assertEquals("", unit.repairSelected("check21", ids));
        assertEquals("21302,-100,0;21304,10,0;", rows("select fid, famountbal, fstatus from t_gl_acccurrent "
                + "where forgid = 21 order by fid"));
        assertEquals("0;", rows("select count(*) from t_gl_reciprocal_log where forgid = 21"));
        assertEquals(List.of(), check(unit, param(21), "id"));
        assertEquals("1;", repairLogs(21));
    }

    @Test
    void noAcccurrentRepairCreatesTheRecords() {
        NoAcccurrentUnit unit = new NoAcccurrentUnit();
        assertEquals(List.of(22201L, 22231L, 22261L), check(unit, param(22), "entry"));
        // a query period never starts before each account's own end-init period
        assertEquals(List.of(22201L), check(unit, param(22, "usequeryperiod", true, "startperiod", 2026001L,
                "endperiod", 2026003L), "entry"));
        assertEquals(List.of(22201L, 22231L, 22261L), check(unit, param(22, "usequeryperiod", true,
                "startperiod", 2026001L, "endperiod", 2026006L), "entry"));
        // In this unit the id field holds voucher ids, so selecting voucher 22200 repairs entry
        // 22201 and leaves vouchers 22230 and 22260 flagged.
        assertEquals("", unit.repairSelected("check22", List.of(22200L)));
        assertEquals(List.of(22230L, 22260L), check(unit, param(22), "id"));
        // one voucher a batch: the repair runs on the unit's thread pool
        save(obj("gl_bill_param", 22901L, "appid", "83bfebc8000017ac", "paramkey", "fi.gl.reciprocal.repair.batch",
                "paramvalue", "1"));
        assertEquals("", assertTimeoutPreemptively(Duration.ofMinutes(1), () -> unit.repairByCondition(param(22))));
        assertEquals(List.of(), check(unit, param(22), "id"));
        // New records carry the entry's signed amount as both amount and balance, with status 0.
        // 22202 still has exactly one record.
        assertEquals("22200,22201,100,100,0;22200,22202,-100,-100,0;22230,22231,-30,-30,0;22260,22261,20,20,0;",
                rows("select fvoucherid, fvchentryid, famount, famountbal, fstatus from t_gl_acccurrent "
                        + "where forgid = 22 order by fvchentryid"));
    }

    @Test
    void writeOffAmountErrorRepairMakesBalancesAgreeWithTheLogs() {
        WriteOffAmountErrorUnit unit = new WriteOffAmountErrorUnit();
        assertEquals(List.of(23303L, 23304L), check(unit, param(23), "id"));
        assertEquals("", unit.repairByCondition(param(23)));
        // The repair brings 23303 and 23304 to 100 - 60 = 40 and -40, matching 23301 and 23302,
        // and leaves status 1.
        assertEquals("23301,40,1;23302,-40,1;23303,40,1;23304,-40,1;", rows("select fid, famountbal, fstatus "
                + "from t_gl_acccurrent where forgid = 23 order by fid"));
        assertEquals(List.of(), check(unit, param(23), "id"));
        assertEquals("1;", repairLogs(23));
    }

    @Test
    void emptySelectionChangesNothingAndAnOrgNeedsItsBook() {
        // The record count, the balance sum and the repair-log count are captured before the empty
        // selections, to show that none of the units changes them.
        String before = rows("select count(*), sum(famountbal) from t_gl_acccurrent where forgid between 20 and 23")
                + rows("select count(*) from t_gl_reci_datarepair_log");
        for (AbstractDataCheckAndRepairService unit : List.of(new AmountErrorUnit(), new BeforeInitPeriodUnit(),
                new NoAcccurrentUnit(), new WriteOffAmountErrorUnit())) {
            assertEquals(PROMPT, unit.repairSelected("check0", List.of()));
            ReportQueryParam noBook = param(20);
            // Book type 0 is added after param's own book type, and every unit's query must throw
            // KDBizException.
            noBook.getFilter().addFilterItem("booktype", 0L);
            assertThrows(KDBizException.class, () -> unit.queryCheckDataSet(noBook));
        }
        assertEquals(before, rows("select count(*), sum(famountbal) from t_gl_acccurrent where forgid between 20 and 23")
                + rows("select count(*) from t_gl_reci_datarepair_log"));
        // Only the before-init and write-off units are expected to reject account table 0.
        ReportQueryParam noTable = param(21, "accounttable", 0L);
        assertThrows(KDBizException.class, () -> new BeforeInitPeriodUnit().queryCheckDataSet(noTable));
        assertThrows(KDBizException.class, () -> new WriteOffAmountErrorUnit().queryCheckDataSet(noTable));
    }
}
