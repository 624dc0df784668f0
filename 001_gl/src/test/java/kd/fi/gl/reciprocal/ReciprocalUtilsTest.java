/*
 * Drives ReciprocalUtils, and some ReciprocalInitUtils calls, through the database. Each test
 * builds its own book, accounts, assist groups, vouchers or gl_acccurrent records under its own
 * org and id range, then calls the utility and checks rows read back as flattened strings. The
 * voucher helper saves a voucher with one entry per array, and record6 and scheme build records
 * and write-off schemes for orgs 6 and 7. The tests cover records made from vouchers, manual and
 * precise write-off and their reversal, scheme resolution, end-init checks, voucher-edit support,
 * assist helpers and permission filters.
 */
package kd.fi.gl.reciprocal;

import static kd.fi.gl.GLTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.rate.RateType;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.enums.WriteOffMode;
import kd.fi.gl.util.FlexUtils;

/**
 * ReciprocalUtils from its public calls: records from vouchers, manual write-off, schemes, end-init checks,
 * voucher-edit support and assist helpers; each test has its own org and ids (org 5: ids 5000-5999).
 */
class ReciprocalUtilsTest {

    @BeforeAll
    static void putPeriods() {
        // The 2026 periods are saved once for all tests, since every book here starts in 2026003
        // or earlier.
        periods(2026);
    }

    /** A voucher of the org in the period; each entry {id, account, assgrp, entrydc, amount, business number}. */
    static void voucher(long id, long org, long period, Object[]... entries) {
        // The voucher is saved with status C, source type "0" and CNY as the local currency, dated
        // 10 March 2026. Entry fields e[3] and e[4] must be Integer literals because they are
        // cast, and a long would raise ClassCastException.
        DynamicObject voucher = obj("gl_voucher", id, "org", org, "booktype", BOOKTYPE, "period", period,
                "billno", "V" + id, "bizdate", date(2026, 3, 10), "bookeddate", date(2026, 3, 10), "isreverse", false,
                "sourcetype", "0", "localcur", CNY, "billstatus", "C");
        for (Object[] e : entries) {
            DynamicObject entry = voucher.getDynamicObjectCollection("entries").addNew();
            // The amount goes to the debit fields when entrydc is 1 and to the credit fields
            // otherwise, with the original equal to the local amount. The description "entry <id>"
            // is what the records are expected to copy.
            BigDecimal amount = BigDecimal.valueOf((Integer) e[4]);
            boolean debit = (Integer) e[3] == 1;
            entry.set("id", e[0]);
            entry.set("account", e[1]);
            entry.set("assgrp", e[2]);
            entry.set("currency", CNY);
            entry.set("entrydc", String.valueOf(e[3]));
            entry.set("debitori", debit ? amount : BigDecimal.ZERO);
            entry.set("debitlocal", debit ? amount : BigDecimal.ZERO);
            entry.set("creditori", debit ? BigDecimal.ZERO : amount);
            entry.set("creditlocal", debit ? BigDecimal.ZERO : amount);
            entry.set("businessnum", e[5]);
            entry.set("edescription", "entry " + e[0]);
        }
        save(voucher);
    }

