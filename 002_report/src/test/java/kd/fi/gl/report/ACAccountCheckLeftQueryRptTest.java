/*
 * Tests the AC account check left report over a small book of org 26 and account table 26001. The
 * setup saves the months January to May 2026 plus an adjustment period, two assist types, three
 * accheck accounts, their init states and a set of balance rows. param builds a report filter
 * ending at period 2026004 for one account and currency, with one flex filter item per field asked
 * for, and query turns each result row into its string. The tests compare those strings, the
 * report's columns and the error raised for an account whose init has not ended.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.util.FlexUtils;

/**
 * The AC account check left list. Account 26001 ended its reciprocal init in 2026-02, account 26003 in an
 * adjustment period ending 2026-02-28, account 26002 has not ended it.
 */
@SuppressWarnings("unchecked")
class ACAccountCheckLeftQueryRptTest {

    static final long ORG = 26L, TABLE = 26001L;
    /**
     * Each balance call takes the next id from here, starting at 26100, so the rows never collide.
     */
    static long balanceId = 26100L;

    /**
     * values are name/value pairs; an odd count throws ArrayIndexOutOfBoundsException on the last
     * name.
     */
    static DynamicObject save(String entity, long id, Object... values) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        object.set("id", id);
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {object});
        return object;
    }

    static Date date(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    static void balance(long account, long currency, long period, Object assist) {
        // A map of flex field to value is saved as an assist group and its id is looked up by the
        // same map; a Long is taken as a ready group id.
        Object assgrp = assist instanceof Map ? FlexUtils.batchSaveFlexData(List.of((Map<String, Object>) assist), false).get(assist) : assist;
        // End period 999999999 keeps each row open past the query's end period, and endlocal 10
        // keeps it non-zero.
        save("gl_balance", balanceId++, "org", ORG, "booktype", 1L, "accounttable", TABLE, "account", account, "assgrp", assgrp, "currency", currency,
                "period", period, "endperiod", 999999999L, "endlocal", BigDecimal.TEN);
    }

    @BeforeAll
    static void putData() {
        save("bd_periodtype", 1L, "number", "M");
        for (int m = 1; m <= 5; m++) {
            LocalDate begin = LocalDate.of(2026, m, 1);
            save("bd_period", 2026000L + m, "periodyear", 2026, "periodnumber", m, "periodtype", 1L,
                    "begindate", date(begin), "enddate", date(begin.plusMonths(1).minusDays(1)));
        }
        Date feb28 = date(LocalDate.of(2026, 2, 28));
        // Period 2026000 is an adjustment period of the single day 2026-02-28, which is also the
        // end date of February.
        save("bd_period", 2026000L, "periodyear", 2026, "periodtype", 1L, "begindate", feb28, "enddate", feb28, "isadjustperiod", true);
        save("bd_asstacttype", 26001L, "number", "customer", "name", "Customer", "flexfield", "f2601", "valuesource", "bd_customer");
        save("bd_asstacttype", 26002L, "number", "dept", "name", "Dept", "flexfield", "f2602");
        for (long account = 26001L; account <= 26003L; account++) {
            save("bd_accountview", account, "masterid", account, "number", "acct" + account, "accounttable", TABLE,
                    "createorg", ORG, "useorg", ORG, "isleaf", true, "accheck", true, "dc", "1",
                    "startdate", date(LocalDate.of(1900, 1, 1)), "enddate", date(LocalDate.of(2999, 1, 1)));
        }
        save("gl_reci_init_state", 26001L, "org", ORG, "booktype", 1L, "accounttable", TABLE, "account", 26001L,
                "isendinit", true, "endinitperiod", 2026002L);
        save("gl_reci_init_state", 26003L, "org", ORG, "booktype", 1L, "accounttable", TABLE, "account", 26003L,
                "isendinit", true, "endinitperiod", 2026000L);
        // Customer 6 has only a January row, before the init ended in February, and customer 8
        // only a May row, after end period 2026004, so neither shows in the first test's result.
        balance(26001L, 1L, 2026001L, Map.of("f2601", 6L));
        balance(26001L, 1L, 2026001L, Map.of("f2601", 7L));
        balance(26001L, 1L, 2026002L, Map.of("f2601", 7L));
        balance(26001L, 1L, 2026005L, Map.of("f2601", 8L));
        balance(26001L, 1L, 2026003L, Map.of("f2601", 9L, "f2602", 3L));
        // Group 26000 is built by hand from two assist rows, customer 0 and dept 3, to give a
        // balance whose customer is 0 but whose dept is not.
        save("gl_assist_bd", 26001L, "hg", 26000L, "asstype", "f2601", "assval", 0L);
        save("gl_assist_bd", 26002L, "hg", 26000L, "asstype", "f2602", "assval", 3L);
        balance(26001L, 1L, 2026003L, 26000L);
        // Customer 4 is in currency 2, so it shows only when all currencies are asked for.
        balance(26001L, 2L, 2026003L, Map.of("f2601", 4L));
        balance(26002L, 1L, 2026002L, Map.of("f2601", 5L));
        // For 26003 the adjustment period ends 2026-02-28, the same date as February, so the list
        // starts in February: customer 6's January row is left out and only 7 remains.
        balance(26003L, 1L, 2026001L, Map.of("f2601", 6L));
        balance(26003L, 1L, 2026002L, Map.of("f2601", 7L));
    }

    static ReportQueryParam param(long account, String currency, String... flexFields) {
        ReportQueryParam param = new ReportQueryParam();
        param.getFilter().addFilterItem("org", ORG);
        param.getFilter().addFilterItem("booktype", 1L);
        param.getFilter().addFilterItem("accounttable", TABLE);
        param.getFilter().addFilterItem("endperiod", BusinessDataServiceHelper.loadSingle(2026004L, "bd_period"));
        param.getFilter().addFilterItem("account1", BusinessDataServiceHelper.loadSingle(account, "bd_accountview"));
        param.getFilter().addFilterItem("currency", currency);
        for (String field : flexFields) {
            // Only f2602 gets chosen values, the set {3}; any other field is filtered with null
            // values.
            param.getFilter().getFlexFilterItems().add(new FilterItemInfo(field, "f2602".equals(field) ? Set.of(3L) : null));
        }
        return param;
    }

    static List<String> query(ACAccountCheckLeftQueryRpt rpt, ReportQueryParam param) throws Throwable {
        List<String> rows = new ArrayList<>();
        // try-with-resources closes the DataSet once its rows are read.
        try (DataSet ds = rpt.query(param, null)) {
            for (Row row : ds) {
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @Test
    void listsAssistValuesFromEndOfInitToEndPeriod() throws Throwable {
        ACAccountCheckLeftQueryRpt rpt = new ACAccountCheckLeftQueryRpt();
        assertEquals(List.of("[9]", "[7]", "[4]"), query(rpt, param(26001L, "allcurrency", "f2601")));
        // getColumns is read after query and is expected to describe the one flex field that query
        // was given: its key, a caption from the assist type's name and an entity from its value
        // source.
        List<AbstractReportColumn> columns = rpt.getColumns(new ArrayList<>());
        ReportColumn column = (ReportColumn) columns.get(0);
        assertEquals(1, columns.size());
        assertEquals("f2601", column.getFieldKey());
        assertEquals("Customer", column.getCaption().getLocaleValue());
        assertEquals("bd_customer", column.getEntityId());
    }

    @Test
    void rowsFiltersAndInitStates() throws Throwable {
        ACAccountCheckLeftQueryRpt rpt = new ACAccountCheckLeftQueryRpt();
        // a row survives when any column is non-zero; the chosen values and the currency filter the balances
        assertEquals(List.of("[9, 3]", "[0, 3]"), query(rpt, param(26001L, "1", "f2601", "f2602")));
        assertEquals(List.of("[9]", "[7]"), query(rpt, param(26001L, "1", "f2601")));
        // an init ended in an adjustment period starts at the normal period of the same end date
        assertEquals(List.of("[7]"), query(rpt, param(26003L, "basecurrency", "f2601")));
        // 26002 has no init state row, so the query is expected to fail, and the report's message
        // is checked word for word.
        KDBizException e = assertThrows(KDBizException.class, () -> rpt.query(param(26002L, "allcurrency", "f2601"), null));
        assertEquals("该科目还未结束往来余额初始化。", e.getMessage());
    }
}
