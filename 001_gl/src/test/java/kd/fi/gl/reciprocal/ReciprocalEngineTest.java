package kd.fi.gl.reciprocal;

import static kd.fi.gl.GLTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.lock.Lock;
import kd.fi.gl.lock.LockKey;

/**
 * Automatic write-off by scheme through ReciprocalEngine.call(), ORDER mode on org 11 and
 * BALANCE (first-in first-out) mode on org 12, each account with its own scheme.
 */
class ReciprocalEngineTest {

    /**
     * The account table of org n is n * 1000 + 1. USER is the id that appears as writer in the
     * logs.
     */
    static final long T11 = 11001L, T12 = 12001L, USER = 11999L;

    /** The platform's time and user services handed to the permission filter by class name. */
    public static class TimeService implements ITimeService {
    }

    public static class UserService implements IUserService {
    }

    @BeforeAll
    static void setUp() {
        periods(2026);
        book(11L, T11, 2026001L);
        book(12L, T12, 2026001L);
        for (long a : new long[] {11101L, 11102L, 11103L, 11104L, 11105L, 11106L, 11107L, 11108L, 12101L, 12102L, 12103L, 12104L}) {
            // Org and table follow from the account number, e.g. 11101 gives org 11 and table
            // 11001.
            account(a, a, a / 1000, a / 1000 * 1000 + 1, BEGIN, END);
        }
        // org 11: ORDER mode on account 11101 (a second assist group, 11902, holds debits only)
        rec(11301L, 11101L, 11901L, 5, 100, "");
        rec(11302L, 11101L, 11901L, 10, 50, "");
        rec(11303L, 11101L, 11901L, 15, -120, "");
        rec(11304L, 11101L, 11902L, 6, 30, "");
        // order by business date (11102) or by business number (11103)
        for (long a = 11102L, id = 11310L; a <= 11103L; a++, id += 10) {
            rec(id, a, 11901L, 5, 100, "x");
            rec(id + 1, a, 11901L, 20, -60, "b");
            rec(id + 2, a, 11901L, 25, -60, "a");
        }
        // equal amounts first (11104), equal amounts only (11105)
        for (long a = 11104L, id = 11330L; a <= 11105L; a++, id += 10) {
            rec(id, a, 11901L, 5, 100, "");
            rec(id + 1, a, 11901L, 6, 70, "");
            rec(id + 2, a, 11901L, 7, -70, "");
            rec(id + 3, a, 11901L, 8, -30, "");
        }
        // same business number only (11106)
        rec(11350L, 11106L, 11901L, 5, 50, "p");
        rec(11351L, 11106L, 11901L, 6, -50, "q");
        rec(11352L, 11106L, 11901L, 7, -50, "p");
        // The arguments are verifiorder "0" by business date and "1" by business number, then
        // equal amounts first, equal amounts only, and different business numbers allowed.
        scheme(11201L, T11, 11101L, "ORDER", "0", false, false, false);
        scheme(11202L, T11, 11102L, "ORDER", "0", false, false, true);
        scheme(11203L, T11, 11103L, "ORDER", "1", false, false, true);
        scheme(11204L, T11, 11104L, "ORDER", "0", true, false, false);
        scheme(11205L, T11, 11105L, "ORDER", "0", false, true, false);
        scheme(11206L, T11, 11106L, "ORDER", "0", false, false, false);
        // unposted vouchers excluded (11107): the credit of the unposted voucher 11802 stays open
        rec(11360L, 11107L, 11901L, 5, 40, "");
        rec(11361L, 11107L, 11901L, 6, -40, "");
        rec(11362L, 11107L, 11901L, 9, -40, "");
        voucher(11801L, 11360L, true);
        voucher(11802L, 11361L, false);
        scheme(11207L, T11, 11107L, "ORDER", "0", false, false, false);
        update("gl_reciprocal_scheme", 11207L, "excluunpostvoucher", true);
        // no write-off for empty business numbers (11108): the pair without one stays open
        rec(11370L, 11108L, 11901L, 5, 50, "");
        rec(11371L, 11108L, 11901L, 6, -50, "");
        rec(11372L, 11108L, 11901L, 7, 30, "K1");
        rec(11373L, 11108L, 11901L, 8, -30, "K1");
        scheme(11208L, T11, 11108L, "ORDER", "0", false, false, false);
        update("gl_reciprocal_scheme", 11208L, "noverifibusinoempty", true);
        // org 12: BALANCE mode on account 12101, the lock on 12102
        rec(12301L, 12101L, 12901L, 5, 100, "");
        rec(12302L, 12101L, 12901L, 10, 50, "");
        rec(12303L, 12101L, 12901L, 15, -120, "");
        rec(12304L, 12101L, 12901L, 20, 40, "");
        rec(12305L, 12101L, 12901L, 25, -10, "");
        rec(12310L, 12102L, 12901L, 5, 10, "");
        rec(12311L, 12102L, 12901L, 6, -10, "");
        scheme(12201L, T12, 12101L, "BALANCE", null, false, false, false);
        scheme(12202L, T12, 12102L, "BALANCE", null, false, false, false);
    }

