/*
 * Seeds one debit account that checks customers, two customer assist groups with balances, and
 * dated records. It then asks IFifoSimulateService which records each balance is made of when
 * applied to the newest records first, and how it splits into age buckets. The tests vary the
 * booked date, the aging reference date, and whether aging uses expire dates. They also vary
 * whether stored open items are read while real-time write-off is on.
 */
package kd.fi.gl.business.service.reciprocal.baldeduct;

import static kd.fi.gl.GLTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.vo.reciprocal.AccountFlexVO;
import kd.fi.gl.business.vo.reciprocal.AgeRangeVO;
import kd.fi.gl.interfaces.service.reciprocal.IFifoSimulateService;
import kd.fi.gl.util.FlexUtils;

/**
 * FIFO balance deduction. Debit account 15001 checks customers (f15001). At the end of
 * March 2024 customer 1 owes 100 against debits of 60 (01-10), 50 (02-10) and 30 (03-10) and a credit of 10 (03-01);
 * customer 2 owes 50 against a record of 80 (02-15), 30 of it written off by a credit booked 03-20.
 */
class FifoSimulateServiceImplTest {

    static final long ORG = 15L, TABLE = 15000L, ACCT = 15001L;
    static final IFifoSimulateService service = GLServiceFactory.getService(IFifoSimulateService.class);
    /**
     * These hold the assist group ids of customers 1 and 2, filled in the setup and used as group
     * keys in the tests.
     */
    static long cust1, cust2;

    /**
     * Saves one flex value set and returns the group id that the save gives for that exact map.
     */
    static long assgrp(long customer) {
        Map<String, Object> values = Map.of("f15001", customer);
        return FlexUtils.batchSaveFlexData(List.of(values), false).get(values);
    }

    /**
     * Date.getMonth() counts from 0, so a February date gives 2024000 + 1 + 1 = 2024002. Every
     * record is set to status 1.
     */
    static void rec(long id, long assgrp, Date bizdate, long amount) {
        record("gl_acccurrent", id, ORG, TABLE, ACCT, 2024000L + bizdate.getMonth() + 1, bizdate, amount);
        update("gl_acccurrent", id, "assgrp", assgrp, "status", "1");
    }

    /**
     * An endperiod of 999999999 keeps the balance row valid from 2024001 with no end; foreign and
     * local end amounts are equal.
     */
    static void balance(long id, long assgrp, long amount) {
        save(obj("gl_balance", id, "org", ORG, "booktype", BOOKTYPE, "accounttable", TABLE, "account", ACCT, "assgrp", assgrp,
                "currency", CNY, "period", 2024001L, "endperiod", 999999999L, "endfor", BigDecimal.valueOf(amount),
                "endlocal", BigDecimal.valueOf(amount)));
    }

    @BeforeAll
    static void putData() {
        periods(2024);
        book(ORG, TABLE, 2024003L);
        account(ACCT, ACCT, ORG, TABLE, BEGIN, END, 15001L);
        initState(15001L, ORG, TABLE, ACCT, true, 2024001L);
        cust1 = assgrp(1L);
        cust2 = assgrp(2L);
        balance(15101L, cust1, 100);
        balance(15102L, cust2, 50);
        // Customer 1 has debits of 60, 50 and 30 and a credit of 10. The credit is never expected
        // among the open items; the 100 is spread over the debits alone.
        rec(15201L, cust1, date(2024, 1, 10), 60);
        rec(15202L, cust1, date(2024, 2, 10), 50);
        rec(15203L, cust1, date(2024, 3, 10), 30);
        rec(15204L, cust2, date(2024, 2, 15), 80);
        rec(15205L, cust2, date(2024, 3, 20), -30);
        rec(15206L, cust1, date(2024, 3, 1), -10);
        // After 30 is written off, 15204 keeps 50 of its 80, and 15205 is used up with status 2.
        update("gl_acccurrent", 15204L, "amountbalfor", BigDecimal.valueOf(50), "amountbal", BigDecimal.valueOf(50));
        update("gl_acccurrent", 15205L, "amountbalfor", BigDecimal.ZERO, "amountbal", BigDecimal.ZERO, "status", "2");
        save(obj("gl_reciprocal_log", 15301L, "org", ORG, "booktype", BOOKTYPE, "accounttable", TABLE, "account", ACCT,
                "currency", CNY, "buyerentry", 15204L, "writeoffentry", 15205L, "amountfor", BigDecimal.valueOf(30),
                "amount", BigDecimal.valueOf(30)));
    }

