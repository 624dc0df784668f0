/*
 * Builds one org whose reciprocal records sit on old table T1 and switches them once to table T2
 * from period 2026004 during setup, with A and C going onto N and B onto M. Each test then reads
 * the switched state. The setup also keeps a text dump of the records taken just before the
 * switch. The last test runs the undo handlers and compares the result against that dump. Only
 * that test carries @Order, and JUnit runs methods without one ahead of it, so the other tests
 * always see the switched state.
 */
package kd.fi.gl.accountref.handler;

import static kd.fi.gl.GLTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;
import kd.fi.gl.accountref.handler.untrans.UnTransSaveAcccurrentDataHandler;
import kd.fi.gl.accountref.handler.untrans.UnTransSaveBalDataHandler;
import kd.fi.gl.accountref.handler.untrans.UntransAcccurrentDataHandler;
import kd.fi.gl.accountref.handler.untrans.UntransBalDataHandler;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.reciprocal.vo.AcccuQueryParam;

/**
 * The account-table switch of reciprocal records from April. Old accounts A and C merge into N,
 * B goes to M (a version whose id is not its master's), which checks an assist type B lists with checking off.
 * Then undoing it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AcccurrentSwitchTest {

    /**
     * M's id differs from its master id M_MASTER, so assertions can tell which one is stored
     * where: records carry the master 24212, while init state carries the version 24202.
     */
    static final long ORG = 24L, T1 = 24001L, T2 = 24002L, A = 24101L, B = 24102L, C = 24103L, N = 24201L, M = 24202L, M_MASTER = 24212L;
    static SingleAccountRefContext ctx;
    static String beforeSwitch;

    /**
     * Dumps the id, master id, account and end-of-validity date of every ORG record, in id order,
     * as one string, so a before and an after state compare with a single equals.
     */
    static String records() {
        return rows("select fid, fmasterid, faccountid, funeffectivedate from t_gl_acccurrent where forgid = ? order by fid", ORG);
    }

    @BeforeAll
    static void switchBook() {
        periods(2026);
        book(ORG, T1, 2026003L);
        account(A, A, ORG, T1, BEGIN, END, 24501L);
        account(C, C, ORG, T1, BEGIN, END, 24501L);
        account(B, B, ORG, T1, BEGIN, END, 24501L, -24502L);
        account(N, N, ORG, T2, BEGIN, END, 24501L);
        account(M, M_MASTER, ORG, T2, BEGIN, END, 24501L, 24502L);
        // End-init periods differ per account: A ended in 2026001 and C in 2026002, and the merged
        // N is expected to take 2026002, the later one. M already has its own state at 2026003.
        initState(24401L, ORG, T1, A, true, 2026001L);
        initState(24402L, ORG, T1, C, true, 2026002L);
        initState(24403L, ORG, T1, B, true, 2026001L);
        initState(24404L, ORG, T2, M, true, 2026003L);
        // Each record below is one case: 24601 plain open, 24602 written off, 24603 partly written
        // off, 24604 booked in April, 24605 out of force from March 1, 24606 on B with a voucher,
        // and 24607 on C.
        record("gl_acccurrent", 24601L, ORG, T1, A, 2026002L, date(2026, 2, 5), 100);
        record("gl_acccurrent", 24602L, ORG, T1, A, 2026002L, date(2026, 2, 6), 200);
        update("gl_acccurrent", 24602L, "status", "2");
        record("gl_acccurrent", 24603L, ORG, T1, A, 2026003L, date(2026, 3, 5), 300);
        // Status 1 with a balance of 120 against an amount of 300; the copy is expected to keep
        // both figures.
        update("gl_acccurrent", 24603L, "status", "1", "amountbal", java.math.BigDecimal.valueOf(120));
        record("gl_acccurrent", 24604L, ORG, T1, A, 2026003L, date(2026, 4, 2), 400);
        record("gl_acccurrent", 24605L, ORG, T1, A, 2026001L, date(2026, 1, 5), 500);
        update("gl_acccurrent", 24605L, "uneffectivedate", date(2026, 3, 1));
        record("gl_acccurrent", 24606L, ORG, T1, B, 2026002L, date(2026, 2, 7), 600);
        // The record's own assist group 24900 differs from the voucher entry's 24901, and the copy
        // is expected to take the entry's 24901.
        update("gl_acccurrent", 24606L, "voucherid", 24700L, "voucherentry", 24701L, "assgrp", 24900L);
        DynamicObject voucher = obj("gl_voucher", 24700L, "org", ORG, "period", 2026002L);
        DynamicObject entry = voucher.getDynamicObjectCollection("entries").addNew();
        entry.set("id", 24701L);
        entry.set("account", B);
        entry.set("assgrp", 24901L);
        save(voucher);
        record("gl_acccurrent", 24607L, ORG, T1, C, 2026003L, date(2026, 3, 10), 700);
        beforeSwitch = records();
        // The account pairs read old then new (A to N, B to M, C to N), effective from 2026004,
        // whose first day 2026-04-01 becomes the end date of a moved original, as checked for
        // 24601.
        ctx = switchTable(ORG, T1, T2, 2026004L, A, N, B, M, C, N);
    }

    @Test
    void openRecordsMoveToTheNewTable() {
        AcccuQueryParam param = new AcccuQueryParam().setOrgId(ORG).setAccountTableId(T2).setAccountMIdList(Set.of(N, M_MASTER))
                .setPeriodId(2026004L);
        DataSet ds = GLServiceFactory.getService(IReciprocalService.class).queryAcccuDataSet("t", param,
                List.of(new QFilter("org", "=", ORG), new QFilter("accounttable", "=", T2)), "masterid, account", "masterid");
        // Master ids of the copies are the ids of their originals, so these four are the records
        // that moved while 24602, 24604 and 24605 stayed. A copy of ds is read here and ds itself
        // on the next line.
        assertEquals(List.of(24601L, 24603L, 24606L, 24607L), ids(ds.copy(), "masterid"));
        assertEquals(List.of(N, N, M_MASTER, N), ids(ds, "account"));
        assertEquals("24601,2026-04-01 00:00:00.0;", rows("select fid, funeffectivedate from t_gl_acccurrent where fid = 24601"));
        // The copy of 24603 sits on N with balance 120 and amount 300, valid from the switch date
        // to the open end 2999-12-31.
        assertEquals("24201,120,300,2026-04-01 00:00:00.0,2999-12-31 00:00:00.0;", rows("select faccountid, famountbal, "
                + "famount, feffectivedate, funeffectivedate from t_gl_acccurrent where fmasterid = 24603 and fid <> 24603"));
        // N ends init at 2026002, the later of A's 2026001 and C's 2026002.
        assertEquals("24201,2026002,true;", rows("select faccountid, fendinitperiodid, fisendinit from t_gl_reci_init_state "
                + "where forgid = 24 and faccounttableid = 24002 and faccountid = 24201"));
        // the open items of the new accounts' masters are queued for recalculation
        assertEquals("24201;24212;", rows("select faccountid from t_gl_unacccurrent_status where forgid = 24 order by faccountid"));
    }

    @Test
    void onlyRecordsOpenAndInForceBeforeTheSwitchMove() {
        // written off, booked after March, closed before the switch: untouched and not copied
        assertEquals("24602,2999-12-31 00:00:00.0;24604,2999-12-31 00:00:00.0;24605,2026-03-01 00:00:00.0;",
                rows("select fid, funeffectivedate from t_gl_acccurrent where fmasterid in (24602, 24604, 24605) order by fid"));
        // a second run finds the copies and moves nothing
        assertTrue(runSwitch(new SingleAccountRefContext(ORG, BOOKTYPE, 2026004L, ctx.getAcctTblRef())).getOldBalDatas().isEmpty());
        // There is still exactly one copy of 24601 after the second run.
        assertEquals("1;", rows("select count(*) from t_gl_acccurrent where fmasterid = 24601 and fid <> 24601"));
    }

    @Test
    void accountsDecideTheAssistGroupAndTheInitState() {
        // B's record lands on M's master 24212 with the voucher entry's group 24901.
        assertEquals("24212,24901;", rows("select faccountid, fassgrpid from t_gl_acccurrent where fmasterid = 24606 and fid <> 24606"));
        // M keeps its own end-init period 2026003; B's 2026001 does not replace it.
        assertEquals("24202,2026003;", rows("select faccountid, fendinitperiodid from t_gl_reci_init_state "
                + "where forgid = 24 and faccounttableid = 24002 and faccountid = 24202"));
        // Mapping A onto itself leaves nothing to move, and the handler is expected to close the
        // context instead.
        SingleAccountRefContext same = new SingleAccountRefContext(ORG, BOOKTYPE, 2026004L, new AccountTableRef(T1, T2, Map.of(A, A)));
        new AcccurrentDataHandler().handle(same);
        assertTrue(same.isClosed());
        // A period id that was never set up makes the context constructor throw.
        assertThrows(KDBizException.class, () -> new SingleAccountRefContext(ORG, BOOKTYPE, 24999L, ctx.getAcctTblRef()));
    }

    /** Last: it undoes the switch the other tests look at. */
    @Test
    @Order(Integer.MAX_VALUE)
    void undoLeavesTheRecordsAsBeforeTheSwitchAndDeletesTheNewBalances() {
        // Two balances are placed on the new table, one plain and one account balance, which the
        // undo should delete. One balance, 24802, is placed on the old table and should be kept.
        save(obj("gl_balance", 24801L, "org", ORG, "booktype", BOOKTYPE, "accounttable", T2, "account", N, "period", 2026004L));
        save(obj("gl_acctbalance", 24811L, "org", ORG, "booktype", BOOKTYPE, "accounttable", T2, "account", M, "period", 2026004L));
        save(obj("gl_balance", 24802L, "org", ORG, "booktype", BOOKTYPE, "accounttable", T1, "account", A, "period", 2026003L));
        // the undo chain as the platform runs it
        SingleAccountRefContext undo = new SingleAccountRefContext(ORG, BOOKTYPE, 2026004L, ctx.getAcctTblRef());
        new UntransAcccurrentDataHandler().handle(undo);
        new UntransBalDataHandler().handle(undo);
        new UnTransSaveAcccurrentDataHandler().handle(undo);
        new UnTransSaveBalDataHandler().handle(undo);
        // The dump matches the one taken before the switch: the copies are gone and 24601's end
        // date is back.
        assertEquals(beforeSwitch, records());
        // Both balance tables are dumped into one string, in which only 24802 may remain.
        assertEquals("24802;", rows("select fid from t_gl_balance where forgid = 24")
                + rows("select fid from t_gl_acctbalance where forgid = 24"));
        // Each deleted new-table balance leaves one delete row in the transfer log.
        assertEquals("T_GL_ACCTBALANCE,24811,delete;T_GL_BALANCE,24801,delete;", rows("select ftablename, fdataid, "
                + "fchangetype from t_gl_baltrans_log where forgid = 24 order by ftablename"));
    }
}
