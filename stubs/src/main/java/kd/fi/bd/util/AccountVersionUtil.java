// Stand-in for the base-data module's account-version helper: version sentinel dates and all versions of an account.
package kd.fi.bd.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class AccountVersionUtil {

    private static final String ACCOUNT = "bd_accountview";

    private static Date localDate(int y, int m, int d) {
        return Date.from(LocalDate.of(y, m, d).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** Start date of an account's first version: 1900-01-01 00:00:00.000 local time. */
    public static Date getInitBeginDate() {
        return localDate(1900, 1, 1);
    }

    /** End date of an account's current version: 2999-12-31 00:00:00.000 local time. */
    public static Date getEndDate() {
        return localDate(2999, 12, 31);
    }

    /**
     * Every version (same master) of the account visible to the org, in start-date order. The master is masterId,
     * else the master of accountId, else of the account numbered number.
     */
    public static DynamicObjectCollection listAccountFullVersion(long accountId, long masterId, String number, long orgId,
                                                                 String selectFields) {
        long mid = masterId;
        if (mid == 0L && accountId != 0L) {
            DynamicObject acct = QueryServiceHelper.queryOne(ACCOUNT, "masterid", new QFilter("id", "=", accountId).toArray());
            mid = acct == null ? 0L : acct.getLong("masterid");
        }
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(BaseDataServiceHelper.getBaseDataFilter(ACCOUNT, orgId));
        if (mid != 0L) {
            filters.add(new QFilter("masterid", "=", mid));
        } else {
            filters.add(new QFilter("number", "=", number));
        }
        return QueryServiceHelper.query(ACCOUNT, selectFields, filters.toArray(new QFilter[0]), "startdate");
    }
}