    /** Records for entries on accounts whose init has ended, signed; a rerun keeps written-off ones. */
    @Test
    void processReciprocalRecord() {
        book(5L, 5001L, 2026003L);
        // 5101 checks types 5011 and -5012, 5102 checks 5011, and 5103 checks none and then has
        // accheck turned off.
        account(5101L, 5101L, 5L, 5001L, BEGIN, END, 5011L, -5012L);
        account(5102L, 5102L, 5L, 5001L, BEGIN, END, 5011L);
        account(5103L, 5103L, 5L, 5001L, BEGIN, END);
        update("bd_accountview", 5103L, "accheck", false);
        // Only 5101 has an ended init. The expected rows hold its two entries and no records for
        // 5513 or 5514.
        initState(5201L, 5L, 5001L, 5101L, true, 2026001L);
        initState(5202L, 5L, 5001L, 5102L, false, 2026001L);
        save(obj("gl_assist", 5301L, "value", "{\"f5011\":5401,\"f5012\":5402}"));
        voucher(5501L, 5L, 2026003L, new Object[] {5511L, 5101L, 5301L, 1, 100, "B1"},
                new Object[] {5512L, 5101L, 5301L, -1, 60, "B1"}, new Object[] {5513L, 5102L, 0L, -1, 40, "B2"},
                new Object[] {5514L, 5103L, 0L, 1, 0, "B3"});
        Set<Long> ids = new HashSet<>(Collections.singleton(5501L));

        ReciprocalUtils.processReciprocalRecord(ids);
        String sql = "select fvchentryid, faccountid, famount, famountbal, famountfor, fstatus, fdescription from t_gl_acccurrent"
                + " where fvoucherid = 5501 order by fvchentryid";
        // Credits are stored as negatives: the 60 credit reads -60 in the amount, balance and
        // foreign amount. Status 0 marks an open record.
        assertEquals("5511,5101,100,100,100,0,entry 5511;5512,5101,-60,-60,-60,0,entry 5512;", rows(sql));
        // the assist group keeps only the account's checked type
        assertEquals("{\"f5011\":5401};", rows("select a.fvalue from t_gl_assist a join t_gl_acccurrent r on r.fassgrpid = a.fid"
                + " where r.fvchentryid = 5511"));

        long writtenOff = Long.parseLong(rows("select fid from t_gl_acccurrent where fvchentryid = 5511").replace(";", ""));
        long open = Long.parseLong(rows("select fid from t_gl_acccurrent where fvchentryid = 5512").replace(";", ""));
        // 5511's record is set to partly written off, with status 1 and balance 40, before the
        // voucher is changed so that 5512 credits 70 and the run repeats.
        update("gl_acccurrent", writtenOff, "status", "1", "amountbal", BigDecimal.valueOf(40));
        voucher(5501L, 5L, 2026003L, new Object[] {5511L, 5101L, 5301L, 1, 100, "B1"},
                new Object[] {5512L, 5101L, 5301L, -1, 70, "B1"});
        ReciprocalUtils.processReciprocalRecord(ids);
        // The written-off record keeps its id, its balance of 40 and its status. The open record
        // is replaced by one with a new id and the new amount -70.
        assertEquals("5511,5101,100,40,100,1,entry 5511;5512,5101,-70,-70,-70,0,entry 5512;", rows(sql));
        assertEquals(writtenOff + ";", rows("select fid from t_gl_acccurrent where fvchentryid = 5511"));
        assertNotEquals(open + ";", rows("select fid from t_gl_acccurrent where fvchentryid = 5512"));
    }

    /** An open record of org 6 on account 6101 with the given signed amounts and business number. */
    static void record6(long id, long amount, long amountFor, String bizNum) {
        // The foreign amount and its balance are set after creation, so they can differ from the
        // local amount, as in the 6208 and 6209 pair.
        record("gl_acccurrent", id, 6L, 6001L, 6101L, 2026003L, date(2026, 3, 5), amount);
        update("gl_acccurrent", id, "biznum", bizNum, "amountfor", BigDecimal.valueOf(amountFor),
                "amountbalfor", BigDecimal.valueOf(amountFor));
    }

    static final String RECORDS6 = "select fid, famountbal, famountbalfor, fstatus, fwriteoffpersonid from t_gl_acccurrent"
            + " where fid between 6201 and 6203 order by fid";

