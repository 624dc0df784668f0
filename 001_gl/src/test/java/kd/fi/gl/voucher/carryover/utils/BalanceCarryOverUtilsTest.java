/*
 * Tests the carry-over helpers against one book of org 33 in 2026. The setup puts periods, the
 * book and six accounts, sets two assist types, and marks the region check item of 33003 and 33006
 * as detail. context builds carry-over contexts that share the org, book type, account 33001 and
 * CNY, and differ only in assist group and common assists. balance saves a row spanning 2026002 to
 * 2026004, so every row covers 2026003, the period the tests ask about. Each test saves its own
 * rows under its own ids.
 */
package kd.fi.gl.voucher.carryover.utils;

import static kd.fi.gl.GLTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.balancecarryover.BalanceCarryOverContext;
import kd.fi.gl.balancecarryover.BalanceCarryOverParam;
import kd.fi.gl.finalprocess.info.AmountInfo;

/**
 * The log of balance carry-over vouchers and the balance helpers of the carry-over.
 * Accounts 33001 and 33002 check customers (flat); 33003 and 33006 check regions, a tree whose
 * values must be detail.
 */
class BalanceCarryOverUtilsTest {

    static final long ORG = 33L, ACCT = 33001L;

    @BeforeAll
    static void putBook() {
        periods(2026);
        book(ORG, ORG, 2026003L);
        account(ACCT, ACCT, ORG, ORG, BEGIN, END, 33501L);
        account(33002L, 33002L, ORG, ORG, BEGIN, END, 33501L);
        account(33003L, 33003L, ORG, ORG, BEGIN, END, 33502L);
        account(33006L, 33006L, ORG, ORG, BEGIN, END, 33502L);
        // 33004 and 33005 share master 33004 and split the year at 2026-07-01; getReplaceAccount
        // relies on this at the end of the last test.
        account(33004L, 33004L, ORG, ORG, BEGIN, date(2026, 7, 1));
        account(33005L, 33004L, ORG, ORG, date(2026, 7, 1), END);
        for (long id : new long[] {33003L, 33006L}) {
            // needBalanceCarryOverForAccheck is then expected to flag 33003, whose group holds the
            // non-leaf region 33811, and to pass 33006, whose group holds the leaf 33812.
            DynamicObject tree = BusinessDataServiceHelper.loadSingle(id, "bd_accountview");
            tree.getDynamicObjectCollection("checkitementry").get(0).set("isdetail", true);
            save(tree);
        }
        update("bd_asstacttype", 33501L, "valuetype", "1", "valuesource", "bd_customer");
        update("bd_asstacttype", 33502L, "valuetype", "2", "valuesource", "bos_assistantdata_detail");
    }

    static BalanceCarryOverContext context(long assgrp, Long... comassists) {
        BalanceCarryOverContext c = new BalanceCarryOverContext();
        c.setOrgId(ORG);
        c.setBookTypeId(BOOKTYPE);
        c.setAccountMasterId(ACCT);
        c.setAssgrpId(assgrp);
        c.setCurrencyId(CNY);
        // With no common assists this is an empty list, and the record table is expected to show a
        // common assist of 0 for it.
        c.setComassistIds(Arrays.asList(comassists));
        return c;
    }

    static void balance(long id, long account, long assgrp, long amount) {
        // The local end amount is twice the foreign one, so amount 15 gives endfor 15 and endlocal
        // 30, as the AmountInfo in the last test expects.
        save(obj("gl_balance", id, "org", ORG, "booktype", BOOKTYPE, "accounttable", ORG, "account", account, "assgrp", assgrp,
                "currency", CNY, "measureunit", 33901L, "period", 2026002L, "endperiod", 2026004L, "endqty", BigDecimal.ONE,
                "endfor", BigDecimal.valueOf(amount), "endlocal", BigDecimal.valueOf(amount * 2), "comassist1", 33801L));
    }