    /**
     * Uses debit direction, aging up to 2024-03-31 by default, and a query up to period 2024003;
     * tests override the booked or expire date.
     */
    static FiFoSimulateParam param(Date bookedDate) {
        return new FiFoSimulateParam().setOrgId(ORG).setBookTypeId(BOOKTYPE).setAcctTableId(TABLE).setAccountId(ACCT)
                .setAcctDc(1).setBookedDate(bookedDate).setExpiredate(date(2024, 3, 31)).setQueryEndPeriodId(2024003L);
    }

    /**
     * An empty value set lists every customer, while Set.of(1L) below keeps customer 1 only.
     */
    static List<AccountFlexVO> flex() {
        return new ArrayList<>(List.of(new AccountFlexVO("f15001", new HashSet<>())));
    }

    @Test
    void openItemsAndAgingBuckets() {
        // Customer 1's 100 is taken newest first: 30 from 15203, 50 from 15202, and the remaining
        // 20 from 15201. Customer 2's 50 is all on 15204.
        assertEquals(List.of("15203,1,30", "15202,1,50", "15201,1,20", "15204,2,50"),
                cells(service.executeSimulateDetailResult(param(date(2024, 3, 31)), flex()), "id", "f15001", "amountbal"));
        // The day ranges are 0-30, 31-60 and from 61 on; an upper bound of 0 leaves the last range
        // open.
        List<AgeRangeVO> ranges = List.of(new AgeRangeVO("d30", true, 0, 30), new AgeRangeVO("d60", true, 31, 60),
                new AgeRangeVO("over60", true, 61, 0));
        // At 03-31 customer 1's parts are 21, 50 and 81 days old, giving 30 in d30, 50 in d60 and
        // 20 over 60. Record 15204 is 45 days old, so its 50 falls in d60.
        assertEquals(List.of("1,30,50,20,100", "2,0,50,0,50"), cells(service.executeSimulateSumResult(param(date(2024, 3, 31)),
                flex(), ranges), "f15001", "d30", "d60", "over60", "baltotal"));
        // no expire date: aged up to today
        assertEquals(List.of("1,0,0,100,100", "2,0,0,50,50"), cells(service.executeSimulateSumResult(param(date(2024, 3, 31)).setExpiredate(null),
                flex(), ranges), "f15001", "d30", "d60", "over60", "baltotal"));
    }

    /**
     * At 03-05 the balance loses the 30 booked later, leaving 70: 50 on 15202 and 20 on 15201.
     * Customer 2 gets back the 30 written off on 03-20, so all 80 of 15204 stays open.
     */
    @Test
    void balanceAtTheBookedDateWithLaterBookingsAndWriteOffsUndone() {
        // 03-05: the 30 booked 03-10 is taken off customer 1's balance; customer 2 gets back the 30 written off 03-20
        assertEquals(List.of("15202,1,50", "15201,1,20", "15204,2,80"),
                cells(service.executeSimulateDetailResult(param(date(2024, 3, 5)), flex()), "id", "f15001", "amountbal"));
        // the same for given assist groups, the account's check items giving the flex fields
        assertEquals(List.of("15204,2,80"),
                cells(service.executeSimulateDetailResult(param(date(2024, 3, 5)), Set.of(cust2)), "id", "f15001", "amountbal"));
    }

    @Test
    void ageBucketEdgesAndExpireDateBasis() {
        List<AgeRangeVO> ranges = List.of(new AgeRangeVO("d30", true, 0, 30), new AgeRangeVO("d60", true, 31, 60),
                new AgeRangeVO("over60", true, 61, 0));
        List<AccountFlexVO> cust1Only = List.of(new AccountFlexVO("f15001", Set.of(1L)));
        // ages of 30/59/90, 31/60/91 and 32/61/92 days
        assertEquals(List.of("30,50,20"), cells(service.executeSimulateSumResult(param(date(2024, 3, 31)).setExpiredate(date(2024, 4, 9)),
                cust1Only, ranges), "d30", "d60", "over60"));
        // At 04-10 the ages are 31, 60 and 91 days, so 30 and 50 both go to d60 (80 in all) and 20
        // stays over 60.
        assertEquals(List.of("0,80,20"), cells(service.executeSimulateSumResult(param(date(2024, 3, 31)).setExpiredate(date(2024, 4, 10)),
                cust1Only, ranges), "d30", "d60", "over60"));
        // At 04-11 the 50 ages to 61 days and joins the 20, giving 30 in d60 and 70 over 60.
        assertEquals(List.of("0,30,70"), cells(service.executeSimulateSumResult(param(date(2024, 3, 31)).setExpiredate(date(2024, 4, 11)),
                cust1Only, ranges), "d30", "d60", "over60"));
        // by expire date: due 03-01 is overdue at 03-31, due 03-31 and 04-10 are not yet
        update("gl_acccurrent", 15201L, "expiredate", date(2024, 3, 1));
        update("gl_acccurrent", 15202L, "expiredate", date(2024, 4, 10));
        update("gl_acccurrent", 15203L, "expiredate", date(2024, 3, 31));
        // The due bucket starts at 1 day, so an item whose expire date is the aging date itself
        // counts as undue.
        List<AgeRangeVO> dueOrNot = List.of(new AgeRangeVO("due", true, 1, 0), new AgeRangeVO("undue", false, 0, 0));
        // The 20 left on 15201, due 03-01, is due. The 50 due 04-10 and the 30 due 03-31 are
        // undue, 80 in all.
        assertEquals(List.of("20,80"), cells(service.executeSimulateSumResult(param(date(2024, 3, 31)).setShowByExpireDate(true),
                cust1Only, dueOrNot), "due", "undue"));
        // Without setShowByExpireDate the ages come from business dates, all at least 21 days old,
        // so the whole 100 is due.
        assertEquals(List.of("100,0"), cells(service.executeSimulateSumResult(param(date(2024, 3, 31)), cust1Only, dueOrNot), "due", "undue"));
    }

