/*
 * Builds one book for org 14 in 2026 with reciprocal accounts, assist types, customer and region
 * values and assist groups, then checks ReciprocalInitUtils against that data. The helpers save
 * gl_balance, gl_initacccurrent and voucher rows. compare and rows flatten a returned DataSet into
 * one string, so a whole result is asserted at once. The tests cover, in turn, the opening balance
 * against the init detail per currency and customer, how vouchers of the period and the book's
 * end-init flag shape the tree account's balance, and the new dimensions of account versions
 * together with name lookups.
 */
package kd.fi.gl.reciprocal;

import static kd.fi.gl.GLTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.business.vo.AssistFilterEntry;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;

/**
 * The GL opening balance of a reciprocal account against its init detail, per currency and
 * assist value. Account 14001 checks customers (flat); 14002 checks regions, a tree whose values
 * must be detail; 14003 gets the region dimension in its July version 14004.
 */
class ReciprocalInitBalanceTest {

    /**
     * ORG serves as both the org id and the account table id in every book and account call, and
     * PERIOD is the period of each balance, init and voucher row written here.
     */
    static final long ORG = 14L, ACCT = 14001L, TREE = 14002L, USD = 14901L, PERIOD = 2026003L;

    @BeforeAll
    static void putBook() {
        periods(2026);
        book(ORG, ORG, PERIOD);
        save(obj("bd_currency", USD, "number", "USD", "name", "US Dollar"));
        account(ACCT, ACCT, ORG, ORG, BEGIN, END, 14501L);
        account(TREE, TREE, ORG, ORG, BEGIN, END, 14502L);
        // Accounts 14003 and 14004 share the master 14003. The first version runs until 1 July
        // 2026 with the customer type only, and the second starts on that date and also checks
        // region type 14502.
        account(14003L, 14003L, ORG, ORG, BEGIN, date(2026, 7, 1), 14501L);
        account(14004L, 14003L, ORG, ORG, date(2026, 7, 1), END, 14501L, 14502L);
        // This account starts on 1 February with the customer type, and the third test expects its
        // customer type to be reported as new.
        account(14005L, 14005L, ORG, ORG, date(2026, 2, 1), END, 14501L);
        // Sets the tree account's first check item to detail, so its region values must be leaves.
        DynamicObject tree = BusinessDataServiceHelper.loadSingle(TREE, "bd_accountview");
        tree.getDynamicObjectCollection("checkitementry").get(0).set("isdetail", true);
        save(tree);
        // The type names set here become the prefix of the names built by analyzeAssgrpNameById,
        // for example "Customer:North".
        update("bd_asstacttype", 14501L, "valuetype", "1", "valuesource", "bd_customer", "name", "Customer");
        update("bd_asstacttype", 14502L, "valuetype", "2", "valuesource", "bos_assistantdata_detail", "name", "Region");
        save(obj("bd_customer", 14811L, "number", "c1", "name", "North"));
        // 14821 is the non-leaf region "all" and 14822 is its leaf child East, which is the shape
        // the carry-over test moves amounts across.
        save(obj("bos_assistantdata_detail", 14821L, "number", "all", "isleaf", false));
        save(obj("bos_assistantdata_detail", 14822L, "number", "east", "name", "East", "parent", 14821L, "isleaf", true));
        // Assist groups 14601 and 14602 hold customers 14811 and 14812, 14603 holds East, and
        // 14604 holds the parent region.
        assist(14601L, "f14501", 14811L);
        assist(14602L, "f14501", 14812L);
        assist(14603L, "f14502", 14822L);
        assist(14604L, "f14502", 14821L);
    }

    /**
     * Writes a group twice under the same id: as gl_assist with a one-field JSON value such as
     * {"f14501":14811}, and as a gl_assist_bd row linking the group (hg) to its flex field and
     * value.
     */
    static void assist(long id, String flexfield, long value) {
        save(obj("gl_assist", id, "value", "{\"" + flexfield + "\":" + value + "}"));
        save(obj("gl_assist_bd", id, "hg", id, "asstype", flexfield, "assval", value));
    }

