package kd.fi.gl.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import com.google.common.collect.Lists;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.constant.GLConstants;

/**
 * General helpers of the ledger: period-id arithmetic, version date bounds, voucher row locks and
 * small DataSet and number helpers.
 */
public class GLUtil {

    /**
     * Period ids are {@code <yyyy><nnn>}: {@code id / TYPE_PERIOD_L * TYPE_PERIOD_L} is the base of
     * the period's year, below every period of that year.
     */
    public static final long TYPE_PERIOD_L = GLConstants.TYPE_PERIOD_L;

    /** The same year factor, as the reports name it. */
    public static final long YEAR_PERIOD_L = GLConstants.TYPE_PERIOD_L;

    /** The end period of a balance row that is still open: above every real period id. */
    public static final long MAX_PERIOD = 999999999L;

    /**
     * At most 999 ids per FOR UPDATE statement, keeping each IN list under the 1000 entries some
     * databases allow.
     */
    private static final int LOCK_BATCH = 999;

    /** The effective date of the first account (and record) version: 1900-01-01. */
    public static Date getInitBeginDate() {
        return BalanceTransferUtils.getInitBeginDate();
    }

    /** The end date of the version in force. */
    public static Date getEndDate() {
        return BalanceTransferUtils.getEndDate();
    }

    /** The period of the period type containing the date, or null. */
    public static DynamicObject getPeriodByDate(Date date, long periodTypeId) {
        return PeriodUtil.getPeriodByDate(date, periodTypeId);
    }

    /**
     * Locks the vouchers' rows until the current transaction ends, so no other process changes
     * them meanwhile (outside a transaction the lock is released at once).
     */
    public static void lockVouchers(List<Long> voucherIds) {
        // A null or empty list locks nothing and runs no query.
        if (voucherIds == null || voucherIds.isEmpty()) {
            return;
        }
        String table = "t_gl_voucher";
        String route = "gl";
        // The table and route come from the voucher entity's metadata when it is registered, else
        // from the defaults above.
        if (EntityMetadataCache.exists("gl_voucher")) {
            MainEntityType type = EntityMetadataCache.getDataEntityType("gl_voucher");
            table = type.getAlias();
            route = type.getDBRouteKey();
        }
        // Each batch is its own statement. The locks of all batches are held together only inside
        // one transaction.
        for (List<Long> ids : Lists.partition(voucherIds, LOCK_BATCH)) {
            StringBuilder sql = new StringBuilder("select fid from ").append(table).append(" where fid in (");
            for (int i = 0; i < ids.size(); i++) {
                sql.append(i == 0 ? "?" : ",?");
            }
            sql.append(") for update");
            DB.query(DBRoute.of(route), sql.toString(), ids.toArray(), rs -> {
                while (rs.next()) {
                    // Every row is read so the statement runs to the end; the values are not used.
                    rs.getLong(1);
                }
                return null;
            });
        }
    }

    /** The exception with its stack trace, as text. */
    public static String printError(Throwable e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    public static boolean isZero(BigDecimal value) {
        // Null counts as zero. signum ignores scale, so 0.00 is zero too.
        return value == null || value.signum() == 0;
    }

    /** The column names of the set, in a list the caller may change. */
    public static List<String> getDataSetCols(DataSet dataSet) {
        return DataSetHelper.getDataSetCols(dataSet);
    }

    /** A set without columns or rows. */
    public static DataSet getEmptyDS(Class<?> caller) {
        // Every caller gets the same kind of empty set, whatever class it passes.
        return DataSetHelper.createEmptyDataSet();
    }

    /** The account field shown as the account's name: "fullname" when the org's system parameter showacctfullname is true, else "name". */
    public static String getAcctNameBySysParam(Long orgId) {
        // String.valueOf turns a missing parameter into "null", which parses as false, so the
        // default is "name". orgId must not be null, because it is unboxed.
        return Boolean.parseBoolean(String.valueOf(SystemParamHelper.getObjectParam("showacctfullname", orgId))) ? "fullname" : "name";
    }
}
