/*
 * Runs a reciprocal-account scenario end to end on one book of org 100 and prints each result.
 * main sets the request org and user. putBook then saves the master data, init detail, vouchers
 * and balances of receivables account 1122. The steps run in a fixed order: endInit builds the
 * reciprocal records, writeOffByHand writes off one pair and undoes it, writeOffByScheme runs a
 * scheme, printAging and printAccountCheck read the state, and switchAccountTable moves the
 * records to a new account table and back. putBook must run first, because it sets the assist
 * group ids c1 and c2 that later steps read.
 */
package kd.fi.gl.example;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IAccountReciVersionService;
import kd.fi.bd.vo.AccCheckAccountInfo;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;
import kd.fi.gl.accountref.handler.AcccurrentDataHandler;
import kd.fi.gl.accountref.handler.SaveAcccurrentDataHandler;
import kd.fi.gl.accountref.handler.TransAcccurrentDataHandler;
import kd.fi.gl.accountref.handler.untrans.UnTransSaveAcccurrentDataHandler;
import kd.fi.gl.accountref.handler.untrans.UnTransSaveBalDataHandler;
import kd.fi.gl.accountref.handler.untrans.UntransAcccurrentDataHandler;
import kd.fi.gl.accountref.handler.untrans.UntransBalDataHandler;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.reciprocal.baldeduct.FiFoSimulateParam;
import kd.fi.gl.business.vo.reciprocal.AccountFlexVO;
import kd.fi.gl.business.vo.reciprocal.AgeRangeVO;
import kd.fi.gl.interfaces.service.reciprocal.IFifoSimulateService;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.reciprocal.ReciprocalEngine;
import kd.fi.gl.reciprocal.ReciprocalInitUtils;
import kd.fi.gl.reciprocal.ReciprocalScheme;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.reciprocal.vo.AcccuQueryParam;
import kd.fi.gl.report.ACAccountCheckLeftQueryRpt;
import kd.fi.gl.util.FlexUtils;

/**
 * Plays the host: sets the request context, puts a small book into the database through the
 * platform API and calls the jobs as the platform would, printing what comes back.
 */
public class Example {

    /**
     * NEW_TABLE and NEW_ACCOUNT are used only by switchAccountTable, for table T2 and its account
     * 1123.
     */
    static final long ORG = 100L, BOOKTYPE = 1L, TABLE = 10L, PERIODTYPE = 1L, CNY = 1L, ACCOUNT = 1001L, NEW_TABLE = 20L, NEW_ACCOUNT = 2001L;
    /**
     * Period ids are 2026000 plus the month, so MAR is 2026003; OPEN is given as the end period of
     * each customer's latest balance row.
     */
    static final long JAN = 2026001L, FEB = 2026002L, MAR = 2026003L, OPEN = 999999999L, USER = 7L;
    /** The assist groups of customer 1 and customer 2. */
    static long c1, c2;

    public static void main(String[] args) throws Throwable {
        // The org and user go into the request context before anything is saved or run.
        RequestContext.get().setOrgId(ORG);
        RequestContext.get().setUserId(String.valueOf(USER));
        putBook();
        endInit();
        printRecords("Reciprocal records of account 1122 after its init ended:");
        writeOffByHand();
        writeOffByScheme();
        printAging();
        printAccountCheck();
        switchAccountTable();
    }

    /** Ends the reciprocal init of 1122 in January as the end-init form does: records from the init detail and the vouchers. */
    static void endInit() {
        AccountBookInfo book = AccSysUtil.getBookFromAccSys(ORG, BOOKTYPE);
        DynamicObject account = BusinessDataServiceHelper.loadSingle(ACCOUNT, "bd_accountview");
        DynamicObject period = BusinessDataServiceHelper.loadSingle(JAN, "bd_period");
        ReciprocalUtils.delAcccBeforePeroid(ORG, BOOKTYPE, ACCOUNT, 0L, JAN);
        // the first end-init: no earlier state, so no init row changed since then
        ReciprocalInitUtils.handleRecordUpdateByInit(book, account, null, period);
        ReciprocalInitUtils.handleRecordAddNewByInit(book, new QFilter("org", "=", ORG), new QFilter("booktype", "=", BOOKTYPE), account, TABLE, period);
        // Records are saved once for each reciprocal version of 1122 that the version service
        // returns.
        for (AccCheckAccountInfo version : BDGLServiceFactory.getService(IAccountReciVersionService.class)
                .queryAccheckAccounts(ORG, TABLE, 0L, Collections.singleton(ACCOUNT))) {
            ReciprocalInitUtils.batchSaveReciprocalRecordsEndInitNew(book, JAN, version, null);
        }
        // The init state row is saved last, after the records exist. ACAccountCheckLeftQueryRpt
        // fails for an account without an ended init state, so printAccountCheck depends on this
        // row.
        save(obj("gl_reci_init_state", 1L, "org", ORG, "booktype", BOOKTYPE, "accounttable", TABLE, "account", ACCOUNT,
                "isendinit", true, "endinitperiod", JAN, "modifier", USER, "modifydate", new Date()));
    }

