/*
 * Tests the aging API end to end. putData saves a book, accounts, per-customer balances and
 * reciprocal records once for all tests, and param builds a query that passes validation. Each
 * test then alters one setting through the chained setters. validateAgingParam returns a message
 * string for a rejected query and null for an accepted one. rows flattens the result of
 * getAgingData into comma-joined strings so that whole tables compare at once, and the row-limit
 * case saves a bill parameter and deletes it in a finally block so the cap does not reach other
 * queries.
 */
package kd.fi.gl.reciprocal.agingservice.util;

import static kd.fi.gl.GLTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.gl.common.CommonResult;
import kd.fi.gl.enums.ResultCode;
import kd.fi.gl.reciprocal.agingservice.AgingQueryParam;
import kd.fi.gl.reciprocal.agingservice.AgingServiceResult;
import kd.fi.gl.util.FlexUtils;

/**
 * The aging API on debit account 17001 (customers f17001) at 2024-03-31, aged 0-30 days.
 * Customer 1 owes 100: 70 from 03-01 (30 days, overdue) and 30 from 03-31 (0 days, undue);
 * customer 2 owes 50: 20 from 03-30 (overdue) and 30 from 01-02 (89 days, out of the range).
 * Account 17003 has an ORDER scheme preferring equal amounts: debits 50 (02-20) and 30 (03-10), a credit 30 (03-20).
 */
class AgingApiUtilTest {

    /**
     * ORG, TABLE and ACCT are used both by the fixture helpers and by param, so a query built by
     * param finds the records saved in putData.
     */
    static final long ORG = 17L, TABLE = 17000L, ACCT = 17001L;

    /**
     * Saves one assist-value combination that maps flex field f17001 to the customer number and
     * returns its id, looked up in the returned map by the same map instance that was saved.
     */
    static long assgrp(long customer) {
        Map<String, Object> values = Map.of("f17001", customer);
        return FlexUtils.batchSaveFlexData(List.of(values), false).get(values);
    }

    static void rec(long id, long assgrp, Date bizdate, long amount) {
        // The period comes from the date, and Date.getMonth is zero-based: a March date gives
        // 2024000 + 2 + 1 = 2024003.
        record("gl_acccurrent", id, ORG, TABLE, ACCT, 2024000L + bizdate.getMonth() + 1, bizdate, amount);
        update("gl_acccurrent", id, "assgrp", assgrp);
    }

    /**
     * The end period 999999999 lies past any period queried here, and the original and local end
     * amounts are equal, just as the expected rows show equal original and local columns.
     */
    static void balance(long id, long assgrp, long amount) {
        save(obj("gl_balance", id, "org", ORG, "booktype", BOOKTYPE, "accounttable", TABLE, "account", ACCT, "assgrp", assgrp,
                "currency", CNY, "period", 2024001L, "endperiod", 999999999L, "endfor", BigDecimal.valueOf(amount),
                "endlocal", BigDecimal.valueOf(amount)));
    }

    @BeforeAll
    static void putData() {
        periods(2024);
        save(obj("bd_accountbookstype", BOOKTYPE, "number", "main"));
        book(ORG, TABLE, 2024003L);
        account(ACCT, ACCT, ORG, TABLE, BEGIN, END, 17001L);
        // Account 17002 gets no initState call, and rejectionsCurrenciesSchemesAndRowLimit uses it
        // to expect a validation message of its own.
        account(17002L, 17002L, ORG, TABLE, BEGIN, END, 17001L);
        initState(17001L, ORG, TABLE, ACCT, true, 2024001L);
        long cust1 = assgrp(1L), cust2 = assgrp(2L);
        // Each balance equals the sum of that customer's records below: 70 + 30 = 100 and 20 + 30
        // = 50.
        balance(17101L, cust1, 100);
        balance(17102L, cust2, 50);
        rec(17201L, cust1, date(2024, 3, 1), 70);
        rec(17202L, cust1, date(2024, 3, 31), 30);
        rec(17203L, cust2, date(2024, 3, 30), 20);
        rec(17204L, cust2, date(2024, 1, 2), 30);
        account(17003L, 17003L, ORG, TABLE, BEGIN, END, 17001L);
        initState(17003L, ORG, TABLE, 17003L, true, 2024001L);
        account(17004L, 17004L, ORG, TABLE, BEGIN, END, 17001L, 17002L);
        initState(17004L, ORG, TABLE, 17004L, true, 2024001L);
        // The scheme uses ORDER mode with equalamountpriority true, and accounts 17003 and 17004
        // are both attached to it, so the ORDER-mode test and the assist-value test both run under
        // this one scheme.
        DynamicObject scheme = obj("gl_reciprocal_scheme", 17001L, "number", "s17", "accounttable", TABLE, "writeoffmode", "ORDER",
                "writeoffway", "0", "verifiorder", "0", "equalamountpriority", true, "enable", true, "createorg", ORG, "useorg", ORG);
        scheme.getDynamicObjectCollection("account").addNew().set("fbasedataid", 17003L);
        scheme.getDynamicObjectCollection("account").addNew().set("fbasedataid", 17004L);
        save(scheme);
        // Each row is {id, month, day, signed amount}, and its period is 2024000 + month: {17213,
        // 3, 20, -30} is a credit of 30 on day 20 of month 3 in period 2024003.
        for (long[] r : new long[][] {{17211L, 2, 20, 50}, {17212L, 3, 10, 30}, {17213L, 3, 20, -30}}) {
            record("gl_acccurrent", r[0], ORG, TABLE, 17003L, 2024000L + r[1], date(2024, (int) r[1], (int) r[2]), r[3]);
            update("gl_acccurrent", r[0], "assgrp", cust1);
        }
    }

