// Stand-in for the base-data module's account helper: bd_accountview queries limited to an account table and the accounts an org may use.
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class AccountUtils {

    private static final String ACCOUNT = "bd_accountview";
    private static final String ALGO = "kd.fi.bd.util.AccountUtils";

    /** Accounts of the table visible to any of the orgs, plus the given filters (no version/date filter). */
    private static QFilter[] filters(Collection<Long> orgIds, long accountTableId, List<QFilter> filters) {
        List<QFilter> all = new ArrayList<>();
        QFilter orgFilter = null;
        for (Long org : orgIds) {
            QFilter f = BaseDataServiceHelper.getBaseDataFilter(ACCOUNT, org);
            orgFilter = orgFilter == null ? f : orgFilter.or(f);
        }
        all.add(orgFilter == null ? new QFilter("id", "=", -1L) : orgFilter);
        all.add(new QFilter("accounttable", "=", accountTableId));
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    all.add(f);
                }
            }
        }
        return all.toArray(new QFilter[0]);
    }

    private static List<Long> one(long orgId) {
        List<Long> l = new ArrayList<>(1);
        l.add(orgId);
        return l;
    }

    public static DataSet queryAccountDataSet(long orgId, long accountTableId, String selectFields, List<QFilter> filters) {
        return queryAccountDataSet(orgId, accountTableId, selectFields, filters, null);
    }

    public static DataSet queryAccountDataSet(long orgId, long accountTableId, String selectFields, List<QFilter> filters,
                                              String orderBy) {
        return QueryServiceHelper.queryDataSet(ALGO, ACCOUNT, selectFields, filters(one(orgId), accountTableId, filters), orderBy);
    }

    public static DataSet queryAccountDataSet(Set<Long> orgIds, long accountTableId, String selectFields, List<QFilter> filters,
                                              String orderBy) {
        return QueryServiceHelper.queryDataSet(ALGO, ACCOUNT, selectFields, filters(orgIds, accountTableId, filters), orderBy);
    }

    public static Set<Long> queryAccountIds(long orgId, long accountTableId, List<QFilter> filters) {
        Set<Long> ids = new HashSet<>();
        try (DataSet ds = queryAccountDataSet(orgId, accountTableId, "id", filters)) {
            for (Row row : ds) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /** A bd_accountview filter: the accounts of the table that the org may use. */
    public static QFilter getAccountDataFilter(long orgId, long accountTableId) {
        return getAccountDataFilter(orgId, accountTableId, null);
    }

    /** As getAccountDataFilter(org, table), ANDed with the extra filters. */
    public static QFilter getAccountDataFilter(long orgId, long accountTableId, List<QFilter> extra) {
        QFilter f = BaseDataServiceHelper.getBaseDataFilter(ACCOUNT, orgId);
        f = new QFilter("accounttable", "=", accountTableId).and(f);
        if (extra != null) {
            for (QFilter e : extra) {
                if (e != null) {
                    f.and(e);
                }
            }
        }
        return f;
    }

    /** Versions of the table in force at the period's end: startdate &lt;= end &lt; enddate. */
    public static QFilter buildAccountBaseFilter(long periodId, long accountTableId) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "enddate", new QFilter("id", "=", periodId).toArray());
        QFilter f = new QFilter("accounttable", "=", accountTableId);
        if (period != null) {
            f.and(new QFilter("startdate", "<=", period.getDate("enddate")));
            f.and(new QFilter("enddate", ">", period.getDate("enddate")));
        }
        return f;
    }
}
