package kd.fi.gl.business.service.voucher;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.interfaces.service.voucher.IVoucherQueryService;

/**
 * Voucher queries of the ledger.
 */
public class VoucherQueryServiceImpl implements IVoucherQueryService {

    /**
     * The vouchers with these ids that pass the filters, with the selected fields (entry fields give
     * one row per matching entry), in the given order.
     */
    @Override
    public DataSet queryByIds(Set<Long> ids, QFilter[] queryQFilters, String selectProp, String orderBy) {
        List<QFilter> filters = new ArrayList<>(4);
        // The id filter is always present; null ids give an empty list.
        filters.add(new QFilter("id", "in", ids == null ? new ArrayList<Long>() : new ArrayList<>(ids)));
        if (queryQFilters != null) {
            for (QFilter f : queryQFilters) {
                // Null entries among the extra filters are skipped.
                if (f != null) {
                    filters.add(f);
                }
            }
        }
        // The query name carries both the class and the method.
        return QueryServiceHelper.queryDataSet(VoucherQueryServiceImpl.class.getName() + ".queryByIds", "gl_voucher",
                selectProp, filters.toArray(new QFilter[0]), orderBy);
    }
}