    /**
     * Only the opening amounts beginfor and beginlocal are set, in PERIOD with endperiod 2026004,
     * so these rows act purely as opening balances.
     */
    static void balance(long id, long account, long assgrp, long currency, long amountFor, long amountLocal) {
        save(obj("gl_balance", id, "org", ORG, "booktype", BOOKTYPE, "accounttable", ORG, "account", account, "assgrp", assgrp,
                "currency", currency, "period", PERIOD, "endperiod", 2026004L, "beginfor", BigDecimal.valueOf(amountFor),
                "beginlocal", BigDecimal.valueOf(amountLocal)));
    }

    /**
     * Init detail rows always go on ACCT, so several rows for one group and currency add up in the
     * comparison.
     */
    static void init(long id, long assgrp, long currency, long amountFor, long amountLocal) {
        save(obj("gl_initacccurrent", id, "org", ORG, "booktype", BOOKTYPE, "account", ACCT, "assgrp", assgrp,
                "currency", currency, "amountfor", BigDecimal.valueOf(amountFor), "amountlocal", BigDecimal.valueOf(amountLocal)));
    }

    /** A voucher of the period on the tree account: a debit line, and a credit line when creditAssgrp is set. */
    static void voucher(long id, String sourceType, long debitAssgrp, long amount, long creditAssgrp) {
        // The source type is the caller's choice: the second test passes "c" for a carry-over
        // voucher and "0" for an ordinary one.
        DynamicObject v = obj("gl_voucher", id, "org", ORG, "booktype", BOOKTYPE, "period", PERIOD, "billstatus", "C",
                "sourcetype", sourceType, "billno", "V" + id);
        BigDecimal value = BigDecimal.valueOf(amount);
        line(v, id, debitAssgrp, value, BigDecimal.ZERO);
        // A zero creditAssgrp gives a one-line voucher, as the 1000 ordinary voucher uses.
        if (creditAssgrp != 0L) {
            line(v, id + 1, creditAssgrp, BigDecimal.ZERO, value);
        }
        save(v);
    }

    /**
     * Each entry is on TREE in CNY with equal original and local amounts. entrydc is "1" only when
     * the debit is positive, so a credit line passes a zero debit. The values array is walked two
     * at a time as name and value pairs.
     */
    static void line(DynamicObject v, long id, long assgrp, BigDecimal debit, BigDecimal credit) {
        DynamicObject e = v.getDynamicObjectCollection("entries").addNew();
        Object[] values = {"id", id, "account", TREE, "assgrp", assgrp, "currency", CNY, "entrydc", debit.signum() > 0 ? "1" : "-1",
                "debitori", debit, "debitlocal", debit, "creditori", credit, "creditlocal", credit, "eorg", ORG, "eperiod", PERIOD};
        for (int i = 0; i < values.length; i += 2) {
            e.set((String) values[i], values[i + 1]);
        }
    }