    /** Writes off customer 1's opening item against its February receipt by hand, then undoes it. */
    static void writeOffByHand() {
        // invoice is customer 1's record from its 500 opening item, and receipt is its record from
        // voucher 4002, the 400 received in February.
        long invoice = recordId(0L, c1), receipt = recordId(4002L, c1);
        // The map pairs the opening record with the receipt record it is written off against.
        System.out.println("Manual write-off: " + ReciprocalUtils.doWriteOff(List.of(4002L), Map.of(invoice, receipt)));
        List<Long> logIds = printLogs();
        printRecords("After the manual write-off:");
        // doUnWriteOff is given every log id that printLogs found for org 100.
        System.out.println("Un-write-off: " + ReciprocalUtils.doUnWriteOff(logIds));
        printRecords("After the un-write-off:");
    }

    /** Runs the book's write-off scheme (oldest first) as the automatic write-off task does. */
    static void writeOffByScheme() throws Exception {
        // The scheme is saved before loadRcpSchemes so that it is found for table 10 and account
        // 1122.
        save(obj("gl_reciprocal_scheme", 1L, "number", "S1", "name", "Oldest first", "accounttable", TABLE, "writeoffmode", "ORDER",
                "writeoffway", "0", "verifiorder", "0", "enable", true, "createorg", ORG, "useorg", ORG));
        List<ReciprocalScheme> schemes = ReciprocalUtils.loadRcpSchemes(ORG, TABLE, List.of(ACCOUNT), 0L);
        // Before the engine runs, each loaded scheme gets the book type, the table, end period
        // March and write-off type 0.
        for (ReciprocalScheme scheme : schemes) {
            scheme.setBookType(BOOKTYPE);
            scheme.setAccountTableId(TABLE);
            scheme.setQueryEndPeriodId(MAR);
            scheme.setWriteOffType(0);
        }
        // ReciprocalEngine is called directly with the current request context, and its result is
        // printed as is.
        System.out.println("Automatic write-off by scheme S1: " + new ReciprocalEngine(schemes, RequestContext.get()).call());
        printLogs();
        printRecords("After the automatic write-off:");
    }

    /** The balance of 1122 at the end of March, aged first in first out per customer. */
    static void printAging() {
        // The booked date and expiry date are both 2026-03-31, the last day of MAR, which ends the
        // query; acctDc 1 matches the debit direction that account gives 1122.
        FiFoSimulateParam param = new FiFoSimulateParam().setOrgId(ORG).setBookTypeId(BOOKTYPE).setAcctTableId(TABLE)
                .setAccountId(ACCOUNT).setAcctDc(1).setBookedDate(date(LocalDate.of(2026, 3, 31))).setExpiredate(date(LocalDate.of(2026, 3, 31)))
                .setCurrencyIds(Collections.singleton(CNY)).setQueryEndPeriodId(MAR);
        // Each range's label is also the name of its column in the result, as the reads below
        // show. The open items date from 2025-11-20, 2025-12-15 and 2026-01-10, which are 131, 106
        // and 80 days before 2026-03-31.
        List<AgeRangeVO> ranges = List.of(new AgeRangeVO("0-90 days", true, 0, 90), new AgeRangeVO("over 90 days", true, 91, 0));
        try (DataSet aging = GLServiceFactory.getService(IFifoSimulateService.class).executeSimulateSumResult(param,
                List.of(new AccountFlexVO("f0001", Collections.emptySet())), ranges)) {
            System.out.println("Aging of 1122 on 2026-03-31:");
            for (Row row : aging) {
                System.out.printf("  customer %d: 0-90 days %s, over 90 days %s, balance %s%n", row.getLong("f0001"),
                        row.getBigDecimal("0-90 days"), row.getBigDecimal("over 90 days"), row.getBigDecimal("baltotal"));
            }
        }
    }