    /** An open record of the account in January 2026; its org and table follow from the account. */
    static void rec(long id, long account, long assgrp, int day, long amount, String bizNum) {
        long org = account / 1000, table = org * 1000 + 1;
        record("gl_acccurrent", id, org, table, account, 2026001L, date(2026, 1, day), amount);
        // voucherid 0 ties the record to no voucher until voucher() points it at one.
        update("gl_acccurrent", id, "assgrp", assgrp, "biznum", bizNum, "voucherid", 0L);
    }

    /** A voucher of org 11 with one entry on the record's account, which then points at it. */
    static void voucher(long id, long record, boolean posted) {
        DynamicObject voucher = obj("gl_voucher", id, "org", 11L, "booktype", BOOKTYPE, "period", 2026001L, "ispost", posted);
        DynamicObject entry = voucher.getDynamicObjectCollection("entries").addNew();
        entry.set("id", id + 100);
        entry.set("account", 11107L);
        save(voucher);
        // The record now refers to the voucher and to its entry, whose id is id + 100.
        update("gl_acccurrent", record, "voucherid", id, "voucherentry", id + 100);
    }

    static void scheme(long id, long table, long account, String mode, String order, boolean equalFirst,
                       boolean equalOnly, boolean diffBizNo) {
        DynamicObject scheme = obj("gl_reciprocal_scheme", id, "number", "s" + id, "accounttable", table,
                "writeoffmode", mode, "writeoffway", "0", "verifiorder", order, "equalamountpriority", equalFirst,
                "moneyequacanverfi", equalOnly, "verifidiffbusino", diffBizNo, "enable", true,
                "createorg", table / 1000, "useorg", table / 1000);
        scheme.getDynamicObjectCollection("account").addNew().set("fbasedataid", account);
        save(scheme);
    }

    /** The schemes of the accounts as the platform's task of user USER loads and completes them, run by the engine. */
    static boolean run(long org, long... accounts) throws Exception {
        List<Long> accts = Arrays.stream(accounts).boxed().toList();
        // One scheme per account, which the assertion below checks before any run.
        List<ReciprocalScheme> schemes = ReciprocalUtils.loadRcpSchemes(org, org * 1000 + 1, accts, 0L);
        assertEquals(accounts.length, schemes.size());
        for (ReciprocalScheme s : schemes) {
            s.setBookType(BOOKTYPE);
            s.setAccountTableId(org * 1000 + 1);
            // A query end period of December 2026 covers all the January records.
            s.setQueryEndPeriodId(2026012L);
            s.setTimeService(TimeService.class.getName());
            s.setUserService(UserService.class.getName());
        }
        // A copy of the context, so the user id set here does not change the context of other
        // tests.
        RequestContext requestCtx = RequestContext.get().copy();
        requestCtx.setUserId(String.valueOf(USER));
        return new ReciprocalEngine(schemes, requestCtx).call();
    }

    static String balances(long account) {
        return rows("select fid, famountbal, famountbalfor, fstatus from t_gl_acccurrent where faccountid = ? order by fid",
                account);
    }

    static String logs(long account) {
        return rows("select fbuyerentryid, fwriteoffentryid, famount, famountfor, fwriterid from t_gl_reciprocal_log "
                + "where faccountid = ? order by fwriteoffentryid, fbuyerentryid", account);
    }

    @Test
    void orderModeWritesOffInTheSchemesOrder() throws Exception {
        assertTrue(run(11L, 11101L));
        // The debits of 100 and 50 meet the credit of 120. 11301 is cleared and 11302 keeps 30
        // with status 1. 11304, in group 11902, stays untouched at status 0.
        assertEquals("11301,0,0,2;11302,30,30,1;11303,0,0,2;11304,30,30,0;", balances(11101L));
        assertEquals("11301,11303,100,100,11999;11302,11303,20,20,11999;", logs(11101L));
        assertEquals("11999;11999;11999;0;",
                rows("select fwriteoffpersonid from t_gl_acccurrent where faccountid = ? order by fid", 11101L));
        assertTrue(run(11L, 11101L));
        // A second run writes no new log, since only debit balances remain.
        assertEquals(2, rows("select fid from t_gl_reciprocal_log where faccountid = ?", 11101L).split(";").length);
    }

