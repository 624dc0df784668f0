package kd.fi.gl.report;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Report helpers.
 */
public class ReportUtils {

    /**
     * The master ids of the base data rows with the given ids (a mutable set; empty for none).
     */
    public static Set<Object> getAllMasterIdSet(String entityName, Set<Object> ids) {
        // ids must not be null. An empty set returns an empty set without querying.
        Set<Object> masterIds = new HashSet<>(ids.size());
        if (!ids.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query(entityName, "masterid", new QFilter("id", "in", ids).toArray())) {
                // Several versions sharing one master give one entry, so the result can be smaller
                // than ids.
                masterIds.add(row.getLong("masterid"));
            }
        }
        return masterIds;
    }
}
