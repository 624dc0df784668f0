/*
 * Builds voucher entries on a debit account of org 19 and checks the open items that the real-time
 * write-off service stores. Each entry writes a reciprocal record, a balance-log row and the
 * running end balance of its assist group. The service runs only inside realTime, which turns the
 * bill-parameter switch on and then off again. The stored items, read by items, are compared with
 * hand-traced values and with what the FIFO simulation service returns through fifoItems. The
 * first two tests cover computing from balance logs, recomputing one group after a manual
 * write-off, and repeated passes. The third test checks that the UnAcccurrentUpdateUtil entry
 * points clear the account's running flag.
 */
package kd.fi.gl.business.service.reciprocal.realtime;

import static kd.fi.gl.GLTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.fi.gl.GLTestData;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.reciprocal.UnAcccurrentUpdateUtil;
import kd.fi.gl.business.service.reciprocal.baldeduct.FiFoSimulateParam;
import kd.fi.gl.business.vo.reciprocal.AccountFlexVO;
import kd.fi.gl.business.vo.reciprocal.AccountGroup;
import kd.fi.gl.interfaces.service.reciprocal.IFifoRealTimeWriteOffService;
import kd.fi.gl.interfaces.service.reciprocal.IFifoSimulateService;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.GLUtil;

/**
 * Balance logs turned into the open items the FIFO balance deduction computes, on debit accounts of org 19 with
 * one assist type. The balances are read at 2026-03-31.
 */
class FifoRealTimeWriteOffServiceImplTest {

    /**
     * TYPE is the one assist type of every account here, and "f" + TYPE is the flex field name
     * used by assgrp and fifoItems.
     */
    static final long ORG = 19L, TABLE = 19001L, TYPE = 19020L;
    static final IFifoRealTimeWriteOffService service = GLServiceFactory.getService(IFifoRealTimeWriteOffService.class);
    /**
     * Maps an assist group id to {balance row id, running end amount}. The map is shared by all
     * tests, so each test uses assist groups of its own.
     */
    static final Map<Long, long[]> balances = new HashMap<>();
    /**
     * Record ids and balance-row ids both come from this counter. The first entry of a new group
     * takes 19100 and its balance row takes 19101, so the next entry gets 19102.
     */
    static long nextId = 19100L;

    @BeforeAll
    static void putBook() {
        periods(2026);
        book(ORG, TABLE, 2026003L);
    }

    static void account(long acct) {
        // Registers the account with assist type TYPE. It also saves an account-balance row that
        // is open from March to MAX_PERIOD.
        GLTestData.account(acct, acct, ORG, TABLE, BEGIN, END, TYPE);
        save(obj("gl_acctbalance", acct, "org", ORG, "booktype", BOOKTYPE, "accounttable", TABLE, "account", acct,
                "currency", CNY, "period", 2026003L, "endperiod", GLUtil.MAX_PERIOD));
    }

    static long assgrp(long value) {
        Map<String, Object> values = Collections.singletonMap("f" + TYPE, value);
        // Saves one flex row whose only field is the given value. The same map then serves as the
        // key to look up the id that was saved.
        return FlexUtils.batchSaveFlexData(Collections.singletonList(values), false).get(values);
    }