    /** Manual write-off of a matching pair, refusal of others, and both un-write-offs. */
    @Test
    void writeOffAndUnWriteOff() {
        // 6201 and 6202 share business number B with opposite signs. 6203 has X, so pairing it
        // with 6201 is refused with a message.
        record6(6201L, 100, 100, "B");
        record6(6202L, -60, -60, "B");
        record6(6203L, -30, -30, "X");
        String user = RequestContext.get().getUserId();
        // The write-off person comes from the request user. It is set to 6901 here and restored in
        // finally, so that later tests see the original user.
        RequestContext.get().setUserId("6901");
        try {
            Map<Long, Long> pairs = new LinkedHashMap<>();
            pairs.put(6201L, 6202L);
            pairs.put(6203L, 6201L);
            // Refusals are collected into the returned message rather than thrown, so the valid
            // pair is still written off.
            String msg = ReciprocalUtils.doWriteOff(Collections.emptyList(), pairs);
            assertTrue(msg.contains("核销记录6203，6201科目、币种、核算维度、业务编号存在不相同，不允许核销。"), msg);
            // 6201 keeps 100 - 60 = 40 with status 1, and 6202 reaches 0 with status 2, both with
            // writer 6901. 6203 is untouched with writer 0.
            assertEquals("6201,40,40,1,6901;6202,0,0,2,6901;6203,-30,-30,0,0;", rows(RECORDS6));
            // The log records the positive record 6201 as buyer, 6202 as the write-off side, 60 in
            // both currencies, writer 6901 and type 0.
            assertEquals("6201,6202,60,60,6901,0;", rows("select fbuyerentryid, fwriteoffentryid, famount, famountfor,"
                    + " fwriterid, fwriteofftype from t_gl_reciprocal_log where fbuyerentryid < 6204"));
            // 6202 now has a zero balance, so pairing it again is refused as already fully written
            // off.
            msg = ReciprocalUtils.doWriteOff(Collections.emptyList(), Collections.singletonMap(6202L, 6201L));
            assertTrue(msg.contains("核销记录6202，6201已存在完全核销，不允许核销。"), msg);

            // The counterpart logs are grouped by the other record's id, here only 6202.
            Map<Long, List<ReciprocalLog>> logs = ReciprocalUtils.queryOppReciprocalLog(
                    ReciprocalUtils.queryOneRecordById(6201L, null));
            assertEquals(Collections.singleton(6202L), logs.keySet());
            // The record-based un-write-off returns both balances to their amounts, status and
            // writer to 0, and deletes the log.
            ReciprocalUtils.doUnWriteOff(ReciprocalUtils.queryOneRecordById(6201L, null),
                    ReciprocalUtils.queryRecordsById(Collections.singleton(6202L), null, 6001L));
            assertEquals("6201,100,100,0,0;6202,-60,-60,0,0;6203,-30,-30,0,0;", rows(RECORDS6));
            assertEquals("", rows("select fid from t_gl_reciprocal_log where fbuyerentryid < 6204"));

            // Repeats the write-off, then undoes it by log id, with the same restoration.
            ReciprocalUtils.doWriteOff(Collections.emptyList(), Collections.singletonMap(6202L, 6201L));
            long logId = Long.parseLong(rows("select fid from t_gl_reciprocal_log where fbuyerentryid < 6204").replace(";", ""));
            ReciprocalUtils.doUnWriteOff(Collections.singletonList(logId));
            assertEquals("6201,100,100,0,0;6202,-60,-60,0,0;6203,-30,-30,0,0;", rows(RECORDS6));
            assertEquals("", rows("select fid from t_gl_reciprocal_log where fbuyerentryid < 6204"));
        } finally {
            RequestContext.get().setUserId(user);
        }
    }

    /** A later version (same master) of a log's write-off side finds the buyer as counterpart and restores it. */
    @Test
    void unWriteOffFromALaterVersionOfTheWriteOffSide() {
        record6(6221L, 100, 100, "V");
        record6(6222L, -100, -100, "V");
        ReciprocalUtils.doWriteOff(Collections.emptyList(), Collections.singletonMap(6221L, 6222L));
        record6(6223L, -100, -100, "V");
        // 6223 becomes a later version of 6222 through masterid and is shown fully written off.
        update("gl_acccurrent", 6223L, "masterid", 6222L, "amountbal", BigDecimal.ZERO, "amountbalfor", BigDecimal.ZERO,
                "status", "2");
        ReciprocalRecord later = ReciprocalUtils.queryOneRecordById(6223L, null);
        // The counterpart lookup from 6223 finds the buyer 6221 through the log made on its master
        // 6222.
        Map<Long, List<ReciprocalLog>> logs = ReciprocalUtils.queryOppReciprocalLog(later);
        assertEquals(Collections.singleton(6221L), logs.keySet());
        ReciprocalUtils.doUnWriteOff(later, ReciprocalUtils.queryRecordsById(logs.keySet(), null, 6001L));
        // After un-write-off all three records are open, each balance back to its full amount.
        assertEquals("6221,100,0;6222,-100,0;6223,-100,0;",
                rows("select fid, famountbal, fstatus from t_gl_acccurrent where fid between 6221 and 6223 order by fid"));
    }

