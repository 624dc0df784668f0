/*
 * Sets up org 13 with a debit and a credit account that share one assist group. It writes init
 * rows, vouchers and existing records, then runs endInit, which follows the steps of the end-init
 * form in order. endInit deletes earlier records, updates records from changed init rows, adds
 * records for new init rows, and saves records for each reconciliation version found. The tests
 * check which vouchers become records and the sign of amounts on a credit account. They also check
 * a rerun with an init state after the init rows change.
 */
package kd.fi.gl.reciprocal;

import static kd.fi.gl.GLTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IAccountReciVersionService;
import kd.fi.bd.vo.AccCheckAccountInfo;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;

/**
 * Ending the reciprocal init of an account in March, as the end-init form does it.
 */
class ReciprocalEndInitTest {

    /**
     * ORG also serves as the account table id, as set up by book(ORG, ORG, END_PERIOD).
     */
    static final long ORG = 13L, ACCT = 13001L, CREDIT_ACCT = 13002L, ASSGRP = 13601L, END_PERIOD = 2026003L;

    @BeforeAll
    static void putBook() {
        periods(2026);
        book(ORG, ORG, END_PERIOD);
        account(ACCT, ACCT, ORG, ORG, BEGIN, END, 13501L);
        account(CREDIT_ACCT, CREDIT_ACCT, ORG, ORG, BEGIN, END, 13501L);
        // A dc of -1 makes CREDIT_ACCT a credit account.
        update("bd_accountview", CREDIT_ACCT, "dc", "-1");
        // The single assist group carries a value for type 13501, the type of both accounts.
        save(obj("gl_assist", ASSGRP, "value", "{\"f13501\":13611}"));
    }

    /**
     * The modify date of an init row can be compared with that of a rerun state. change gives a
     * later date than the state saved in the rerun test.
     */
    static void init(long id, long account, long amount, Date modified) {
        save(obj("gl_initacccurrent", id, "org", ORG, "booktype", BOOKTYPE, "account", account, "assgrp", ASSGRP,
                "currency", CNY, "amountfor", BigDecimal.valueOf(amount), "amountlocal", BigDecimal.valueOf(amount),
                "bizbillno", "B" + id, "modifydate", modified));
    }

    static void change(long id, long amount) {
        update("gl_initacccurrent", id, "amountfor", BigDecimal.valueOf(amount), "amountlocal", BigDecimal.valueOf(amount),
                "modifydate", date(2026, 6, 1));
    }

    /** A voucher of the account with one entry per amount: positive a debit, negative a credit. */
    static void voucher(long id, long account, long period, String sourceType, long... amounts) {
        // Every voucher has the same date, so only the period argument separates them.
        Date date = date(2026, 3, 1);
        DynamicObject v = obj("gl_voucher", id, "org", ORG, "booktype", BOOKTYPE, "period", period, "billstatus", "C",
                "sourcetype", sourceType, "billno", "V" + id, "bizdate", date, "bookeddate", date, "modifytime", date(2026, 6, 1));
        // Entry i gets the id id + i, so voucher 13211 with amounts 7 and -8 yields entries 13211
        // and 13212.
        for (int i = 0; i < amounts.length; i++) {
            BigDecimal debit = BigDecimal.valueOf(Math.max(amounts[i], 0));
            BigDecimal credit = BigDecimal.valueOf(Math.max(-amounts[i], 0));
            DynamicObject e = v.getDynamicObjectCollection("entries").addNew();
            // entrydc is "1" only for a positive amount.
            Object[] values = {"id", id + i, "account", account, "assgrp", ASSGRP, "currency", CNY, "entrydc", amounts[i] > 0 ? "1" : "-1",
                    "debitori", debit, "debitlocal", debit, "creditori", credit, "creditlocal", credit};
            // values holds key and value pairs, so the loop steps by two.
            for (int j = 0; j < values.length; j += 2) {
                e.set((String) values[j], values[j + 1]);
            }
        }
        save(v);
    }

    static void endInit(long accountId, DynamicObject state) {
        AccountBookInfo book = AccSysUtil.getBookFromAccSys(ORG, BOOKTYPE);
        DynamicObject account = BusinessDataServiceHelper.loadSingle(accountId, "bd_accountview");
        DynamicObject period = BusinessDataServiceHelper.loadSingle(END_PERIOD, "bd_period");
        // Runs first, before records are added. In the first test it removes the February record
        // and leaves the January one.
        ReciprocalUtils.delAcccBeforePeroid(ORG, BOOKTYPE, accountId, 0L, END_PERIOD);
        ReciprocalInitUtils.handleRecordUpdateByInit(book, account, state, period);
        ReciprocalInitUtils.handleRecordAddNewByInit(book, new QFilter("org", "=", ORG), new QFilter("booktype", "=", BOOKTYPE),
                account, ORG, period);
        // Versions are queried for this account only. Each version found gets its own saving pass
        // with the same state.
        Set<AccCheckAccountInfo> versions = BDGLServiceFactory.getService(IAccountReciVersionService.class)
                .queryAccheckAccounts(ORG, ORG, 0L, Set.of(accountId));
        for (AccCheckAccountInfo version : versions) {
            ReciprocalInitUtils.batchSaveReciprocalRecordsEndInitNew(book, END_PERIOD, version, state);
        }
    }

