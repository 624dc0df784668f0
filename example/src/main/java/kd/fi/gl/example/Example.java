package kd.fi.gl.example;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;
import kd.fi.gl.accountref.handler.AcccurrentDataHandler;
import kd.fi.gl.accountref.handler.SaveAcccurrentDataHandler;
import kd.fi.gl.accountref.handler.TransAcccurrentDataHandler;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.reciprocal.vo.AcccuQueryParam;

/**
 * Plays the host: sets the request context, puts a small book into the database through the
 * platform API and calls the jobs as the platform would, printing what comes back.
 */
public class Example {

    static final long ORG = 100L, BOOKTYPE = 1L, TABLE = 10L, PERIODTYPE = 1L, CNY = 1L, ACCOUNT = 1001L, NEW_TABLE = 20L, NEW_ACCOUNT = 2001L;

    public static void main(String[] args) {
        RequestContext.get().setOrgId(ORG);
        putBook();
        IReciprocalService service = GLServiceFactory.getService(IReciprocalService.class);
        AcccuQueryParam param = new AcccuQueryParam().setOrgId(ORG).setAccountTableId(TABLE)
                .setAccountMIdList(Collections.singleton(ACCOUNT)).setPeriodId(2026003L);
        try (DataSet records = service.queryAcccuDataSet("example", param,
                Collections.singletonList(new QFilter("org", "=", ORG)), "id, period, bizdate, amount, amountbal", "id")) {
            System.out.println("Reciprocal records of account 1122:");
            for (Row row : records) {
                System.out.printf("  record %d period %d bizdate %tF amount %s balance %s%n", row.getLong("id"),
                        row.getLong("period"), row.getDate("bizdate"), row.getBigDecimal("amount"), row.getBigDecimal("amountbal"));
            }
        }
        switchAccountTable();
    }

    /** Switches the book to a new account table from April, as the platform's switch would: 1122 becomes 1123. */
    static void switchAccountTable() {
        save(obj("bd_accounttable", NEW_TABLE, "number", "T2", "name", "New account table"));
        save(account(NEW_ACCOUNT, "1123", NEW_TABLE));
        DynamicObject ref = obj("bd_accounttableref", 1L, "number", "R1", "name", "T1 to T2", "oldacttable", TABLE,
                "newacttable", NEW_TABLE, "enabledate", date(LocalDate.of(2026, 4, 1)), "createorg", ORG, "useorg", ORG);
        DynamicObject mapping = ref.getDynamicObjectCollection("mappingentry").addNew();
        mapping.set("oldaccount", ACCOUNT);
        mapping.set("newaccount", NEW_ACCOUNT);
        save(ref);
        SingleAccountRefContext ctx = new SingleAccountRefContext(ORG, BOOKTYPE, 2026004L,
                AccountRefUtils.getAccountTableRef(ORG, TABLE, NEW_TABLE));
        new AcccurrentDataHandler().handle(ctx);
        if (!ctx.isClosed()) {
            new TransAcccurrentDataHandler().handle(ctx);
            new SaveAcccurrentDataHandler().handle(ctx);
        }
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
    }

    static void putBook() {
        save(obj("bos_org", ORG, "number", "A", "name", "Org A"));
        save(obj("bd_accountbookstype", BOOKTYPE, "number", "1", "name", "Main book"));
        save(obj("bd_accounttable", TABLE, "number", "T1", "name", "Account table"));
        save(obj("bd_periodtype", PERIODTYPE, "number", "M", "name", "Months"));
        save(obj("bd_currency", CNY, "number", "CNY", "name", "Yuan"));
        for (int month = 1; month <= 12; month++) {
            LocalDate begin = LocalDate.of(2026, month, 1);
            save(obj("bd_period", 2026000L + month, "number", "2026-" + month, "periodyear", 2026, "periodnumber", month,
                    "periodtype", PERIODTYPE, "begindate", date(begin), "enddate", date(begin.plusMonths(1).minusDays(1))));
        }
        save(obj("gl_accountbook", 1L, "org", ORG, "bookstype", BOOKTYPE, "accounttable", TABLE, "periodtype", PERIODTYPE,
                "startperiod", 2026001L, "curperiod", 2026003L, "basecurrency", CNY, "isendinit", true));
        save(obj("bd_asstacttype", 50L, "number", "customer", "name", "Customer", "flexfield", "f0001"));
        save(account(ACCOUNT, "1122", TABLE));
        save(obj("gl_reci_init_state", 1L, "org", ORG, "booktype", BOOKTYPE, "accounttable", TABLE, "account", ACCOUNT,
                "isendinit", true, "endinitperiod", 2026001L));
        for (int i = 1; i <= 3; i++) {
            BigDecimal amount = BigDecimal.valueOf(100L * i);
            save(obj("gl_acccurrent", 5000L + i, "masterid", 5000L + i, "org", ORG, "booktype", BOOKTYPE, "accounttable", TABLE,
                    "account", ACCOUNT, "period", 2026000L + i, "currency", CNY, "localcurrency", CNY, "entrydc", 1,
                    "amountfor", amount, "amount", amount, "amountbalfor", amount, "amountbal", amount, "status", "0",
                    "bizdate", date(LocalDate.of(2026, i, 10)), "bookeddate", date(LocalDate.of(2026, i, 10)),
                    "effectivedate", date(LocalDate.of(1900, 1, 1)), "uneffectivedate", date(LocalDate.of(2999, 12, 31))));
        }
    }

    /** A reciprocal (accheck) receivables account checking customers, valid all the time. */
    static DynamicObject account(long id, String number, long table) {
        DynamicObject account = obj("bd_accountview", id, "masterid", id, "number", number, "name", "Receivables",
                "accounttable", table, "createorg", ORG, "useorg", ORG, "isleaf", true, "accheck", true, "dc", "1",
                "startdate", date(LocalDate.of(1900, 1, 1)), "enddate", date(LocalDate.of(2999, 12, 31)));
        DynamicObject checkItem = account.getDynamicObjectCollection("checkitementry").addNew();
        checkItem.set("asstactitem", 50L);
        checkItem.set("enaccheck", true);
        return account;
    }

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
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