    /** The AC account check list of 1122 up to March, as the report platform queries it. */
    static void printAccountCheck() throws Throwable {
        ReportQueryParam param = new ReportQueryParam();
        param.getFilter().addFilterItem("org", ORG);
        param.getFilter().addFilterItem("booktype", BOOKTYPE);
        param.getFilter().addFilterItem("accounttable", TABLE);
        param.getFilter().addFilterItem("endperiod", BusinessDataServiceHelper.loadSingle(MAR, "bd_period"));
        param.getFilter().addFilterItem("account1", BusinessDataServiceHelper.loadSingle(ACCOUNT, "bd_accountview"));
        param.getFilter().addFilterItem("currency", "allcurrency");
        // A flex item with null values asks for the f0001 column without narrowing the customers.
        param.getFilter().getFlexFilterItems().add(new FilterItemInfo("f0001", null));
        // This runs after endInit, whose ended init state the report needs for 1122.
        try (DataSet rows = new ACAccountCheckLeftQueryRpt().query(param, null)) {
            System.out.println("AC account check list of 1122 up to March:");
            for (Row row : rows) {
                System.out.println("  customer " + row.getLong("f0001"));
            }
        }
    }

    static void printRecords(String title) {
        IReciprocalService service = GLServiceFactory.getService(IReciprocalService.class);
        // The records are read as of period MAR for account 1122 in table 10.
        AcccuQueryParam param = new AcccuQueryParam().setOrgId(ORG).setAccountTableId(TABLE)
                .setAccountMIdList(Collections.singleton(ACCOUNT)).setPeriodId(MAR);
        try (DataSet records = service.queryAcccuDataSet("example", param,
                Collections.singletonList(new QFilter("org", "=", ORG)), "id, period, assgrp.f0001 customer, bizdate, amount, amountbal, status", "bizdate, id")) {
            System.out.println(title);
            for (Row row : records) {
                // %tF prints the business date as year-month-day.
                System.out.printf("  record %d period %d customer %d bizdate %tF amount %s balance %s status %s%n", row.getLong("id"),
                        row.getLong("period"), row.getLong("customer"), row.getDate("bizdate"),
                        row.getBigDecimal("amount"), row.getBigDecimal("amountbal"), row.getString("status"));
            }
        }
    }

    static List<Long> printLogs() {
        List<Long> ids = new ArrayList<>();
        // Reads every reciprocal log of org 100 in id order, not only those of the last step, and
        // returns their ids.
        for (DynamicObject log : QueryServiceHelper.query("gl_reciprocal_log", "id, buyerentry, writeoffentry, amount, writer",
                new QFilter[] {new QFilter("org", "=", ORG)}, "id")) {
            ids.add(log.getLong("id"));
            System.out.printf("  log %d: record %d against record %d, amount %s, by user %d%n", log.getLong("id"),
                    log.getLong("buyerentry"), log.getLong("writeoffentry"), log.getBigDecimal("amount"), log.getLong("writer"));
        }
        return ids;
    }

    /** The record made from a voucher (0: from the init detail) for a customer. */
    static long recordId(long voucher, long assgrp) {
        return QueryServiceHelper.queryOne("gl_acccurrent", "id", new QFilter[] {new QFilter("org", "=", ORG),
                new QFilter("voucherid", "=", voucher), new QFilter("assgrp", "=", assgrp)}).getLong("id");
    }

