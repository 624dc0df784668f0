/*
 * Builds platform DynamicObjects from an entity name, an id and name-value pairs, saves them, and
 * turns query results into plain strings for assertions. The period, book, account and record
 * helpers share BOOKTYPE, PERIODTYPE and CNY, so a book's period type and currency match the saved
 * periods. switchTable saves an account-table mapping and then runs the switch handlers on it, so
 * periods, books and accounts must be saved before it is called.
 */
package kd.fi.gl;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;
import kd.fi.gl.accountref.handler.AcccurrentDataHandler;
import kd.fi.gl.accountref.handler.SaveAcccurrentDataHandler;
import kd.fi.gl.accountref.handler.TransAcccurrentDataHandler;

/**
 * Puts books, periods, accounts and reciprocal records into the database through the platform API.
 */
public class GLTestData {

    /**
     * Fixed ids used by every helper, so books, periods and records all refer to the same book
     * type, period type and currency.
     */
    public static final long BOOKTYPE = 1L, PERIODTYPE = 1L, CNY = 1L;
    /**
     * Dates far enough apart to cover every test period; BEGIN and END bound the effective range
     * of gl_acccurrent records.
     */
    public static final Date BEGIN = date(1900, 1, 1), END = date(2999, 12, 31);

    /**
     * values alternates property name and value, as in obj("bos_org", 7, "number", "org7"). An odd
     * count throws at values[i + 1], and a name that is not a String throws ClassCastException.
     */
    public static DynamicObject obj(String entity, long id, Object... values) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        object.set("id", id);
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        return object;
    }

    public static DynamicObject save(DynamicObject object) {
        // Returns the object it was given, so a call can build, save and pass on the object in one
        // expression.
        SaveServiceHelper.save(new DynamicObject[] {object});
        return object;
    }

    public static Date date(int year, int month, int day) {
        // Midnight in the JVM's default time zone, so the resulting instant depends on that zone.
        return Date.from(LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** Months of the year as periods {@code year * 1000 + month}. */
    public static void periods(int year) {
        // Saved on every call, because the periods below refer to PERIODTYPE and the books refer
        // to CNY.
        save(obj("bd_periodtype", PERIODTYPE, "number", "M"));
        save(obj("bd_currency", CNY, "number", "CNY"));
        for (int month = 1; month <= 12; month++) {
            LocalDate begin = LocalDate.of(year, month, 1);
            // The last day of the month, e.g. for February 2024, 2024-03-01 minus one day gives
            // 2024-02-29.
            LocalDate end = begin.plusMonths(1).minusDays(1);
            // For example, year 2024, month 3 gives id 2024003 and number "2024-3".
            save(obj("bd_period", year * 1000L + month, "number", year + "-" + month, "periodyear", year,
                    "periodnumber", month, "periodtype", PERIODTYPE, "begindate", date(year, month, 1),
                    "enddate", date(end.getYear(), end.getMonthValue(), end.getDayOfMonth())));
        }
    }

    public static void book(long org, long table, long curPeriod) {
        save(obj("bos_org", org, "number", "org" + org));
        save(obj("bd_accounttable", table, "number", "table" + table));
        // The book reuses the org id as its own id. Its start period is the first period of
        // curPeriod's year, e.g. 2024005 / 1000 * 1000 + 1 = 2024001.
        save(obj("gl_accountbook", org, "org", org, "bookstype", BOOKTYPE, "accounttable", table, "periodtype", PERIODTYPE,
                "startperiod", curPeriod / 1000 * 1000 + 1, "curperiod", curPeriod, "basecurrency", CNY, "isendinit", true));
    }

    /** A reciprocal account version checking the given assist types (a negative type: listed, checking off). */
    public static void account(long id, long masterId, long org, long table, Date start, Date end, long... assistTypes) {
        // Every version is a leaf with accheck on and dc "1". The account is saved only after its
        // check entries are added.
        DynamicObject account = obj("bd_accountview", id, "masterid", masterId, "number", "acct" + masterId,
                "accounttable", table, "createorg", org, "useorg", org, "isleaf", true, "accheck", true, "dc", "1",
                "startdate", start, "enddate", end);
        for (long type : assistTypes) {
            long assistType = Math.abs(type);
            // Each type also saves its assist type with flexfield "f" plus the type, e.g. -3 saves
            // type 3 with flexfield "f3".
            save(obj("bd_asstacttype", assistType, "number", "type" + assistType, "flexfield", "f" + assistType));
            DynamicObject entry = account.getDynamicObjectCollection("checkitementry").addNew();
            entry.set("asstactitem", assistType);
            entry.set("enaccheck", type > 0);
        }
        save(account);
    }

    public static void initState(long id, long org, long table, long account, boolean ended, long endInitPeriod) {
        save(obj("gl_reci_init_state", id, "org", org, "booktype", BOOKTYPE, "accounttable", table, "account", account,
                "isendinit", ended, "endinitperiod", endInitPeriod));
    }

    /** A reciprocal record (or, for entity gl_unacccurrent, an open item) on an account master. */
    public static void record(String entity, long id, long org, long table, long accountMasterId, long period,
                              Date bookedDate, long amount) {
        // The same amount fills the original and local amounts and both balances, so a new record
        // starts fully outstanding.
        BigDecimal value = BigDecimal.valueOf(amount);
        DynamicObject record = obj(entity, id, "org", org, "booktype", BOOKTYPE, "accounttable", table,
                "account", accountMasterId, "period", period, "currency", CNY, "localcurrency", CNY, "entrydc", 1,
                "amountfor", value, "amount", value, "amountbalfor", value, "amountbal", value, "status", "0",
                "bizdate", bookedDate, "bookeddate", bookedDate);
        // Only gl_acccurrent records get a masterid equal to their own id and the BEGIN to END
        // effective range.
        if ("gl_acccurrent".equals(entity)) {
            record.set("masterid", id);
            record.set("effectivedate", BEGIN);
            record.set("uneffectivedate", END);
        }
        save(record);
    }

    /** Loads the object, sets the values and saves it back. */
    public static void update(String entity, long id, Object... values) {
        // The object must already exist under that id; values pairs are read as in obj.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(id, entity);
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        save(object);
    }

    /** Maps old to new accounts (pairs) in bd_accounttableref and switches the org's book to the new table from the period. */
    public static SingleAccountRefContext switchTable(long org, long oldTable, long newTable, long period, long... oldNew) {
        save(obj("bd_accounttable", newTable, "number", "table" + newTable));
        // The ref id is org * 1000, e.g. org 7 gives 7000. oldNew holds old and new account pairs,
        // and an odd count throws.
        DynamicObject ref = obj("bd_accounttableref", org * 1000, "oldacttable", oldTable, "newacttable", newTable,
                "createorg", org, "useorg", org);
        for (int i = 0; i < oldNew.length; i += 2) {
            DynamicObject mapping = ref.getDynamicObjectCollection("mappingentry").addNew();
            mapping.set("oldaccount", oldNew[i]);
            mapping.set("newaccount", oldNew[i + 1]);
        }
        save(ref);
        // The ref is loaded back through AccountRefUtils, so it must be saved first, as above.
        return runSwitch(new SingleAccountRefContext(org, BOOKTYPE, period, AccountRefUtils.getAccountTableRef(org, oldTable, newTable)));
    }

    /** The switch handlers in the platform's order, as one switch of one org and book type runs them. */
    public static SingleAccountRefContext runSwitch(SingleAccountRefContext context) {
        new AcccurrentDataHandler().handle(context);
        // If the first handler leaves the context closed, the transfer and save handlers are
        // skipped.
        if (!context.isClosed()) {
            new TransAcccurrentDataHandler().handle(context);
            new SaveAcccurrentDataHandler().handle(context);
        }
        return context;
    }

    public static List<Long> ids(DataSet dataSet, String field) {
        List<Long> ids = new ArrayList<>();
        // The try block closes the DataSet passed in, so the caller can't read it afterwards.
        try (DataSet ds = dataSet) {
            for (Row row : ds) {
                ids.add(row.getLong(field));
            }
        }
        return ids;
    }

    /** The rows of a DataSet as "a,b" per row for the fields (decimals without padding zeros). */
    public static List<String> cells(DataSet dataSet, String... fields) {
        List<String> rows = new ArrayList<>();
        try (DataSet ds = dataSet) {
            for (Row row : ds) {
                StringBuilder b = new StringBuilder();
                for (String f : fields) {
                    Object v = row.get(f);
                    // Decimals lose padding zeros, e.g. 12.500 gives "12.5" and 100.00 gives
                    // "100", because toPlainString avoids the 1E+2 form.
                    b.append(b.length() > 0 ? "," : "").append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v);
                }
                rows.add(b.toString());
            }
        }
        return rows;
    }

    /** The rows of a query on route fi as "a,b;c,d;" (decimals without padding zeros). */
    public static String rows(String sql, Object... params) {
        return DB.query(DBRoute.of("fi"), sql, params, rs -> {
            StringBuilder b = new StringBuilder();
            // JDBC columns are 1-based. Each value is followed by a comma, and the last value in a
            // row by a semicolon, e.g. "1,5;2,7;"; with no rows the result is "".
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                for (int i = 1; i <= n; i++) {
                    Object v = rs.getObject(i);
                    b.append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v).append(i < n ? "," : ";");
                }
            }
            return b.toString();
        });
    }
}
