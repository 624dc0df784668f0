/*
 * Checks AssistDuplicateRepairTool.work, which takes pairs of assist ids from a finder, removed id
 * to kept id as ReplaceRecordDAO.insert maps them, and rewrites voucher lines, opening balances
 * and balance logs to the kept id. The tests expect balances and cash flows recalculated, the
 * removed combinations deleted, the replacements logged and the count of removed ids returned.
 * Refused batches throw KDBizException and leave bills as they were. fixUniqueIndex then adds an
 * index that makes a further gl_assist with an existing value fail.
 */
package kd.fi.gl.tools;

import static kd.fi.gl.GLTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.fi.gl.tools.dao.ReplaceRecordDAO;

/**
 * Merging duplicate assist combinations, then making their value unique.
 */
class AssistDuplicateRepairToolTest {

    /**
     * KEEP and DUP share VALUE; in both duplicate groups the lowest id is the one kept.
     */
    static final long ORG = 31L, ACCT = 31001L, KEEP = 31901L, DUP = 31902L;
    static final String VALUE = "{\"f31\":31011}", VALUE2 = "{\"f31\":31012}";

    @BeforeAll
    static void putBook() {
        periods(2026);
        book(ORG, ORG, 2026001L);
        account(ACCT, ACCT, ORG, ORG, BEGIN, END);
    }

    /**
     * Saves a one-line voucher on ACCT; with a non-zero cfItem the main cash-flow group is the
     * same assist id and the cash-flow amount is the credit, otherwise the cash-flow group is 0.
     */
    static void voucher(long id, long period, long assgrp, long debit, long credit, long cfItem) {
        DynamicObject v = obj("gl_voucher", id, "org", ORG, "booktype", BOOKTYPE, "period", period, "billstatus", "C");
        DynamicObject e = v.getDynamicObjectCollection("entries").addNew();
        Object[] values = {"id", id, "account", ACCT, "assgrp", assgrp, "currency", CNY, "debitlocal", BigDecimal.valueOf(debit),
                "debitori", BigDecimal.valueOf(debit), "creditlocal", BigDecimal.valueOf(credit), "creditori",
                BigDecimal.valueOf(credit), "maincfassgrp", cfItem == 0 ? 0L : assgrp, "maincfitem", cfItem,
                "maincfamount", BigDecimal.valueOf(credit)};
        // values is read as name and value pairs, so it must keep an even length.
        for (int i = 0; i < values.length; i += 2) {
            e.set((String) values[i], values[i + 1]);
        }
        save(v);
    }

    static void initBalance(long id, long assgrp) {
        initBalance(id, ORG, assgrp);
    }

    /**
     * Saves an opening balance of 1000 on ACCT in base currency for the given org, with ORG as its
     * account table.
     */
    static void initBalance(long id, long org, long assgrp) {
        save(obj("gl_initbalance", id, "org", org, "booktype", BOOKTYPE, "accounttable", ORG, "account", ACCT, "assgrp", assgrp,
                "currency", CNY, "beginfor", BigDecimal.valueOf(1000), "beginlocal", BigDecimal.valueOf(1000)));
    }