    /** Switches the book to a new account table from April, as the platform's switch would: 1122 becomes 1123; then undoes it. */
    static void switchAccountTable() {
        // T2 and account 1123 must exist before the mapping that points at them is saved.
        save(obj("bd_accounttable", NEW_TABLE, "number", "T2", "name", "New account table"));
        save(account(NEW_ACCOUNT, "1123", NEW_TABLE));
        // The table reference maps 1122 to 1123 from 2026-04-01, so the switch works on April,
        // period 2026004.
        DynamicObject ref = obj("bd_accounttableref", 1L, "number", "R1", "name", "T1 to T2", "oldacttable", TABLE,
                "newacttable", NEW_TABLE, "enabledate", date(LocalDate.of(2026, 4, 1)), "createorg", ORG, "useorg", ORG);
        DynamicObject mapping = ref.getDynamicObjectCollection("mappingentry").addNew();
        mapping.set("oldaccount", ACCOUNT);
        mapping.set("newaccount", NEW_ACCOUNT);
        save(ref);
        SingleAccountRefContext ctx = new SingleAccountRefContext(ORG, BOOKTYPE, 2026004L,
                AccountRefUtils.getAccountTableRef(ORG, TABLE, NEW_TABLE));
        // The records handler runs first; the conversion and save handlers run only if it left the
        // context open.
        new AcccurrentDataHandler().handle(ctx);
        if (!ctx.isClosed()) {
            new TransAcccurrentDataHandler().handle(ctx);
            new SaveAcccurrentDataHandler().handle(ctx);
        }
        // The moved records are read from the new table for April.
        AcccuQueryParam param = new AcccuQueryParam().setOrgId(ORG).setAccountTableId(NEW_TABLE)
                .setAccountMIdList(Collections.singleton(NEW_ACCOUNT)).setPeriodId(2026004L);
        try (DataSet records = GLServiceFactory.getService(IReciprocalService.class).queryAcccuDataSet("example", param,
                Collections.singletonList(new QFilter("org", "=", ORG)), "id, masterid, period, amountbal", "masterid")) {
            System.out.println("After the switch to table T2, records of account 1123:");
            for (Row row : records) {
                System.out.printf("  record %d (of %d) period %d balance %s%n", row.getLong("id"), row.getLong("masterid"),
                        row.getLong("period"), row.getBigDecimal("amountbal"));
            }
        }
        // The undo context is built from the same table reference as the switch.
        SingleAccountRefContext undo = new SingleAccountRefContext(ORG, BOOKTYPE, 2026004L, ctx.getAcctTblRef());
        // Records and balances are taken back first, then both are saved, in that order.
        new UntransAcccurrentDataHandler().handle(undo);
        new UntransBalDataHandler().handle(undo);
        new UnTransSaveAcccurrentDataHandler().handle(undo);
        new UnTransSaveBalDataHandler().handle(undo);
        // The count of records still left in T2 after the undo is printed.
        System.out.println("After undoing the switch: " + QueryServiceHelper.query("gl_acccurrent", "id", new QFilter[] {
                new QFilter("org", "=", ORG), new QFilter("accounttable", "=", NEW_TABLE)}).size() + " records in table T2");
    }

    static void putBook() {
        save(obj("bos_org", ORG, "number", "A", "name", "Org A"));
        save(obj("bos_user", USER, "number", "admin", "name", "Admin"));
        save(obj("bd_accountbookstype", BOOKTYPE, "number", "1", "name", "Main book"));
        save(obj("bd_accounttable", TABLE, "number", "T1", "name", "Account table"));
        save(obj("bd_periodtype", PERIODTYPE, "number", "M", "name", "Months"));
        save(obj("bd_currency", CNY, "number", "CNY", "name", "Yuan"));
        for (int month = 1; month <= 12; month++) {
            LocalDate begin = LocalDate.of(2026, month, 1);
            save(obj("bd_period", 2026000L + month, "number", "2026-" + month, "periodyear", 2026, "periodnumber", month,
                    "periodtype", PERIODTYPE, "begindate", date(begin), "enddate", date(begin.plusMonths(1).minusDays(1))));
        }
        // The book starts in January, with March as its current period and its init ended.
        save(obj("gl_accountbook", 1L, "org", ORG, "bookstype", BOOKTYPE, "accounttable", TABLE, "periodtype", PERIODTYPE,
                "startperiod", JAN, "curperiod", MAR, "basecurrency", CNY, "isendinit", true));
        save(obj("bd_asstacttype", 50L, "number", "customer", "name", "Customer", "flexfield", "f0001", "valuesource", "bd_customer"));
        save(obj("bd_customer", 1L, "masterid", 1L, "number", "C1", "name", "Customer 1", "createorg", ORG, "useorg", ORG));
        save(obj("bd_customer", 2L, "masterid", 2L, "number", "C2", "name", "Customer 2", "createorg", ORG, "useorg", ORG));
        // batchSaveFlexData returns group ids keyed by the maps it was given, so equal Map.of keys
        // find them below.
        Map<Map<String, Object>, Long> assgrps = FlexUtils.batchSaveFlexData(List.of(Map.of("f0001", 1L), Map.of("f0001", 2L)), false);
        c1 = assgrps.get(Map.of("f0001", 1L));
        c2 = assgrps.get(Map.of("f0001", 2L));
        save(account(ACCOUNT, "1122", TABLE));
        // the open items at the start of 2026, typed in as init detail; then a sale, a receipt and a receipt
        initDetail(3001L, c1, 500, LocalDate.of(2025, 11, 20));
        initDetail(3002L, c2, 300, LocalDate.of(2025, 12, 15));
        // Customer 1: 500 opening, 200 sold in January, 400 received in February. Customer 2: 300
        // opening, 100 received in March.
        voucher(4001L, JAN, LocalDate.of(2026, 1, 10), c1, 200);
        voucher(4002L, FEB, LocalDate.of(2026, 2, 10), c1, -400);
        voucher(4003L, MAR, LocalDate.of(2026, 3, 10), c2, -100);
        // the ledger balances of 1122 per customer, each row valid from its period up to its end period
        balance(6001L, c1, JAN, FEB, 500, 200, 0);
        balance(6002L, c1, FEB, OPEN, 700, 0, 400);
        balance(6003L, c2, JAN, MAR, 300, 0, 0);
        balance(6004L, c2, MAR, OPEN, 300, 0, 100);
    }