    /**
     * The write-off rules: the positive side is the buyer whichever record is the key; each currency
     * offsets on its own by the smaller balance; status 2 only when both balances are zero; records
     * on the same side do not match.
     */
    @Test
    void writeOffSignAndStatusRules() {
        record6(6204L, -50, -50, "S");
        record6(6205L, 80, 80, "S");
        record6(6206L, 10, 10, "T");
        record6(6207L, 20, 20, "T");
        record6(6208L, 100, 10, "U");
        record6(6209L, -100, -20, "U");
        Map<Long, Long> pairs = new LinkedHashMap<>();
        pairs.put(6204L, 6205L);
        pairs.put(6206L, 6207L);
        // Pairs: 6204 is the key but the positive 6205 becomes the buyer, offsetting the smaller
        // 50 to leave 80 - 50 = 30. 6206 and 6207 are both positive and stay untouched. For 6208
        // and 6209 the local currency offsets 100 and the foreign currency offsets min(10, 20) =
        // 10, so 6208 reaches 0 in both and gets status 2, while 6209 keeps -10 foreign and gets
        // status 1.
        pairs.put(6209L, 6208L);
        ReciprocalUtils.doWriteOff(Collections.emptyList(), pairs);
        assertEquals("6204,0,0,2;6205,30,30,1;6206,10,10,0;6207,20,20,0;6208,0,0,2;6209,0,-10,1;",
                rows("select fid, famountbal, famountbalfor, fstatus from t_gl_acccurrent where fid between 6204 and 6209"
                        + " order by fid"));
        assertEquals("6205,6204,50,50;6208,6209,100,10;", rows("select fbuyerentryid, fwriteoffentryid, famount, famountfor"
                + " from t_gl_reciprocal_log where fbuyerentryid between 6204 and 6209 order by fbuyerentryid"));
    }

    /** Precise write-off runs the account's manual scheme in the background on the chosen records only. */
    @Test
    void preciseWriteOffRunsTheSchemeOnTheChosenRecords() throws InterruptedException {
        // Scheme 6950 is enabled with way "1" and mode ORDER on account 6101. 6910 matches the
        // others but is not chosen.
        book(6L, 6001L, 2026003L);
        account(6101L, 6101L, 6L, 6001L, BEGIN, END);
        DynamicObject scheme = obj("gl_reciprocal_scheme", 6950L, "number", "S6950", "accounttable", 6001L,
                "writeoffway", "1", "writeoffmode", "ORDER", "verifiorder", "0", "enable", true, "createorg", 6L, "useorg", 6L);
        scheme.getDynamicObjectCollection("account").addNew().set("fbasedataid", 6101L);
        save(scheme);
        record6(6910L, -100, -100, "P");
        record6(6911L, 100, 100, "P");
        record6(6912L, -100, -100, "P");

        // The run is asynchronous, so the loop polls the log up to 100 times at 50 ms, about 5 s,
        // before asserting.
        ReciprocalUtils.preciseWriteOff(6L, BOOKTYPE, 6001L, Collections.singletonList(6101L),
                Collections.singletonList(6101L), set(6911L, 6912L));
        String log = "select fbuyerentryid, fwriteoffentryid, famount, fwriteofftype from t_gl_reciprocal_log"
                + " where fbuyerentryid between 6910 and 6912";
        for (int i = 0; i < 100 && rows(log).isEmpty(); i++) {
            Thread.sleep(50);
        }
        // Only the chosen records pair, logged with type 1. 6910 stays open at -100.
        assertEquals("6911,6912,100,1;", rows(log));
        assertEquals("6910,-100,0;6911,0,2;6912,0,2;", rows("select fid, famountbal, fstatus from t_gl_acccurrent"
                + " where fid between 6910 and 6912 order by fid"));
    }

    /** A write-off scheme of org 7 on table 7001 for the account master and currency (0: any). */
    static void scheme(long id, String way, boolean enable, String mode, long account, long currency) {
        // An account or currency of 0 leaves that entry collection empty, which the test's javadoc
        // calls any.
        DynamicObject scheme = obj("gl_reciprocal_scheme", id, "number", "S" + id, "accounttable", 7001L, "writeoffway", way,
                "writeoffmode", mode, "enable", enable, "createorg", 7L, "useorg", 7L);
        if (account != 0L) {
            scheme.getDynamicObjectCollection("account").addNew().set("fbasedataid", account);
        }
        if (currency != 0L) {
            scheme.getDynamicObjectCollection("currency").addNew().set("fbasedataid", currency);
        }
        save(scheme);
    }

