/*
 * Query contract returning vouchers by id as a data set.
 */
package kd.fi.gl.interfaces.service.voucher;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public interface IVoucherQueryService {
    DataSet queryByIds(Set<Long> ids, QFilter[] queryQFilters, String selectProp, String orderBy);
}
