package kd.fi.gl.accountref.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.AccountVersionUtil;

/**
 * Helpers for books whose account table has been switched: the version date bounds of
 * reciprocal records and the account-version filters.
 */
public class BalanceTransferUtils {

    /**
     * The effective date of a record that has been in force from the start.
     */
    public static Date getInitBeginDate() {
        // Delegates to AccountVersionUtil, so version bounds agree with the account versions.
        return AccountVersionUtil.getInitBeginDate();
    }

    /**
     * The uneffective date of a record that is still in force.
     */
    public static Date getEndDate() {
        return AccountVersionUtil.getEndDate();
    }

    /**
     * Whether the book of this org and book type has switched its account table.
     */
    public static boolean isAccountTableVersion(Long orgId, Long bookTypeId) {
        // True once at least one version row exists for the book.
        return QueryServiceHelper.exists("gl_book_version",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId)});
    }

    /**
     * The account versions in force at the date: start on or before it, end after it.
     */
    public static QFilter getAccountRefFilter(Date date) {
        // Start inclusive, end exclusive: a version ending on the date is already out, and one
        // starting on it is in, so a switch that sets the old end equal to the new start leaves no
        // gap or overlap.
        QFilter filter = new QFilter("startdate", "<=", date);
        filter.and(new QFilter("enddate", ">", date));
        return filter;
    }

    /**
     * The accounts (bd_accountview, with their assist entries) by id; onlyAccheck keeps the
     * reciprocal-checked ones only.
     */
    public static Map<Long, DynamicObject> queryAccountInfos(Set<Long> accountIds, boolean onlyAccheck) {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("id", "in", accountIds));
        if (onlyAccheck) {
            // Without this flag accounts are returned whether they are reciprocal-checked or not.
            filters.add(new QFilter("accheck", "=", true));
        }
        Map<Long, DynamicObject> accounts = new HashMap<>();
        // load rather than query, so each account comes with its checkitementry collection.
        for (DynamicObject account : BusinessDataServiceHelper.load("bd_accountview", "id, masterid, checkitementry",
                filters.toArray(new QFilter[0]))) {
            // Ids not found, or filtered out by accheck, are absent from the map.
            accounts.put(account.getLong("id"), account);
        }
        return accounts;
    }

    /**
     * The key of a reciprocal record and its copies in other account tables (they share the master id).
     */
    public static String getAcccurrentKey(Long masterId) {
        // A null masterId gives "acccurrent_null".
        return "acccurrent_" + masterId;
    }

    /**
     * The key of a book's account table: org, book type and account table ids.
     */
    public static String getBalTransferKey(long orgId, long bookTypeId, long accountTableId) {
        // E.g. org 1, book type 2, table 3 give "1_2_3".
        return orgId + "_" + bookTypeId + "_" + accountTableId;
    }
}
