/*
 * Runs ReciprocalSimulateEngine on trial write-offs for org 16. putData saves records, logs and a
 * switch to account table 16500 once, scheme builds a one-scheme list for a single account, and
 * the tests compare chosen cells of the returned data sets. rec saves a record with a given
 * balance and status, and log links a buyer record and a write-off record by amount. The first
 * test also reads the tables back by SQL to show that a run leaves stored balances and logs as
 * saved. The second test adds account 16004's records itself.
 */
package kd.fi.gl.reciprocal.simulate;

import static kd.fi.gl.GLTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.Tuple;
import kd.fi.gl.enums.WriteOffMode;
import kd.fi.gl.enums.writeoff.WriteOffField;
import kd.fi.gl.reciprocal.ReciprocalScheme;

/**
 * Trial ORDER-mode write-off by scheme at 2024-03-31. Account 16001: debits 100 (01-10) and
 * 40 (03-10), a credit of 60 (02-10), none written off yet. Account 16002: a debit of 50 (01-05) and a
 * credit of 20 (02-01), each written off in April by records booked after the booked date. From April
 * the book uses table 16500; there the copy of account 16003's debit of 80 (03-05) was written off.
 */
class ReciprocalSimulateEngineTest {

    static final long ORG = 16L, TABLE = 16000L;

    static void rec(long id, long account, Date bizdate, long amount, long balance) {
        // The period comes from the zero-based Date.getMonth: a January date gives 2024000 + 0 + 1
        // = 2024001.
        record("gl_acccurrent", id, ORG, TABLE, account, 2024000L + bizdate.getMonth() + 1, bizdate, amount);
        // Status "2" marks a zero balance and "0" any other balance; original and local balances
        // are equal.
        update("gl_acccurrent", id, "amountbalfor", BigDecimal.valueOf(balance), "amountbal", BigDecimal.valueOf(balance),
                "status", balance == 0 ? "2" : "0");
    }

    static void log(long id, long account, long buyer, long writeOff, long amount) {
        save(obj("gl_reciprocal_log", id, "org", ORG, "booktype", BOOKTYPE, "accounttable", TABLE, "account", account,
                "currency", CNY, "buyerentry", buyer, "writeoffentry", writeOff, "amountfor", BigDecimal.valueOf(amount),
                "amount", BigDecimal.valueOf(amount)));
    }

    @BeforeAll
    static void putData() {
        periods(2024);
        book(ORG, TABLE, 2024003L);
        account(16001L, 16001L, ORG, TABLE, BEGIN, END);
        account(16002L, 16002L, ORG, TABLE, BEGIN, END);
        rec(16201L, 16001L, date(2024, 1, 10), 100, 100);
        rec(16202L, 16001L, date(2024, 2, 10), -60, -60);
        rec(16203L, 16001L, date(2024, 3, 10), 40, 40);
        rec(16211L, 16002L, date(2024, 1, 5), 50, 0);
        rec(16212L, 16002L, date(2024, 4, 2), -50, 0);
        rec(16213L, 16002L, date(2024, 2, 1), -20, 0);
        rec(16214L, 16002L, date(2024, 4, 3), 20, 0);
        log(16311L, 16002L, 16211L, 16212L, 50);
        log(16312L, 16002L, 16214L, 16213L, 20);
        // the switch to table 16500 from April: 16221 goes on as 16223 there, written off by 16222
        account(16003L, 16003L, ORG, TABLE, BEGIN, END);
        account(16004L, 16004L, ORG, TABLE, BEGIN, END);
        save(obj("bd_accounttable", 16500L, "number", "table16500"));
        DynamicObject ref = obj("bd_accounttableref", 16600L, "oldacttable", TABLE, "newacttable", 16500L, "createorg", ORG, "useorg", ORG);
        // Maps each old account from 16001 to 16004 to old + 50 in table 16500, for example 16003
        // to 16053, where the new-table copies and write-offs are booked.
        for (long old = 16001L; old <= 16004L; old++) {
            account(old + 50, old + 50, ORG, 16500L, BEGIN, END);
            DynamicObject mapping = ref.getDynamicObjectCollection("mappingentry").addNew();
            mapping.set("oldaccount", old);
            mapping.set("newaccount", old + 50);
        }
        save(ref);
        // The book version enables table 16500 from period 2024004 and names TABLE as the old
        // table.
        save(obj("gl_book_version", 16700L, "org", ORG, "booktype", BOOKTYPE, "enableperiod", 2024004L, "oldaccttab", TABLE,
                "accounttable", 16500L));
        rec(16221L, 16003L, date(2024, 3, 5), 80, 0);
        record("gl_acccurrent", 16223L, ORG, 16500L, 16053L, 2024003L, date(2024, 3, 5), 80);
        // masterid 16221 ties the new-table copy to the old record; the copy is already written
        // off, with status "2" and zero balances.
        update("gl_acccurrent", 16223L, "masterid", 16221L, "effectivedate", date(2024, 4, 1), "status", "2",
                "amountbal", BigDecimal.ZERO, "amountbalfor", BigDecimal.ZERO);
        // The credit of 80 in 16222, in table 16500 and linked by log 16321, is the write-off that
        // the engine gives back to 16221 in writeOffsBookedAfterTheDateAreUndoneOnBothSides.
        record("gl_acccurrent", 16222L, ORG, 16500L, 16053L, 2024004L, date(2024, 4, 10), -80);
        update("gl_acccurrent", 16222L, "status", "2", "amountbal", BigDecimal.ZERO, "amountbalfor", BigDecimal.ZERO);
        save(obj("gl_reciprocal_log", 16321L, "org", ORG, "booktype", BOOKTYPE, "accounttable", 16500L, "account", 16053L,
                "period", 2024004L, "currency", CNY, "buyerentry", 16223L, "writeoffentry", 16222L,
                "amountfor", BigDecimal.valueOf(80), "amount", BigDecimal.valueOf(80)));
    }