    @Test
    void orderModeFollowsTheSchemesRules() throws Exception {
        assertTrue(run(11L, 11102L, 11103L, 11104L, 11105L, 11106L, 11107L, 11108L));
        // by business date: the credit of the 20th goes first; by business number: "a" of the 25th
        assertEquals("11310,0,0,2;11311,0,0,2;11312,-20,-20,1;", balances(11102L));
        assertEquals("11320,0,0,2;11321,-20,-20,1;11322,0,0,2;", balances(11103L));
        // equal amounts first: 70 against 70, then 100 against the 30 left
        assertEquals("11330,70,70,1;11331,0,0,2;11332,0,0,2;11333,0,0,2;", balances(11104L));
        // 70 meets 70 first, then 100 meets the 30 left and keeps 70.
        assertEquals("11331,11332,70,70,11999;11330,11333,30,30,11999;", logs(11104L));
        // equal amounts only: the 100 and the 30 stay open
        assertEquals("11340,100,100,0;11341,0,0,2;11342,0,0,2;11343,-30,-30,0;", balances(11105L));
        // a different business number is not written off
        assertEquals("11350,0,0,2;11351,-50,-50,0;11352,0,0,2;", balances(11106L));
        assertEquals("11360,0,0,2;11361,-40,-40,0;11362,0,0,2;", balances(11107L));
        assertEquals("11370,50,50,0;11371,-50,-50,0;11372,0,0,2;11373,0,0,2;", balances(11108L));
    }

    @Test
    void balanceModeWritesOffFirstInFirstOut() throws Exception {
        assertTrue(run(12L, 12101L));
        // 12301 and 20 of 12302 meet the credit of 120. The later credit of 10 takes 10 more from
        // 12302, so the newer 12304 stays whole.
        assertEquals("12301,0,0,2;12302,20,20,1;12303,0,0,2;12304,40,40,0;12305,0,0,2;", balances(12101L));
        assertEquals("12301,12303,100,100,11999;12302,12303,20,20,11999;12302,12305,10,10,11999;", logs(12101L));
    }

    @Test
    void balanceModeGoesOnAfterARecordOpenInOneCurrencyOnly() throws Exception {
        // foreign and local amounts: a credit, a debit at another rate that it leaves open in foreign only,
        // a local-only debit, then a debit and a credit that offset the rest
        long[][] recs = {{-90, -700}, {100, 700}, {0, 50}, {20, 140}, {-30, -190}};
        for (int i = 0; i < recs.length; i++) {
            rec(12320L + i, 12103L, 12901L, 5 + i, recs[i][1], "");
            BigDecimal amountFor = BigDecimal.valueOf(recs[i][0]);
            update("gl_acccurrent", 12320L + i, "amountfor", amountFor, "amountbalfor", amountFor);
        }
        scheme(12203L, T12, 12103L, "BALANCE", null, false, false, false);
        assertTrue(run(12L, 12103L));
        assertEquals("12320,0,0,2;12321,0,0,2;12322,0,0,2;12323,0,0,2;12324,0,0,2;", balances(12103L));
    }

    @Test
    void balanceModeCountsOnlyTheBalanceLeftByAnEarlierRun() throws Exception {
        // a credit of 120 of which an earlier run wrote off 100, debits of 20 and 100, a credit of 100
        long[] amounts = {-120, 20, 100, -100};
        for (int i = 0; i < amounts.length; i++) {
            rec(12330L + i, 12104L, 12901L, 5 + i, amounts[i], "");
        }
        // -120 with 100 written off leaves -20, which the debit of 20 clears. The debit of 100
        // then meets the credit of 100.
        BigDecimal left = BigDecimal.valueOf(-20);
        update("gl_acccurrent", 12330L, "amountbal", left, "amountbalfor", left, "status", "1");
        scheme(12204L, T12, 12104L, "BALANCE", null, false, false, false);
        assertTrue(run(12L, 12104L));
        assertEquals("12330,0,0,2;12331,0,0,2;12332,0,0,2;12333,0,0,2;", balances(12104L));
    }

    @Test
    void aFailedWriteOffReleasesTheAccountsItMarked() {
        // a page's run on chosen records as ReciprocalWriteOffOp builds it, with no time or user service
        // for the permission filter, so the BALANCE write-off fails
        ReciprocalScheme scheme = ReciprocalUtils.loadRcpSchemes(12L, T12, List.of(12102L), 0L).get(0);
        scheme.setBookType(BOOKTYPE);
        scheme.setAccountTableId(T12);
        scheme.setQueryEndPeriodId(2026012L);
        scheme.setReciprocalIdList(Set.of(12310L));
        assertThrows(KDBizException.class, () -> new ReciprocalEngine(Arrays.asList(scheme), RequestContext.get()).call());
        // After the exception no account of org 12 is left marked in the status table.
        assertEquals("", rows("select faccountid from t_gl_unacccurrent_status where forgid = 12"));
    }

    @Test
    void aSchemeWhoseLockIsTakenWritesNothing() {
        boolean[] result = new boolean[1];
        // The reciprocal lock of org 12 is held while the engine runs, so the engine cannot take
        // it and returns false.
        assertTrue(Lock.tryLock(12L, BOOKTYPE, LockKey.Reciprocal, () -> {
            try {
                result[0] = run(12L, 12102L);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
        assertFalse(result[0]);
        // The engine records the failure in the write-off cache under this key.
        assertEquals("false", CacheHelper.getDistributeCache(CacheModule.writeoff).get("121isSuccess"));
        assertEquals("12310,10,10,0;12311,-10,-10,0;", balances(12102L));
        assertEquals("", logs(12102L));
    }
}