    static AgingQueryParam param() {
        // The empty value set under f17001 does not filter: validatedQueryGivesAgingRows still
        // gets both customers, with f17001 as the row key.
        Map<String, java.util.Set<Long>> assgrp = Map.of("f17001", new HashSet<>());
        return new AgingQueryParam().setOrgId(ORG).setBookTypeId(BOOKTYPE).setAccountMasterId(ACCT).setCurrencyId(CNY)
                .setBookedDate(date(2024, 3, 31)).setExpireDate(date(2024, 3, 31)).setCaculateRule(-1)
                .setAgingDayFrom(0).setAgingDayTo(30).setAssgrp(assgrp);
    }

    /**
     * Renders the field names, then one line per row. BigDecimals lose trailing zeros and print
     * without an exponent, so 70.00 becomes "70". Other values go through String.valueOf, so null
     * becomes "null", and a row with no cells becomes "".
     */
    static List<String> rows(CommonResult<AgingServiceResult> result) {
        List<String> rows = new ArrayList<>();
        rows.add(String.join(",", result.getData().getFields()));
        for (Object[] row : result.getData().getRows()) {
            rows.add(Arrays.stream(row).map(v -> v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString()
                    : String.valueOf(v)).reduce((a, b) -> a + "," + b).orElse(""));
        }
        return rows;
    }

    @Test
    void validatedQueryGivesAgingRows() {
        assertEquals("核算组织为空。", AgingApiUtil.validateAgingParam(param().setOrgId(0L)));
        AgingQueryParam param = param();
        assertNull(AgingApiUtil.validateAgingParam(param));
        assertEquals(List.of("f17001,undue,overdue,unduelocal,overduelocal", "1,30,70,30,70", "2,0,20,0,20"),
                rows(AgingApiUtil.getAgingData(param)));
    }

    @Test
    void rejectionsCurrenciesSchemesAndRowLimit() {
        // Id 17999 is saved neither as a book type nor as an account, so each case fails a
        // different check; calculate rule 0 is rejected, while param's -1 is accepted.
        assertEquals("账簿为空。", AgingApiUtil.validateAgingParam(param().setBookTypeId(17999L)));
        assertEquals("科目不符合条件。", AgingApiUtil.validateAgingParam(param().setAccountMasterId(17999L)));
        assertEquals("科目未结束往来余额初始化。", AgingApiUtil.validateAgingParam(param().setAccountMasterId(17002L)));
        assertEquals("账龄段数字不能小于0。", AgingApiUtil.validateAgingParam(param().setAgingDayFrom(-1)));
        assertEquals("账龄规则有误。", AgingApiUtil.validateAgingParam(param().setCaculateRule(0)));
        // all currencies: local amounts only
        AgingQueryParam all = param().setCurrencyId(0L);
        assertNull(AgingApiUtil.validateAgingParam(all));
        assertEquals(List.of("f17001,unduelocal,overduelocal", "1,30,70", "2,0,20"), rows(AgingApiUtil.getAgingData(all)));
        // the ORDER scheme matches the equal 30s and leaves the 50 of 02-20 (40 days) open; FIFO would leave 30 + 20
        AgingQueryParam order = param().setAccountMasterId(17003L).setAgingDayFrom(31).setAgingDayTo(60);
        assertNull(AgingApiUtil.validateAgingParam(order));
        assertEquals(List.of("f17001,undue,overdue,unduelocal,overduelocal", "1,0,50,0,50"), rows(AgingApiUtil.getAgingData(order)));
        // more rows than the limit: no data
        save(obj("gl_bill_param", 17001L, "appid", "83bfebc8000017ac", "paramkey", "fi.gl.aging.service.query.limit", "paramvalue", "1"));
        try {
            AgingQueryParam limited = param();
            assertNull(AgingApiUtil.validateAgingParam(limited));
            CommonResult<AgingServiceResult> result = AgingApiUtil.getAgingData(limited);
            assertEquals(ResultCode.EXCEED.getCode(), result.getCode());
            assertNull(result.getData());
        } finally {
            // Runs even when an assertion fails, so the limit of 1 does not cap the queries of
            // tests that run after this one.
            DeleteServiceHelper.delete("gl_bill_param", new QFilter[] {new QFilter("id", "=", 17001L)});
        }
    }

    @Test
    void rowsMatchEveryRequestedAssistValue() {
        // account 17004 (ORDER scheme s17) checks customers f17001 and f17002; only (1, 5) is asked for
        for (long[] r : new long[][] {{17221L, 1, 5, 10}, {17222L, 1, 6, 20}, {17223L, 2, 5, 40}}) {
            Map<String, Object> values = Map.of("f17001", r[1], "f17002", r[2]);
            record("gl_acccurrent", r[0], ORG, TABLE, 17004L, 2024003L, date(2024, 3, 10), r[3]);
            update("gl_acccurrent", r[0], "assgrp", FlexUtils.batchSaveFlexData(List.of(values), false).get(values));
        }
        AgingQueryParam param = param().setAccountMasterId(17004L)
                .setAssgrp(new TreeMap<>(Map.of("f17001", Set.of(1L), "f17002", Set.of(5L))));
        assertNull(AgingApiUtil.validateAgingParam(param));
        assertEquals(List.of("f17001,f17002,undue,overdue,unduelocal,overduelocal", "1,5,0,10,0,10"),
                rows(AgingApiUtil.getAgingData(param)));
    }
}