    @Test
    void carryOverLogIsWrittenFoundAndRemoved() {
        DynamicObject voucher = obj("gl_voucher", 33201L, "org", ORG, "booktype", BOOKTYPE, "period", 2026003L, "billno", "C1",
                "sourcetype", "c");
        // Four entries, 33211 to 33214, with seq 1 to 4 and all on account 33001; the two contexts
        // below pair with entries 1 and 2, then 3 and 4.
        for (int seq = 1; seq <= 4; seq++) {
            DynamicObject e = voucher.getDynamicObjectCollection("entries").addNew();
            e.set("id", 33210L + seq);
            e.set("seq", seq);
            e.set("account", ACCT);
        }
        save(voucher);
        OperateOption option = OperateOption.create();
        // The contexts reach writeLog as JSON in the CARRY_INFO option variable, in the order of
        // the voucher's debit/credit pairs: 33601 for the first pair, then 33602 with common
        // assist 33701 for the second.
        option.setVariableValue(BalanceCarryOverUtils.CARRY_INFO,
                SerializationUtils.toJsonString(List.of(context(33601L), context(33602L, 33701L))));
        BalanceCarryOverUtils.writeLog(new DynamicObject[] {voucher}, option);
        // one record per debit line, from the context of its debit/credit pair
        assertEquals("33211,33001,33601,0;33213,33001,33602,33701;", rows("select fvoucherentryid, faccountid, fassgrpid, "
                + "fcomassist1id from t_gl_carryover_record where fvoucherid = 33201 order by fvoucherentryid"));
        // A context equal to the second pair's finds its record, and the message names bill C1 and
        // the entry seqs 3 and 4, in either order.
        String message = BalanceCarryOverUtils.existLog(List.of(context(33602L, 33701L))).orElseThrow();
        assertTrue(message.matches("(?s).*C1\\W+(3,4|4,3)\\W.*"), message);
        // The same assist group without the common assist matches nothing, so existLog compares
        // the common assists too.
        assertFalse(BalanceCarryOverUtils.existLog(List.of(context(33602L))).isPresent());

        // the voucher edited without its second pair: that record goes
        voucher.getDynamicObjectCollection("entries").remove(3);
        // Index 3 is removed before index 2 so that the second removal still hits the intended
        // entry.
        voucher.getDynamicObjectCollection("entries").remove(2);
        // An option without CARRY_INFO is expected to keep the record of the first pair, whose
        // entry remains.
        BalanceCarryOverUtils.writeLog(new DynamicObject[] {voucher}, OperateOption.create());
        assertEquals("33211;", rows("select fvoucherentryid from t_gl_carryover_record where fvoucherid = 33201"));
        BalanceCarryOverUtils.removeLog(new DynamicObject[] {voucher});
        assertFalse(BalanceCarryOverUtils.existLog(List.of(context(33601L))).isPresent());
    }

    @Test
    void balancesNeedCarryOverWhenADimensionIsMissingOrNotDetail() {
        save(obj("bos_assistantdata_detail", 33811L, "number", "all", "isleaf", false));
        save(obj("bos_assistantdata_detail", 33812L, "number", "east", "parent", 33811L, "isleaf", true));
        save(obj("gl_assist", 33601L, "value", "{\"f33501\":33611}"));
        save(obj("gl_assist", 33602L, "value", "{\"f33502\":33811}"));
        save(obj("gl_assist", 33603L, "value", "{\"f33502\":33812}"));
        balance(33701L, ACCT, 0L, 10);
        // 33002 has two rows: 33702 carries customer 33611 through group 33601, and 33703 has no
        // group but a zero amount, so neither makes 33002 need carry-over.
        balance(33702L, 33002L, 33601L, 10);
        balance(33703L, 33002L, 0L, 0);
        balance(33704L, 33003L, 33602L, 10);
        balance(33705L, 33006L, 33603L, 10);
        List<Long> need = BalanceCarryOverUtils.needBalanceCarryOverForAccheck(new BalanceCarryOverParam(ORG, BOOKTYPE, ORG, 2026003L),
                Set.of(ACCT, 33002L, 33003L, 33006L));
        // 33001 lacks the customer; 33003 holds the parent region; a zero balance does not count
        assertEquals(Set.of(ACCT, 33003L), Set.copyOf(need));
    }

    @Test
    void carryOverLinesComeFromBalancesOnTheAccountVersionInForce() {
        balance(33711L, 33004L, 33604L, 15);
        // The map is keyed by balance id. The expected string lists account, group, currency,
        // measure unit, quantity, foreign amount, local amount, direction and common assists,
        // where comassist2 was never set and reads 0.
        AmountInfo info = BalanceCarryOverUtils.batchParseBalance2AmountInfo(List.of(33711L)).get(33711L);
        assertEquals("33004,33604,1,33901,1,15,30,1,{1=33801, 2=0}", String.join(",", String.valueOf(info.getAccountId()),
                String.valueOf(info.getAssgrpId()), String.valueOf(info.getCurrencyId()), String.valueOf(info.getMeasureUnitId()),
                info.getQty().stripTrailingZeros().toPlainString(), info.getOriAmount().stripTrailingZeros().toPlainString(),
                info.getLocAmount().stripTrailingZeros().toPlainString(), info.getDc(), String.valueOf(info.getComAssistIdMap())));
        // Period 2026003 falls before 2026-07-01 and gets version 33004; 2026009 falls after it
        // and gets 33005.
        assertEquals(33004L, BalanceCarryOverUtils.getReplaceAccount(ORG, 33004L, 2026003L).getLong("id"));
        assertEquals(33005L, BalanceCarryOverUtils.getReplaceAccount(ORG, 33004L, 2026009L).getLong("id"));
    }
}
