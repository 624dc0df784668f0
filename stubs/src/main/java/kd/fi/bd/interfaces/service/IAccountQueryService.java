// Stand-in for the base-data module's account query service.
package kd.fi.bd.interfaces.service;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public interface IAccountQueryService {

    /** All versions of the table visible to the orgs whose validity overlaps [start, end], with the extra filters. */
    DataSet queryHistoryAccount(String selectFields, Set<Long> orgIds, long accountTableId, Date start, Date end, List<QFilter> filters);
}