    @Test
    void endInitTurnsInitRowsAndVouchersFromTheEndPeriodIntoRecords() {
        init(13101L, ACCT, 100, date(2026, 1, 2));
        init(13102L, ACCT, 200, date(2026, 1, 2));
        // Vouchers with source types "0" and "c" are placed in February, March and April, so both
        // the period and the source type matter.
        voucher(13201L, ACCT, 2026002L, "0", 11);
        voucher(13202L, ACCT, END_PERIOD, "0", 22);
        voucher(13203L, ACCT, END_PERIOD, "c", 33);
        voucher(13204L, ACCT, 2026004L, "c", 44);
        record("gl_acccurrent", 13301L, ORG, ORG, ACCT, 2026001L, date(2026, 1, 5), 5);
        record("gl_acccurrent", 13302L, ORG, ORG, ACCT, 2026002L, date(2026, 2, 5), 6);
        // A balance row from February through March gives February balances, which the test ties
        // to deleting the February record.
        save(obj("gl_balance", 13701L, "org", ORG, "booktype", BOOKTYPE, "accounttable", ORG, "account", ACCT,
                "period", 2026002L, "endperiod", 2026003L, "currency", CNY));

        // A null state stands for the first end-init of the account.
        endInit(ACCT, null);
        // the carry-over voucher of the end-init period and the voucher before it make no record;
        // the record of February (a period with balances) is deleted, the one of January stays
        assertEquals("0,2026001,5, ;0,2026003,100,B13101;0,2026003,200,B13102;13202,2026003,22, ;13204,2026004,44, ;",
                rows("select fvchentryid, fperiodid, famountbal, fbiznum from t_gl_acccurrent where forgid = 13 and faccountid = 13001 "
                        + "order by fvchentryid, famount"));
        // Each init row links to a new record with status 0.
        assertEquals("13101,100,0;13102,200,0;", rows("select i.fid, r.famount, r.fstatus from t_gl_initacccurrent i "
                + "join t_gl_acccurrent r on r.fid = i.freciprocalrecordid where i.faccountid = 13001 order by i.fid"));
    }

    @Test
    void recordSignAndRerunAfterInitRowsChange() {
        init(13111L, CREDIT_ACCT, 10, date(2026, 1, 2));
        init(13112L, CREDIT_ACCT, 20, date(2026, 1, 2));
        init(13113L, CREDIT_ACCT, 40, date(2026, 1, 2));
        // On the credit account, the debit of 7 becomes -7 and the credit of 8 becomes 8.
        voucher(13211L, CREDIT_ACCT, END_PERIOD, "0", 7, -8);
        endInit(CREDIT_ACCT, null);
        // on a credit account a debit entry is negative, a credit entry positive
        assertEquals("13211,-7,1;13212,8,-1;", rows("select fvchentryid, famount, fentrydc from t_gl_acccurrent "
                + "where faccountid = 13002 and fvoucherid <> 0 order by fvchentryid"));

        // rows returns "id;", so the semicolon is stripped before parsing. Status 1 marks the
        // record of 13112 as partly written off.
        update("gl_acccurrent", Long.parseLong(rows("select freciprocalrecordid from t_gl_initacccurrent where fid = 13112").replace(";", "")),
                "status", "1");
        change(13111L, 15);
        change(13112L, 25);
        change(13113L, 45);
        init(13114L, CREDIT_ACCT, 30, date(2026, 6, 1));
        // The state's modify date is earlier than the changed rows and the new row.
        DynamicObject state = obj("gl_reci_init_state", 13401L, "org", ORG, "booktype", BOOKTYPE, "accounttable", ORG,
                "account", CREDIT_ACCT, "isendinit", true, "endinitperiod", END_PERIOD, "modifydate", date(2026, 5, 1));
        endInit(CREDIT_ACCT, state);
        // changed rows update their open records, not one partly written off; a new row gets a record;
        // the voucher, modified since, is not recorded twice
        assertEquals("13111,15,15;13112,20,20;13113,45,45;13114,30,30;", rows("select i.fid, r.famount, r.famountbal from t_gl_initacccurrent i "
                + "join t_gl_acccurrent r on r.fid = i.freciprocalrecordid where i.faccountid = 13002 order by i.fid"));
        // The count is six: four init-row records plus the two entry records of voucher 13211.
        assertEquals("6;", rows("select count(*) from t_gl_acccurrent where faccountid = 13002"));
    }
}