    static DynamicObject load(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "bd_accountview");
    }

    /**
     * Fields are joined by commas and each row ends with ";". BigDecimals have trailing zeros
     * stripped and print in plain form, so 300.00 reads 300. An empty set gives "", and
     * try-with-resources closes the set after reading.
     */
    static String rows(DataSet dataSet) {
        StringBuilder b = new StringBuilder();
        try (DataSet ds = dataSet) {
            int n = ds.getRowMeta().getFieldCount();
            for (Row row : ds) {
                for (int i = 0; i < n; i++) {
                    Object v = row.get(i);
                    b.append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v).append(i < n - 1 ? "," : ";");
                }
            }
        }
        return b.toString();
    }

    /**
     * Runs getDynamicOrmDataSet on ORG's book for one account, PERIOD and one flex field, over
     * either gl_balance or gl_initacccurrent, then flattens the result.
     */
    static String compare(long account, String flexfield, String entity) {
        return rows(ReciprocalInitUtils.getDynamicOrmDataSet(AccSysUtil.getBookFromAccSys(ORG, BOOKTYPE), load(account),
                PERIOD, List.of(flexfield), entity));
    }

    @Test
    void openingBalanceAgainstInitDetailShowsTheMissingRow() {
        // Customer 14811 has CNY 100 and 200 of init against a 300 balance, plus matching USD
        // 40/280 on both sides. Customer 14812 has 450 of init against 500 of balance, so only
        // that row differs between the two expected strings.
        balance(14701L, ACCT, 14601L, CNY, 300, 300);
        balance(14702L, ACCT, 14601L, USD, 40, 280);
        balance(14703L, ACCT, 14602L, CNY, 500, 500);
        init(14101L, 14601L, CNY, 100, 100);
        init(14102L, 14601L, CNY, 200, 200);
        init(14103L, 14601L, USD, 40, 280);
        init(14104L, 14602L, CNY, 450, 450);
        // account, currency, amount, local amount, customer
        assertEquals("14001,1,300,300,14811;14001,1,500,500,14812;14001,14901,40,280,14811;",
                compare(ACCT, "f14501", "gl_balance"));
        assertEquals("14001,1,300,300,14811;14001,1,450,450,14812;14001,14901,40,280,14811;",
                compare(ACCT, "f14501", "gl_initacccurrent"));
    }

    @Test
    void carryOverVouchersOfThePeriodMoveOpeningsOffParentValues() {
        // East opens at 300 and the parent region at 70.
        balance(14711L, TREE, 14603L, CNY, 300, 300);
        balance(14712L, TREE, 14604L, CNY, 70, 70);
        // the carry-over moves 70 from the parent region to East; an ordinary voucher is no opening
        voucher(14201L, "c", 14603L, 70, 14604L);
        // The carry-over debits East and credits the parent by 70, giving 300 + 70 = 370 on East
        // with no row left for the parent. The 1000 ordinary voucher leaves the expected output
        // unchanged.
        voucher(14202L, "0", 14603L, 1000, 0L);
        assertEquals("14002,1,370,370,14822;", compare(TREE, "f14502", "gl_balance"));
        // the report's form: filtered by assist value and currency, grouped with the assist group
        AccountBookInfo book = AccSysUtil.getBookFromAccSys(ORG, BOOKTYPE);
        // The filter is on the region flex field, for the East value only.
        List<AssistFilterEntry> east = List.of(new AssistFilterEntry("f14502", Set.of(14822L), "bos_assistantdata_detail", "2"));
        // In this form the assist group id 14603 comes before the value: account, currency, group,
        // value, then the amounts.
        assertEquals("14002,1,14603,14822,370,370;", rows(ReciprocalInitUtils.getBalanceNoAccheck(book, load(TREE), east, PERIOD,
                new Long[] {CNY})));
        // A USD filter finds nothing, since every row here is in CNY.
        assertEquals("", rows(ReciprocalInitUtils.getBalanceNoAccheck(book, load(TREE), east, PERIOD, new Long[] {USD})));
        // Once the book is marked as not ended its init, the query gives no rows, even with a null
        // currency filter.
        book.setIsendinit(false);
        assertEquals("", rows(ReciprocalInitUtils.getBalanceNoAccheck(book, load(TREE), east, PERIOD, null)));
    }

    @Test
    void newDimensionsOfAVersionAndNames() {
        AccountBookInfo book = AccSysUtil.getBookFromAccSys(ORG, BOOKTYPE);
        // 14004 adds the region type to its predecessor 14003, the first version reports nothing
        // new, and 14005 reports its customer type.
        assertEquals(Set.of(14502L), ReciprocalInitUtils.getNewAssistIds(book, load(14004L)));
        assertEquals(Set.of(), ReciprocalInitUtils.getNewAssistIds(book, load(14003L)));
        assertEquals(Set.of(14501L), ReciprocalInitUtils.getNewAssistIds(book, load(14005L)));

        // Each name is "type:value name". The id 0 is kept with a null name, and an id with no
        // assist group, 14699, throws KDBizException.
        Map<Long, String> names = ReciprocalInitUtils.analyzeAssgrpNameById(Set.of(14601L, 14603L, 0L));
        assertEquals("Customer:North", names.get(14601L));
        assertEquals("Region:East", names.get(14603L));
        assertTrue(names.containsKey(0L) && names.get(0L) == null);
        assertThrows(KDBizException.class, () -> ReciprocalInitUtils.analyzeAssgrpNameById(Set.of(14699L)));
        // The result is keyed by currency id, so the USD entry reads the saved name.
        assertEquals("US Dollar", ReciprocalInitUtils.getCurrencyName(Set.of(CNY, USD)).get(USD));
    }
}