    /** Scheme resolution: per account and currency the enabled scheme of the highest priority, merged by scheme. */
    @Test
    void loadRcpSchemes() {
        save(obj("bd_currency", 7002L, "number", "USD"));
        for (long acct = 7101L; acct <= 7103L; acct++) {
            account(acct, acct, 7L, 7001L, BEGIN, END);
        }
        // Schemes: 7201 covers any account and currency; 7202 uses way "2" for CNY; 7203 and the
        // disabled 7204 are on 7101; 7205 is BALANCE for 7102 in USD; 7206 uses way "1" on 7103.
        scheme(7201L, "0", true, "ORDER", 0L, 0L);
        scheme(7202L, "2", true, "ORDER", 0L, CNY);
        scheme(7203L, "0", true, "ORDER", 7101L, 0L);
        scheme(7204L, "0", false, "ORDER", 7101L, CNY);
        scheme(7205L, "0", true, "BALANCE", 7102L, 7002L);
        scheme(7206L, "1", true, "ORDER", 7103L, 0L);

        Map<Long, ReciprocalScheme> schemes = new TreeMap<>();
        // For CNY, 7101 gets 7203 over 7202, since 7204 is disabled. 7102 and 7103 both get 7202,
        // since 7205 is for USD and 7206 is not picked. Results come one per scheme, with the
        // accounts merged.
        ReciprocalUtils.loadRcpSchemes(7L, 7001L, Arrays.asList(7101L, 7102L, 7103L), CNY)
                .forEach(s -> schemes.put(s.getId(), s));
        assertEquals(Arrays.asList(7202L, 7203L), new ArrayList<>(schemes.keySet()));
        assertEquals(Arrays.asList(7102L, 7103L), schemes.get(7202L).getAccountList());
        assertEquals(Collections.singletonList(7101L), schemes.get(7203L).getAccountList());
        // 7203 was saved with any currency, yet its currency list holds the queried CNY.
        assertEquals(Collections.singletonList(CNY), schemes.get(7203L).getCurrencyList());
        assertEquals(7L, schemes.get(7203L).getOrg());
        // any currency: the account's scheme for USD is the most specific
        ReciprocalScheme anyCurrency = ReciprocalUtils.loadRcpSchemes(7L, 7001L, Collections.singletonList(7102L), 0L).get(0);
        assertEquals(7205L, anyCurrency.getId());
        assertEquals(WriteOffMode.BALANCE, anyCurrency.getWriteOffMode());
        // the single lookup takes the schemes for manual write-off
        assertEquals(7206L, ReciprocalUtils.loadRcpScheme(7L, 7001L, 7103L, CNY).getId());
        // For 7102 the single lookup gives the catch-all 7201, not 7202 or 7205.
        assertEquals(7201L, ReciprocalUtils.loadRcpScheme(7L, 7001L, 7102L, CNY).getId());
        Set<Long> manual = new TreeSet<>();
        // With "1", querySchemes returns 7201 and 7203 for 7101, while the disabled 7204 and 7202
        // are left out.
        for (DynamicObject s : ReciprocalUtils.querySchemes(7L, 7001L, Collections.singletonList(7101L), null, "1")) {
            manual.add(s.getLong("id"));
        }
        assertEquals(new TreeSet<>(Arrays.asList(7201L, 7203L)), manual);
    }