    @Test
    void duplicateIsMergedIntoTheKeptCombination() {
        save(obj("gl_assist", KEEP, "value", VALUE));
        save(obj("gl_assist", DUP, "value", VALUE));
        // a second group: 31905 and 31906 go into 31904
        for (long id = 31904L; id <= 31906L; id++) {
            save(obj("gl_assist", id, "value", VALUE2));
        }
        voucher(31101L, 2026001L, KEEP, 100, 0, 0L);
        voucher(31102L, 2026002L, DUP, 50, 0, 0L);
        voucher(31103L, 2026003L, DUP, 0, 30, 31077L);
        initBalance(31201L, DUP);
        save(obj("gl_balance", 31301L, "org", ORG, "booktype", BOOKTYPE, "account", ACCT, "assgrp", DUP, "currency", CNY,
                "period", 2026002L, "endlocal", BigDecimal.TEN));
        save(obj("gl_cashflow", 31401L, "org", ORG, "booktype", BOOKTYPE, "period", 2026003L, "cfitem", 31077L, "assgrp", DUP,
                "currency", CNY, "amountlocal", BigDecimal.TEN));
        save(obj("gl_balance_log", 31501L, "assgrp", DUP, "calculated", "1"));

        // Three ids are removed: 31902, and 31905 and 31906 of the second group.
        assertEquals(3, AssistDuplicateRepairTool.work(new DuplicateAssistIdFinder()));
        // Voucher 31103 carries cash-flow item 31077, so its main cash-flow group moves to 31901
        // too; the other lines keep 0.
        assertEquals("31901,0;31901,0;31901,31901;", rows("select fassgrpid, fmaincfassgrpid from t_gl_voucherentry "
                + "where fid in (31101, 31102, 31103) order by fentryid"));
        assertEquals("31901;31901;", rows("select fassgrpid from t_gl_initbalance where fid = 31201 union all "
                + "select fassgrpid from t_gl_balance_log where fid = 31501"));
        // Balances are rebuilt per period from the opening 1000: 1000 + 100 = 1100, 1100 + 50 =
        // 1150, 1150 - 30 = 1120, joining the KEEP voucher with the DUP ones.
        assertEquals("31901,2026001,1000,100,0,1100;31901,2026002,1100,50,0,1150;31901,2026003,1150,0,30,1120;",
                rows("select fassgrpid, fperiodid, fbeginlocal, fdebitlocal, fcreditlocal, fendlocal from t_gl_balance "
                        + "where forgid = 31 order by fperiodid"));
        // Item 31077 has 30 in period 2026003, and its year amount is 30 as well.
        assertEquals("31901,31077,2026003,30,30;", rows("select fassgrpid, fcfitemid, fperiodid, famountlocal, fyearamountlocal "
                + "from t_gl_cashflow where forgid = 31"));
        assertEquals("31901;31904;", rows("select fid from t_gl_assist where fid between 31901 and 31906 order by fid"));
        assertEquals("5;", rows("select count(1) from t_gl_assist_replace_log where fremoveid = 31902 and freplaceid = 31901"));

        AssistDuplicateRepairTool.fixUniqueIndex();
        try {
            // With the index in place a further combination with VALUE is rejected; the finally
            // drops the index so it does not outlive this test.
            assertThrows(RuntimeException.class, () -> save(obj("gl_assist", 31903L, "value", VALUE)));
        } finally {
            DB.execute(DBRoute.of("fi"), "drop index if exists IDX_GL_T_GL_ASSIST");
        }
    }

    @Test
    void chainedPairsAndMixedInitBalancesAreRefused() {
        // A chain, 31912 to 31911 and 31911 to 31910, is refused.
        assertThrows(KDBizException.class, () -> AssistDuplicateRepairTool.work(
                () -> ReplaceRecordDAO.insert(Map.of(31912L, 31911L, 31911L, 31910L))));
        // both combinations hold an opening balance of the same key: the bill rewritten first is rolled back
        initBalance(31221L, 31921L);
        initBalance(31222L, 31922L);
        save(obj("gl_balance_log", 31521L, "assgrp", 31922L, "calculated", "1"));
        assertThrows(KDBizException.class, () -> AssistDuplicateRepairTool.work(
                () -> ReplaceRecordDAO.insert(Map.of(31922L, 31921L))));
        // After the refusal the opening balance and the balance log both still point to 31922.
        assertEquals("31922;31922;", rows("select fassgrpid from t_gl_initbalance where fid = 31222 union all "
                + "select fassgrpid from t_gl_balance_log where fid = 31521"));
    }

    @Test
    void unrelatedPairsInOneBatch() {
        long org = 3131L;
        // opening balances of the same key going into two different combinations do not clash
        initBalance(31231L, org, 31931L);
        initBalance(31233L, org, 31933L);
        // Two pairs in one batch give a count of 2.
        assertEquals(2, AssistDuplicateRepairTool.work(() -> ReplaceRecordDAO.insert(Map.of(31931L, 31930L, 31933L, 31932L))));
        assertEquals("31930;31932;", rows("select fassgrpid from t_gl_initbalance where fid in (31231, 31233) order by fid"));
        // a balance of 31953 in this org whose combination is not recalculated here is kept: the batch is refused
        initBalance(31251L, org, 31951L);
        save(obj("gl_balance", 31353L, "org", org, "booktype", BOOKTYPE, "account", ACCT, "assgrp", 31953L, "currency", CNY,
                "period", 2026002L, "endlocal", BigDecimal.TEN));
        assertThrows(KDBizException.class, () -> AssistDuplicateRepairTool.work(
                () -> ReplaceRecordDAO.insert(Map.of(31951L, 31950L, 31953L, 31952L))));
        // The balance of 31953 keeps its group and its amount 10.
        assertEquals("31953,10;", rows("select fassgrpid, fendlocal from t_gl_balance where fid = 31353"));
    }
}
