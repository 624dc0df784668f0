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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Puts books, periods, accounts and reciprocal records into the database through the platform API.
 */
public class GLTestData {

    public static final long BOOKTYPE = 1L, PERIODTYPE = 1L, CNY = 1L;
    public static final Date BEGIN = date(1900, 1, 1), END = date(2999, 12, 31);

    public static DynamicObject obj(String entity, long id, Object... values) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        object.set("id", id);
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        return object;
    }

    public static DynamicObject save(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[] {object});
        return object;
    }

    public static Date date(int year, int month, int day) {
        return Date.from(LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** Months of the year as periods {@code year * 1000 + month}. */
    public static void periods(int year) {
        save(obj("bd_periodtype", PERIODTYPE, "number", "M"));
        save(obj("bd_currency", CNY, "number", "CNY"));
        for (int month = 1; month <= 12; month++) {
            LocalDate begin = LocalDate.of(year, month, 1);
            LocalDate end = begin.plusMonths(1).minusDays(1);
            save(obj("bd_period", year * 1000L + month, "number", year + "-" + month, "periodyear", year,
                    "periodnumber", month, "periodtype", PERIODTYPE, "begindate", date(year, month, 1),
                    "enddate", date(end.getYear(), end.getMonthValue(), end.getDayOfMonth())));
        }
    }

    public static void book(long org, long table, long curPeriod) {
        save(obj("bos_org", org, "number", "org" + org));
        save(obj("bd_accounttable", table, "number", "table" + table));
        save(obj("gl_accountbook", org, "org", org, "bookstype", BOOKTYPE, "accounttable", table, "periodtype", PERIODTYPE,
                "startperiod", curPeriod / 1000 * 1000 + 1, "curperiod", curPeriod, "basecurrency", CNY, "isendinit", true));
    }

    /** A reciprocal account version checking the given assist types. */
    public static void account(long id, long masterId, long org, long table, Date start, Date end, long... assistTypes) {
        DynamicObject account = obj("bd_accountview", id, "masterid", masterId, "number", "acct" + masterId,
                "accounttable", table, "createorg", org, "useorg", org, "isleaf", true, "accheck", true, "dc", "1",
                "startdate", start, "enddate", end);
        for (long assistType : assistTypes) {
            save(obj("bd_asstacttype", assistType, "number", "type" + assistType, "flexfield", "f" + assistType));
            DynamicObject entry = account.getDynamicObjectCollection("checkitementry").addNew();
            entry.set("asstactitem", assistType);
            entry.set("enaccheck", true);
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
        BigDecimal value = BigDecimal.valueOf(amount);
        DynamicObject record = obj(entity, id, "org", org, "booktype", BOOKTYPE, "accounttable", table,
                "account", accountMasterId, "period", period, "currency", CNY, "localcurrency", CNY, "entrydc", 1,
                "amountfor", value, "amount", value, "amountbalfor", value, "amountbal", value, "status", "0",
                "bizdate", bookedDate, "bookeddate", bookedDate);
        if ("gl_acccurrent".equals(entity)) {
            record.set("masterid", id);
            record.set("effectivedate", BEGIN);
            record.set("uneffectivedate", END);
        }
        save(record);
    }

    public static List<Long> ids(DataSet dataSet, String field) {
        List<Long> ids = new ArrayList<>();
        try (DataSet ds = dataSet) {
            for (Row row : ds) {
                ids.add(row.getLong(field));
            }
        }
        return ids;
    }
}