    /**
     * Returns a mutable HashSet, so callers may add to it.
     */
    static Set<Long> set(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    /** End-init checks and account filters on a book with account 8101 ended and 8102 open (both under 8100). */
    @Test
    void endInitChecksAndAccountFilters() {
        book(8L, 8001L, 2026003L);
        account(8100L, 8100L, 8L, 8001L, BEGIN, END);
        // 8100 is the non-leaf parent with accheck off, and 8101 and 8102 are its leaves under
        // long numbers 8100_<id>. Only 8101 gets an ended init state, at 2026001.
        update("bd_accountview", 8100L, "isleaf", false, "accheck", false, "longnumber", "8100", "enable", true);
        for (long acct = 8101L; acct <= 8102L; acct++) {
            account(acct, acct, 8L, 8001L, BEGIN, END);
            update("bd_accountview", acct, "parent", 8100L, "longnumber", "8100_" + acct, "enable", true);
        }
        initState(8201L, 8L, 8001L, 8101L, true, 2026001L);

        // This is true while 8102 has no init state. It turns false once 8102 has a balance this
        // year, as the last step shows.
        assertTrue(ReciprocalUtils.isEndInit(8L, BOOKTYPE, 2026003L));
        // the period in which init ended still counts as not ended
        assertFalse(ReciprocalUtils.isEndInit(8L, BOOKTYPE, 2026001L));
        // Org 9 has no book and is dropped. Org 8 counts only when the given accounts include the
        // ended 8101.
        assertEquals(set(8L), ReciprocalUtils.queryEndInitOrgs(set(8L, 9L), BOOKTYPE, set(8101L, 8102L)));
        assertTrue(ReciprocalUtils.queryEndInitOrgs(set(8L), BOOKTYPE, set(8102L)).isEmpty());
        // The filters are compared through toString, which holds the field, the operator and the
        // ids.
        assertEquals(new QFilter("masterid", "in", set(8101L)).toString(),
                ReciprocalUtils.queryEndInitActFilter(set(8L), BOOKTYPE).toString());
        assertTrue(ReciprocalInitUtils.queryAllEndInitReciprocalInit(8L, BOOKTYPE));
        assertFalse(ReciprocalInitUtils.queryAllEndInitReciprocalInit(9999L, BOOKTYPE));
        assertEquals(new QFilter("account", "in", set(8101L)).toString(), ReciprocalInitUtils.getAcctFilter(
                AccSysUtil.getBookFromAccSys(8L, BOOKTYPE), BusinessDataServiceHelper.loadSingle(8101L, "bd_accountview")).toString());

        // The three overloads give the same two leaves under 8100, without the parent itself.
        assertEquals(set(8101L, 8102L), ReciprocalUtils.getAllLeafAccount(set(8100L)));
        assertEquals(set(8101L, 8102L), ReciprocalUtils.getAllLeafAccount(8100L, 8001L));
        assertEquals(set(8101L, 8102L), ReciprocalUtils.getAllLeafAccount(8L, 8100L, 8001L, null));
        List<QFilter> f7 = new ArrayList<>();
        ReciprocalInitUtils.addReciprocalAccountF7Filter(f7, 8L, 8001L, true);
        // The F7 filter leaves both children and not the parent, read back ordered by id.
        assertEquals(Arrays.asList(8101L, 8102L), ids(QueryServiceHelper.queryDataSet("t", "bd_accountview", "id",
                f7.toArray(new QFilter[0]), "id"), "id"));

        // the form's accounts are replaced by the ended one
        IDataModel form = IDataModel.create(obj("gl_reci_autowriteoff", 8301L));
        form.getEntryEntity("account").addNew().set("fbasedataid", 8102L);
        // The form's account 8102 is replaced by the ended 8101 alone.
        ReciprocalUtils.setAccount(form, set(8L), 8001L, BOOKTYPE, 2026003L);
        assertEquals(8101L, ((DynamicObjectCollection) form.getValue("account")).get(0).getLong("fbasedataid_id"));

        // the open account with a balance this year: not ended
        save(obj("gl_balance", 8401L, "org", 8L, "booktype", BOOKTYPE, "accounttable", 8001L, "account", 8102L,
                "currency", CNY, "period", 2026002L));
        assertFalse(ReciprocalUtils.isEndInit(8L, BOOKTYPE, 2026003L));
    }

    /** Voucher-edit support: picking a record into a voucher entry, its assist group, and the written-off guards. */
    @Test
    void voucherEditSupport() {
        book(9L, 9001L, 2026003L);
        account(9101L, 9101L, 9L, 9001L, BEGIN, END, 9011L, 9012L);
        save(obj("gl_assist", 9301L, "value", "{\"f9011\":9401}"));
        save(obj("gl_assist", 9302L, "value", "{\"f9012\":9402}"));
        save(obj("gl_assist", 9303L, "value", "{\"f9011\":9401,\"f9012\":9402}"));
        save(obj("gl_assist", 9304L, "value", "{\"f9011\":9403,\"f9012\":9402}"));
        voucher(9501L, 9L, 2026003L, new Object[] {9511L, 9101L, 9301L, 1, 100, "B9"},
                new Object[] {9512L, 9101L, 9301L, -1, 30, "B9"});
        // Record 9601 stands for entry 9511, partly written off, with local balance 80, foreign
        // balance 10 and group 9301, which holds f9011 only. Record 9602 stands for the open
        // credit 9512.
        record("gl_acccurrent", 9601L, 9L, 9001L, 9101L, 2026003L, date(2026, 3, 10), 100);
        update("gl_acccurrent", 9601L, "amountbal", BigDecimal.valueOf(80), "amountbalfor", BigDecimal.valueOf(10),
                "status", "1", "voucherid", 9501L, "voucherentry", 9511L, "assgrp", 9301L);
        record("gl_acccurrent", 9602L, 9L, 9001L, 9101L, 2026003L, date(2026, 3, 10), -30);
        update("gl_acccurrent", 9602L, "voucherid", 9501L, "voucherentry", 9512L);

        // a new voucher's entry on the account, with the other assist type filled in
        DynamicObject newVoucher = obj("gl_voucher", 9502L);
        DynamicObject entry = newVoucher.getDynamicObjectCollection("entries").addNew();
        entry.set("account", 9101L);
        // The new entry carries group 9302, which holds only f9012.
        entry.set("assgrp", 9302L);
        IDataModel m = IDataModel.create(newVoucher);
        ListSelectedRowCollection picked = new ListSelectedRowCollection(Collections.singletonList(new ListSelectedRow(9601L)));
        Map<Long, DynamicObject> records = ReciprocalUtils.getAcccurrentMap(picked);
        Map<Long, DynamicObject> entries = ReciprocalUtils.getVchEntryMap(records);
        // The picked record leads back to its voucher entry 9511.
        assertEquals(Collections.singleton(9511L), entries.keySet());
        // With DIRECT, the positive record's remaining balance fills row 0 on the credit side:
        // local 80, original 10, and a rate of 80 / 10 = 8.
        ReciprocalUtils.updateAcccurrentAmount(m, 0, records.get(9601L), RateType.DIRECT, Collections.emptyMap());
        assertEquals(0, entry.getBigDecimal("debitlocal").signum());
        assertEquals(0, new BigDecimal(80).compareTo(entry.getBigDecimal("creditlocal")));
        assertEquals(0, BigDecimal.TEN.compareTo(entry.getBigDecimal("creditori")));
        assertEquals(0, BigDecimal.TEN.compareTo(entry.getBigDecimal("oriamount")));
        assertEquals(0, new BigDecimal(8).compareTo(entry.getBigDecimal("localrate")));
        // the record's assist value and the entry's make the combination 9303
        assertEquals(Collections.singletonList(9303L), ReciprocalUtils.getAssgrpIds(picked, m, records, entries));

        IDataModel saved = IDataModel.create(BusinessDataServiceHelper.loadSingle(9501L, "gl_voucher"));
        // Row 0, entry 9511, has a written-off record, and row 1, entry 9512, does not.
        assertTrue(ReciprocalUtils.existsWriteOffRecord(saved, 0));
        assertFalse(ReciprocalUtils.existsWriteOffRecord(saved, 1));
        assertEquals(Collections.singleton(9511L), ReciprocalUtils.writeOffEndtryIds(9501L, Arrays.asList(9511L, 9512L)));
        DynamicObject both = BusinessDataServiceHelper.loadSingle(9303L, "gl_assist");
        // Keeping the same group needs no clearing, while a change of the f9011 value to group
        // 9304 does.
        assertFalse(ReciprocalUtils.needClearBizNumRecord(new ChangeData(0, both, both), saved));
        assertTrue(ReciprocalUtils.needClearBizNumRecord(new ChangeData(0, both,
                BusinessDataServiceHelper.loadSingle(9304L, "gl_assist")), saved));
    }

    /** Assist helpers, the special-permission filters and the write-off person repair. */
    @Test
    void assistPermissionAndWriterRepair() {
        // Account 10101 checks 10011 and -10012. getPropValues keeps only f10011 from group 10301.
        account(10101L, 10101L, 10L, 10001L, BEGIN, END, 10011L, -10012L);
        save(obj("gl_assist", 10301L, "value", "{\"f10011\":10401,\"f10012\":10402}"));
        Map<String, Set<Object>> values = ReciprocalUtils.getPropValues(BusinessDataServiceHelper.loadSingle(10301L,
                "gl_assist"), BusinessDataServiceHelper.loadSingle(10101L, "bd_accountview"));
        assertEquals("{f10011=[10401]}", values.toString());
        FlexUtils.AssistFilterEntry filter = ReciprocalUtils.buildAssistFilterInfo(values).iterator().next();
        // The filter entry carries the flex property with id 10011.
        assertEquals(10011L, filter.getFlexProperty().getId());
        assertEquals(Collections.singletonList("f10011"),
                ReciprocalUtils.acctIdToFlexFields(Collections.singleton(10101L)).get(10101L));

        // Each pair is {record id, voucher id}. 10503 has voucher 0, and only 10501 has business
        // number P.
        long[][] recs = {{10501L, 10601L}, {10502L, 10602L}, {10503L, 0L}};
        for (long[] r : recs) {
            record("gl_acccurrent", r[0], 10L, 10001L, 10101L, 2026003L, date(2026, 3, 10), 10);
            update("gl_acccurrent", r[0], "voucherid", r[1], "biznum", r[0] == 10501L ? "P" : "Q");
        }
        // Log 10701 names writer 10901. Log 10702, on another account, names none.
        save(obj("gl_reciprocal_log", 10701L, "org", 10L, "account", 10101L, "buyerentry", 10501L, "writeoffentry", 10502L,
                "writer", 10901L));
        save(obj("gl_reciprocal_log", 10702L, "org", 10L, "account", 10102L, "buyerentry", 10503L, "writeoffentry", 10502L));
        save(obj("gl_specialperm_rule", 10201L, "number", "R1", "enable", true, "rule",
                "{\"filterRow\":[{\"fieldName\":\"biznum\",\"compareType\":\"=\",\"value\":[\"P\"]}]}"));
        // The filter selects 10501 through rule R1's biznum = P, and 10503 because it has no
        // voucher. 10502, with Q and a voucher, is left out.
        QFilter perm = ReciprocalUtils.getSpecialPermFilter("10201", null, null);
        // the rule's rows and those not from a voucher
        assertEquals(Arrays.asList(10501L, 10503L), ids(QueryServiceHelper.queryDataSet("t", "gl_acccurrent", "id",
                new QFilter[] {perm, new QFilter("org", "=", 10L)}, "id"), "id"));
        // With no enabled control, un-write-off of 10503 is allowed.
        assertTrue(ReciprocalUtils.checkPermForUnWriteOff(10503L, null, null));
        save(obj("gl_specialperm_rule", 10202L, "number", "R2", "enable", true, "rule",
                "{\"filterRow\":[{\"fieldName\":\"account\",\"compareType\":\"=\",\"value\":[10101]}]}"));
        // The enabled control ties the permission item to rule 10202, which matches account 10101.
        // With it in place 10501 passes and 10503 fails. The finally disables the control again.
        save(obj("gl_specialperm_ctrl", 10211L, "permitem", "1ZCUN6OZ1TWD", "operationrule", "10202", "enable", true));
        try {
            assertTrue(ReciprocalUtils.checkPermForUnWriteOff(10501L, null, null));
            assertFalse(ReciprocalUtils.checkPermForUnWriteOff(10503L, null, null));
        } finally {
            update("gl_specialperm_ctrl", 10211L, "enable", false);
        }

        List<Object[]> params = new ArrayList<>();
        // Each call appends update parameters for one record, and updateWriteoffPersonByLog
        // applies them together: 10501 gets 10901, 10502 gets 0, and 10503, never passed, keeps 0.
        ReciprocalUtils.getUpdateWriterByLog(10501L, 10901L, params);
        ReciprocalUtils.getUpdateWriterByLog(10502L, 0L, params);
        ReciprocalUtils.updateWriteoffPersonByLog(params);
        assertEquals("10501,10901;10502,0;10503,0;",
                rows("select fid, fwriteoffpersonid from t_gl_acccurrent where forgid = 10 order by fid"));
    }
}
