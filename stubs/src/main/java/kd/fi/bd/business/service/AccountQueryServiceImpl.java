// Stand-in for the base-data module's account query service, reading bd_accountview versions.
package kd.fi.bd.business.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.interfaces.service.IAccountQueryService;
import kd.fi.bd.util.AccountUtils;

public class AccountQueryServiceImpl implements IAccountQueryService {

    /** Versions [startdate, enddate) overlapping [start, end]: startdate &lt;= end and enddate &gt; start. */
    @Override
    public DataSet queryHistoryAccount(String selectFields, Set<Long> orgIds, long accountTableId, Date start, Date end,
                                       List<QFilter> filters) {
        List<QFilter> all = new ArrayList<>();
        if (filters != null) {
            all.addAll(filters);
        }
        if (end != null) {
            all.add(new QFilter("startdate", "<=", end));
        }
        if (start != null) {
            all.add(new QFilter("enddate", ">", start));
        }
        return AccountUtils.queryAccountDataSet(orgIds, accountTableId, selectFields, all, null);
    }
}