    /** A voucher entry: its reciprocal record, its balance-log row and the change of its assist group's balance. */
    static long entry(long acct, long assgrp, int month, int day, long amount) {
        // One id serves as the record id, the voucher id and the balance-log row id.
        long id = nextId++;
        record("gl_acccurrent", id, ORG, TABLE, acct, 2026000L + month, date(2026, month, day), amount);
        update("gl_acccurrent", id, "assgrp", assgrp, "voucherid", id);
        // Splits the signed amount into two parts. For example, 100 gives debit 100 and credit 0,
        // and -150 gives debit 0 and credit 150.
        BigDecimal debit = BigDecimal.valueOf(Math.max(amount, 0)), credit = BigDecimal.valueOf(Math.max(-amount, 0));
        save(obj("gl_balance_log", id, "org", ORG, "booktype", BOOKTYPE, "accounttable", TABLE, "account", acct, "currency", CNY,
                "accassgrp", assgrp, "bizdate", date(2026, month, day), "voucherid", id, "debitfor", debit, "debitlocal", debit,
                "creditfor", credit, "creditlocal", credit));
        // The first entry of a group takes the next id for the group's balance row. Later entries
        // of that group add to the same row.
        long[] balance = balances.computeIfAbsent(assgrp, k -> new long[] {nextId++, 0});
        balance[1] += amount;
        // Re-saves the single group row, open from January on, with the cumulative end. Group a
        // after 100, 100 and -150 ends at 50.
        save(obj("gl_balance", balance[0], "org", ORG, "booktype", BOOKTYPE, "accounttable", TABLE, "account", acct, "assgrp", assgrp,
                "currency", CNY, "period", 2026001L, "endperiod", GLUtil.MAX_PERIOD, "endfor", BigDecimal.valueOf(balance[1]),
                "endlocal", BigDecimal.valueOf(balance[1])));
        return id;
    }

    /** Runs with the real-time write-off switch (a bill parameter) on. */
    static void realTime(Runnable run) {
        save(obj("gl_bill_param", 1L, "appid", "83bfebc8000017ac", "paramkey", "fi.gl.realtimeWriteOff.enable", "paramvalue", "true"));
        try {
            run.run();
        } finally {
            // Runs in finally so that the switch goes back to false even when run throws. Without
            // it, later tests would still see it on.
            save(obj("gl_bill_param", 1L, "appid", "83bfebc8000017ac", "paramkey", "fi.gl.realtimeWriteOff.enable", "paramvalue", "false"));
        }
    }

    /** The stored open items as "record id,balance;". */
    static String items(long acct) {
        // Ordering by record id matches the id order of fifoItems, so the two strings can be
        // compared directly.
        return rows("select frecordid, famountbal from t_gl_unacccurrent where faccountid = ? order by frecordid", acct);
    }

    /** The open items the FIFO balance deduction computes from the records, in the same form. */
    static String fifoItems(long acct) {
        FiFoSimulateParam param = new FiFoSimulateParam().setOrgId(ORG).setBookTypeId(BOOKTYPE).setAcctTableId(TABLE).setAccountId(acct)
                .setAcctDc(1).setBookedDate(date(2026, 3, 31)).setQueryEndPeriodId(2026003L);
        List<AccountFlexVO> flex = new ArrayList<>(Collections.singletonList(new AccountFlexVO("f" + TYPE, new HashSet<>())));
        StringBuilder b = new StringBuilder();
        try (DataSet ds = GLServiceFactory.getService(IFifoSimulateService.class).executeSimulateDetailResult(param, flex)
                .orderBy(new String[] {"id"})) {
            for (Row row : ds) {
                // stripTrailingZeros with toPlainString turns a scaled amount such as 50.00 into
                // "50", the form the asserted strings use.
                b.append(row.getLong("id")).append(',').append(row.getBigDecimal("amountbal").stripTrailingZeros().toPlainString()).append(';');
            }
        }
        return b.toString();
    }

