// Stand-in for the base-data module's period helper: lookups on bd_period (by id, by date, previous, ranges) and on gl_balance end periods.
package kd.fi.bd.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class PeriodUtil {

    private static final String PERIOD = "bd_period";
    private static final String BASE_FIELDS = "id,number,periodyear,periodnumber,begindate,enddate,isadjustperiod,periodtype";

    /** Time order within a period type: year, number, then begin date. */
    private static final Comparator<DynamicObject> TIME_ORDER = Comparator
            .comparingInt((DynamicObject p) -> p.getInt("periodyear"))
            .thenComparingInt(p -> p.getInt("periodnumber"))
            .thenComparing(p -> p.getDate("begindate"), Comparator.nullsFirst(Comparator.naturalOrder()));

    /** The caller's fields plus what the lookups here need, without duplicates. */
    private static String fields(String fields) {
        Set<String> all = new LinkedHashSet<>();
        for (String f : (BASE_FIELDS + "," + (fields == null ? "" : fields)).split(",")) {
            if (!f.trim().isEmpty()) {
                all.add(f.trim().toLowerCase());
            }
        }
        return String.join(",", all);
    }

    private static List<DynamicObject> load(String fields, QFilter... filters) {
        List<DynamicObject> list = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(PERIOD, fields(fields), filters)));
        list.sort(TIME_ORDER);
        return list;
    }

    private static Date startOfDay(Date d) {
        LocalDate day = d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** Periods of the type whose [begindate, enddate] holds the day of d; normal periods before adjustment ones. */
    private static List<DynamicObject> periodsAt(Date d, String fields, long periodTypeId, boolean allowAdjust) {
        List<DynamicObject> list = load(fields, new QFilter("periodtype", "=", periodTypeId),
                new QFilter("begindate", "<=", d), new QFilter("enddate", ">=", startOfDay(d)));
        List<DynamicObject> result = new ArrayList<>(list.size());
        for (DynamicObject p : list) {
            if (!p.getBoolean("isadjustperiod")) {
                result.add(p);
            }
        }
        if (allowAdjust) {
            for (DynamicObject p : list) {
                if (p.getBoolean("isadjustperiod")) {
                    result.add(p);
                }
            }
        }
        return result;
    }

    /**
     * The period of the type holding date d: the normal period, or with allowAdjust and no normal period, an
     * adjustment period. null when none.
     */
    public static DynamicObject getPeriodByDate(Date d, long periodTypeId, boolean allowAdjust) {
        List<DynamicObject> list = periodsAt(d, null, periodTypeId, allowAdjust);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The normal (non-adjustment) period of the type holding date d, or null. */
    public static DynamicObject getPeriodByDate(Date d, long periodTypeId) {
        return getPeriodByDate(d, periodTypeId, false);
    }

    /** Like getPeriodByDate(d, type, allowAdjust), remembered for the current request and thread. */
    public static DynamicObject getPeriodByDateFromCache(Date d, String fields, long periodTypeId, boolean allowAdjust) {
        String key = "kd.fi.bd.util.PeriodUtil#" + d.getTime() + "#" + fields(fields) + "#" + periodTypeId + "#" + allowAdjust;
        DynamicObject cached = ThreadCache.get(key);
        if (cached == null) {
            List<DynamicObject> list = periodsAt(d, fields, periodTypeId, allowAdjust);
            cached = list.isEmpty() ? null : list.get(0);
            if (cached != null) {
                ThreadCache.put(key, cached);
            }
        }
        return cached;
    }

    /** Every period of the type holding date d (without adjustment periods unless allowAdjust), in time order. */
    public static DynamicObjectCollection getPeriodByDate(Date d, String fields, long periodTypeId, boolean allowAdjust) {
        List<DynamicObject> list = periodsAt(d, fields, periodTypeId, allowAdjust);
        list.sort(TIME_ORDER);
        DynamicObjectCollection coll = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(PERIOD), null);
        coll.addAll(list);
        return coll;
    }

    /** The period with this id, or null. */
    public static DynamicObject getPeriodByPeriodId(Long periodId, String fields) {
        if (periodId == null) {
            return null;
        }
        List<DynamicObject> list = load(fields, new QFilter("id", "=", periodId));
        return list.isEmpty() ? null : list.get(0);
    }

    /** The period with this id, or null. */
    public static DynamicObject getPeriod(Long periodId, String fields) {
        return getPeriodByPeriodId(periodId, fields);
    }

    /** The period of the same type just before the given one (latest end date before its begin date), or null. */
    public static DynamicObject getPreviousPeriod(Object periodId) {
        if (periodId == null) {
            return null;
        }
        long id = periodId instanceof Number ? ((Number) periodId).longValue() : Long.parseLong(periodId.toString().trim());
        DynamicObject cur = getPeriodByPeriodId(id, null);
        if (cur == null) {
            return null;
        }
        List<DynamicObject> before = load(null, new QFilter("periodtype", "=", cur.getLong("periodtype_id")),
                new QFilter("enddate", "<", cur.getDate("begindate")));
        if (before.isEmpty()) {
            return null;
        }
        before.sort(Comparator.comparing((DynamicObject p) -> p.getDate("enddate")).thenComparing(TIME_ORDER));
        return before.get(before.size() - 1);
    }

    /** Ids of the periods of start's type from start to end inclusive, in time order. */
    public static List<Long> getPeriodIds(Long startPeriodId, Long endPeriodId) {
        List<Long> ids = new ArrayList<>();
        DynamicObject start = getPeriodByPeriodId(startPeriodId, null);
        DynamicObject end = getPeriodByPeriodId(endPeriodId, null);
        if (start == null || end == null) {
            return ids;
        }
        for (DynamicObject p : load(null, new QFilter("periodtype", "=", start.getLong("periodtype_id")))) {
            if (TIME_ORDER.compare(p, start) >= 0 && TIME_ORDER.compare(p, end) <= 0) {
                ids.add(p.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * A mutable, ascending list of the end periods that satisfy "endperiod op periodId" ("&gt;" or "&gt;="): the
     * ids of periodId's type and the end periods of the orgs' balances (which include the open end period).
     */
    public static List<Long> getAvailableEndPeriodIds(String op, long periodId, Long... orgIds) {
        String cp = ">=".equals(op == null ? null : op.trim()) ? ">=" : ">";
        Set<Long> ids = new TreeSet<>();
        DynamicObject period = getPeriodByPeriodId(periodId, null);
        if (period != null) {
            for (DynamicObject p : load(null, new QFilter("periodtype", "=", period.getLong("periodtype_id")),
                    new QFilter("id", cp, periodId))) {
                ids.add(p.getLong("id"));
            }
        }
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("endperiod", cp, periodId));
        if (orgIds != null && orgIds.length > 0) {
            filters.add(new QFilter("org", "in", Arrays.asList(orgIds)));
        }
        try (DataSet ds = QueryServiceHelper.queryDataSet("PeriodUtil.getAvailableEndPeriodIds", "gl_balance", "endperiod",
                filters.toArray(new QFilter[0]), null)) {
            for (Row row : ds) {
                ids.add(row.getLong("endperiod"));
            }
        }
        return new ArrayList<>(ids);
    }

    /** The lowest period id of periodId's period type (0 when the period is unknown): a lower bound for that type. */
    public static long retainPeriodType(Long periodId) {
        DynamicObject period = getPeriodByPeriodId(periodId, null);
        if (period == null) {
            return 0L;
        }
        long min = periodId;
        for (DynamicObject p : load("id", new QFilter("periodtype", "=", period.getLong("periodtype_id")))) {
            min = Math.min(min, p.getLong("id"));
        }
        return min;
    }
}