    static void initDetail(long id, long assgrp, long amount, LocalDate day) {
        // Foreign and local amounts are equal since everything is in CNY, and the deadline is 30
        // days after the business date.
        save(obj("gl_initacccurrent", id, "org", ORG, "booktype", BOOKTYPE, "account", ACCOUNT, "assgrp", assgrp, "currency", CNY,
                "amountfor", BigDecimal.valueOf(amount), "amountlocal", BigDecimal.valueOf(amount), "bizdate", date(day),
                "deadlinedate", date(day.plusDays(30)), "description", "Opening item", "modifydate", new Date(), "reciprocalrecord", 0L));
    }

    /** A posted voucher with one entry on 1122: a debit (sale) for a positive amount, a credit (receipt) for a negative one. */
    static void voucher(long id, long period, LocalDate day, long assgrp, long amount) {
        DynamicObject voucher = obj("gl_voucher", id, "org", ORG, "booktype", BOOKTYPE, "period", period, "billno", "V" + id,
                "bizdate", date(day), "bookeddate", date(day), "sourcetype", "0", "creator", USER, "localcur", CNY,
                "billstatus", "C", "ispost", true, "modifytime", new Date());
        DynamicObject entry = voucher.getDynamicObjectCollection("entries").addNew();
        // The sign picks the side and the absolute value is the amount; 0 falls on the credit
        // side, with direction -1 and amount 0.
        BigDecimal value = BigDecimal.valueOf(Math.abs(amount));
        entry.set("account", ACCOUNT);
        entry.set("assgrp", assgrp);
        entry.set("currency", CNY);
        entry.set("entrydc", amount > 0 ? "1" : "-1");
        entry.set(amount > 0 ? "debitori" : "creditori", value);
        entry.set(amount > 0 ? "debitlocal" : "creditlocal", value);
        entry.set("edescription", amount > 0 ? "Sale" : "Receipt");
        save(voucher);
    }

    static void balance(long id, long assgrp, long period, long endPeriod, long begin, long debit, long credit) {
        // e is the end balance, b + d - c, and the foreign and local columns get the same values.
        BigDecimal b = BigDecimal.valueOf(begin), d = BigDecimal.valueOf(debit), c = BigDecimal.valueOf(credit), e = b.add(d).subtract(c);
        save(obj("gl_balance", id, "org", ORG, "booktype", BOOKTYPE, "accounttable", TABLE, "account", ACCOUNT, "assgrp", assgrp,
                "currency", CNY, "period", period, "endperiod", endPeriod, "beginfor", b, "beginlocal", b, "debitfor", d, "debitlocal", d,
                "creditfor", c, "creditlocal", c, "endfor", e, "endlocal", e));
    }

    /** A reciprocal (accheck) receivables account checking customers, valid all the time. */
    static DynamicObject account(long id, String number, long table) {
        DynamicObject account = obj("bd_accountview", id, "masterid", id, "number", number, "name", "Receivables",
                "accounttable", table, "createorg", ORG, "useorg", ORG, "isleaf", true, "accheck", true, "dc", "1",
                "startdate", date(LocalDate.of(1900, 1, 1)), "enddate", date(LocalDate.of(2999, 12, 31)));
        // The check item ties the account to assist type 50, the customer type with flex field
        // f0001, and enables it for accheck.
        DynamicObject checkItem = account.getDynamicObjectCollection("checkitementry").addNew();
        checkItem.set("asstactitem", 50L);
        checkItem.set("enaccheck", true);
        return account;
    }

    /**
     * values are name/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
     */
    static DynamicObject obj(String entity, long id, Object... values) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        object.set("id", id);
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        return object;
    }

    static void save(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[] {object});
    }

    static Date date(LocalDate date) {
        // Midnight of the day, in the system default time zone.
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