    @Test
    void balanceLogsBecomeTheOpenItemsTheFifoDeductionComputes() {
        long acct = 19010L, a = assgrp(19041L), b = assgrp(19042L);
        account(acct);
        // Group a gets debits of 100 and 100, then a credit of 150. Under FIFO the credit uses all
        // of d1 and 50 of d2, leaving 50 on d2.
        long d1 = entry(acct, a, 1, 10, 100), d2 = entry(acct, a, 2, 10, 100);
        entry(acct, a, 3, 5, -150);
        long d3 = entry(acct, b, 2, 20, 80);
        realTime(() -> service.calculateBalanceLog(ORG, BOOKTYPE));
        // a: the credit used up d1 and half of d2, the origin point; b: d3 open in full
        assertEquals(d2 + ",50,1;" + d3 + ",80,1;",
                rows("select frecordid, famountbal, fisoriginpoint from t_gl_unacccurrent where faccountid = ? order by frecordid", acct));
        assertEquals(fifoItems(acct), items(acct));
        // After the pass, no balance-log row of the account is left unmarked as calculated.
        assertEquals("0;", rows("select count(*) from t_gl_balance_log where faccountid = ? and facccalculated = '0'", acct));
        // d2 written off by hand: recomputing group a moves its open part to d1
        update("gl_acccurrent", d2, "status", "2");
        // Only group a is recomputed, so d3 keeps its 80.
        realTime(() -> service.calculateUnAcccurrentStatus(ORG, BOOKTYPE, TABLE, acct, CNY, Collections.singleton(a)));
        assertEquals(d1 + ",50;" + d3 + ",80;", items(acct));
        assertEquals(fifoItems(acct), items(acct));
    }

    @Test
    void crossedBackDatedAndOppositeEntriesAreSimulatedAgain() {
        long acct = 19011L, a = assgrp(19043L);
        account(acct);
        long d = entry(acct, a, 1, 10, 100);
        // The account balance is 100 - 40 = 60, all held by d.
        entry(acct, a, 2, 10, -40);
        Runnable pass = () -> realTime(() -> service.calculateBalanceLog(ORG, BOOKTYPE));
        // both sides in one pass
        pass.run();
        assertEquals(d + ",60;", items(acct));
        // a debit dated before d and before the write-off date: d takes the whole balance
        entry(acct, a, 1, 5, 30);
        pass.run();
        // The balance is 60 + 30 = 90, still all on d.
        assertEquals(d + ",90;", items(acct));
        // a credit against the debit balance
        entry(acct, a, 3, 10, -50);
        pass.run();
        // The balance is 90 - 50 = 40.
        assertEquals(d + ",40;", items(acct));
        assertEquals(fifoItems(acct), items(acct));
        // a later debit on the balance side is added open in full; the origin point stays
        long e = entry(acct, a, 3, 20, 25);
        pass.run();
        assertEquals(d + ",40,1;" + e + ",25,0;",
                rows("select frecordid, famountbal, fisoriginpoint from t_gl_unacccurrent where faccountid = ? order by frecordid", acct));
        assertEquals(fifoItems(acct), items(acct));
    }

    @Test
    void flaggedAccountsAreHandedOnAndUnflagged() {
        long acct = 19012L, a = assgrp(19044L);
        account(acct);
        long d = entry(acct, a, 1, 10, 70);
        // After the account is recalculated, the flag checked next is expected to be cleared.
        realTime(() -> UnAcccurrentUpdateUtil.asyncReCalUnAcccurrent(ORG, BOOKTYPE, TABLE, acct));
        assertEquals(d + ",70;", items(acct));
        assertFalse(UnAcccurrentUpdateUtil.isRuningRealTimeWriteOff(ORG, BOOKTYPE, acct));
        entry(acct, a, 2, 10, -30);
        // One account group, with group a in the left set and an empty right set.
        Map<AccountGroup, Pair<Set<Long>, Set<Long>>> group = Collections.singletonMap(
                AccountGroup.of(ORG, BOOKTYPE, TABLE, acct, CNY), Pair.of(Collections.singleton(a), Collections.emptySet()));
        realTime(() -> {
            // The account is first handed on as being calculated, then computed with its status
            // deleted. The assertions expect the item reduced from 70 to 40 and the flag cleared.
            UnAcccurrentUpdateUtil.ongoingCalculateAccount(group);
            UnAcccurrentUpdateUtil.asyncCalAndDeleteStatus(group);
        });
        assertEquals(d + ",40;", items(acct));
        assertFalse(UnAcccurrentUpdateUtil.isRuningRealTimeWriteOff(ORG, BOOKTYPE, acct));
    }
}
