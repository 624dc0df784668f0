package kd.fi.gl.accountref.utils;

import java.util.Date;

import kd.bos.orm.query.QFilter;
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
        return QueryServiceHelper.exists("gl_book_version",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId)});
    }

    /**
     * The account versions in force at the date: start on or before it, end after it.
     */
    public static QFilter getAccountRefFilter(Date date) {
        QFilter filter = new QFilter("startdate", "<=", date);
        filter.and(new QFilter("enddate", ">", date));
        return filter;
    }
}