    /**
     * Writes the same parameter row, id 1, that PeriodServiceTest uses.
     */
    static void realTimeWriteOff(String on) {
        save(obj("gl_bill_param", 1L, "appid", "83bfebc8000017ac", "paramkey", "fi.gl.realtimeWriteOff.enable", "paramvalue", on));
    }

    @Test
    void storedOpenItemsServeWhileRealTimeWriteOffIsOn() {
        // stored open items, deliberately unlike what the records give
        record("gl_unacccurrent", 15401L, ORG, TABLE, ACCT, 2024001L, date(2024, 1, 10), 99);
        record("gl_unacccurrent", 15402L, ORG, TABLE, ACCT, 2024002L, date(2024, 2, 15), 45);
        // Each stored item points at the record it stands for: 15401 at 15201 and 15402 at 15204.
        update("gl_unacccurrent", 15401L, "assgrp", cust1, "recordid", 15201L, "isoriginpoint", "1");
        update("gl_unacccurrent", 15402L, "assgrp", cust2, "recordid", 15204L, "isoriginpoint", "1");
        realTimeWriteOff("true");
        try {
            // With the switch on, the stored amounts 99 and 45 are returned rather than the 20 and
            // 50 the records give.
            assertEquals(List.of("15401,1,99", "15402,2,45"),
                    cells(service.executeSimulateDetailResult(param(date(2024, 3, 31)), flex()), "id", "f15001", "amountbal"));
            // a change of customer 2 in another currency only: the group comes from the balance alone, in every currency
            save(obj("gl_balance_log", 15502L, "org", ORG, "booktype", BOOKTYPE, "accounttable", TABLE, "account", ACCT,
                    "currency", 2L, "accassgrp", cust2, "acccalculated", "0"));
            // Customer 2 is now rebuilt from the balance and record 15204 (50), while customer 1
            // still uses the stored 15401.
            assertEquals(List.of("15204,2,50", "15401,1,99"),
                    cells(service.executeSimulateDetailResult(param(date(2024, 3, 31)), flex()), "id", "f15001", "amountbal"));
            // a balance change of customer 2 not yet calculated: that group comes from the balance again
            save(obj("gl_balance_log", 15501L, "org", ORG, "booktype", BOOKTYPE, "accounttable", TABLE, "account", ACCT,
                    "currency", CNY, "accassgrp", cust2, "acccalculated", "0"));
            // A second uncalculated log for customer 2 leaves the result unchanged.
            assertEquals(List.of("15204,2,50", "15401,1,99"),
                    cells(service.executeSimulateDetailResult(param(date(2024, 3, 31)), flex()), "id", "f15001", "amountbal"));
            // an open item with no assist group
            record("gl_unacccurrent", 15403L, ORG, TABLE, ACCT, 2024001L, date(2024, 1, 20), 5);
            update("gl_unacccurrent", 15403L, "assgrp", 0L);
            // The item with group 0 sums as its own row with key 0, after the other two.
            assertEquals(List.of("2,50", "1,99", "0,5"), cells(service.executeSimulateSumResult(param(date(2024, 3, 31)), flex(),
                    List.of(new AgeRangeVO("all", true, 0, 0))), "f15001", "baltotal"));
            // In detail rows the same item shows null for the customer field.
            assertEquals(List.of("15204,2,50", "15401,1,99", "15403,null,5"),
                    cells(service.executeSimulateDetailResult(param(date(2024, 3, 31)), flex()), "id", "f15001", "amountbal"));
        } finally {
            // The parameter is set back to false, so later tests read records rather than stored
            // open items.
            realTimeWriteOff("false");
        }
    }
}
