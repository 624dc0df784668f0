// Stand-in for the base-data module's voucher query helper: ORM queries on gl_voucher and its entries.
package kd.fi.bd.service.balance;

import java.util.Arrays;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class VoucherQueryUtils {

    /** gl_voucher rows (one per entry when entry fields are selected); top -1 = all. */
    public static DataSet queryDataSet(String selectFields, QFilter[] filters, String orderBy, int top) {
        return QueryServiceHelper.queryDataSet("kd.fi.bd.service.balance.VoucherQueryUtils", "gl_voucher", selectFields, filters,
                orderBy, top);
    }

    /** The same conditions as a new array (nothing is added that would change the result). */
    public static QFilter[] enhanceFilters(QFilter[] filters, boolean flag) {
        return filters == null ? new QFilter[0] : Arrays.copyOf(filters, filters.length);
    }
}