    static List<ReciprocalScheme> scheme(long account) {
        ReciprocalScheme scheme = new ReciprocalScheme();
        scheme.setId(16001L);
        scheme.setNumber("s16");
        scheme.setOrg(ORG);
        scheme.setAccountList(new ArrayList<>(List.of(account)));
        scheme.setWriteOffMode(WriteOffMode.ORDER.name());
        scheme.setVerifiOrder("0");
        scheme.setBookType(BOOKTYPE);
        scheme.setAccountTableId(TABLE);
        scheme.setPeriodType(PERIODTYPE);
        scheme.setChildOrgs(Set.of(ORG));
        scheme.setBookedDate(date(2024, 3, 31));
        scheme.setExpiredate(date(2024, 3, 31));
        scheme.setAssistVOMap(new HashMap<>());
        // LinkedHashMap keeps d30 before over30; orderWriteOff names its columns by these keys, as
        // simulatedWriteOffWritesNothing reads d30 and over30.
        Map<String, Tuple<Integer, Integer>> overDue = new LinkedHashMap<>();
        overDue.put("d30", new Tuple<>(0, 30));
        overDue.put("over30", new Tuple<>(31, 0));
        scheme.setOverDueRangeMap(overDue);
        scheme.setUnDueRangeMap(new HashMap<>());
        return new ArrayList<>(List.of(scheme));
    }

    @Test
    void simulatedWriteOffWritesNothing() {
        // In the ORDER trial on 16001, the credit of 60 takes from the older debit of 100, leaving
        // 40, and the later 40 stays whole. Aged at the expire date, 16201 is 81 days old and goes
        // to over30, and 16203 is 21 days old and goes to d30, so baltotal is 80.
        assertEquals(List.of("16201,40", "16203,40"), cells(new ReciprocalSimulateEngine(scheme(16001L)).run(), "id", "amountbal"));
        assertEquals(List.of("40,40,80"), cells(new ReciprocalSimulateEngine(scheme(16001L)).orderWriteOff(), "d30", "over30", "baltotal"));
        // The stored balances are still 100, -60 and 40 and no log exists, so the runs above wrote
        // nothing.
        assertEquals("16201,100;16202,-60;16203,40;", rows("select fid, famountbal from t_gl_acccurrent where faccountid = ? order by fid", 16001L));
        assertEquals("", rows("select fid from t_gl_reciprocal_log where faccountid = ?", 16001L));
    }

    @Test
    void writeOffsBookedAfterTheDateAreUndoneOnBothSides() {
        // the debit gets back 50, the credit 20; simulated again, 30 of the debit stays open
        assertEquals(List.of("16211,30"), cells(new ReciprocalSimulateEngine(scheme(16002L)).run(), "id", "amountbal"));
        // a write-off made under the new account table gives back to the old table's record
        assertEquals(List.of("16221,80"), cells(new ReciprocalSimulateEngine(scheme(16003L)).run(), "id", "amountbal"));
        // seen at 03-15: 16231 gets back 30 written off on 03-20 in the old table and 70 written off
        // on 04-10 from its copy 16233 in the new table
        rec(16231L, 16004L, date(2024, 3, 5), 100, 0);
        rec(16232L, 16004L, date(2024, 3, 20), -30, 0);
        log(16331L, 16004L, 16231L, 16232L, 30);
        record("gl_acccurrent", 16233L, ORG, 16500L, 16054L, 2024003L, date(2024, 3, 5), 100);
        update("gl_acccurrent", 16233L, "masterid", 16231L, "effectivedate", date(2024, 4, 1), "status", "2",
                "amountbal", BigDecimal.ZERO, "amountbalfor", BigDecimal.ZERO);
        record("gl_acccurrent", 16234L, ORG, 16500L, 16054L, 2024004L, date(2024, 4, 10), -70);
        update("gl_acccurrent", 16234L, "status", "2", "amountbal", BigDecimal.ZERO, "amountbalfor", BigDecimal.ZERO);
        save(obj("gl_reciprocal_log", 16332L, "org", ORG, "booktype", BOOKTYPE, "accounttable", 16500L, "account", 16054L,
                "period", 2024004L, "currency", CNY, "buyerentry", 16233L, "writeoffentry", 16234L,
                "amountfor", BigDecimal.valueOf(70), "amount", BigDecimal.valueOf(70)));
        List<ReciprocalScheme> mid = scheme(16004L);
        mid.get(0).setBookedDate(date(2024, 3, 15));
        // The credit 16232 is dated after the booked date, so only 16231 appears, holding both
        // give-backs: 30 + 70 = 100.
        assertEquals(List.of("16231,100"), cells(new ReciprocalSimulateEngine(mid).run(), "id", "amountbal"));
    }

    @Test
    void sumFieldsWithoutFlexFieldsGiveOnlyTheirColumns() {
        // Empty first and third lists with AMOUNTBAL in the second give a data set whose only
        // field is amountbal. It holds the two open balances of 16001 from the ORDER run.
        DataSet ds = new ReciprocalSimulateEngine(scheme(16001L), List.of(), List.of(WriteOffField.AMOUNTBAL), List.of()).run();
        assertEquals(List.of("amountbal"), List.of(ds.getRowMeta().getFieldNames()));
        assertEquals(List.of("40", "40"), cells(ds, "amountbal"));
    }
}
