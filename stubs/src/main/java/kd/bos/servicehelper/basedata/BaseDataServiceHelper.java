// Stand-in for the platform's base-data service: which base-data rows an org may use (created by it or assigned to it).
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    /**
     * Filter on entityName for the rows orgId may use: createorg = org, or useorg = org where the entity has a use
     * org; entities with only an org property filter on it; entities without any org property are shared by all.
     * null (no restriction known) for an entity that is not described.
     */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        long org = orgId == null ? 0L : orgId;
        DataEntityPropertyCollection props;
        try {
            props = EntityMetadataCache.getDataEntityType(entityName).getProperties();
        } catch (RuntimeException e) {
            return null;
        }
        if (props.containsKey("createorg")) {
            QFilter f = new QFilter("createorg", "=", org);
            if (props.containsKey("useorg")) {
                f.or(new QFilter("useorg", "=", org));
            }
            return f;
        }
        if (props.containsKey("useorg")) {
            return new QFilter("useorg", "=", org);
        }
        if (props.containsKey("org")) {
            return new QFilter("org", "=", org);
        }
        return new QFilter("id", "is not null", null);
    }

    /** The rows of entityName useOrgId may use that match filter, with the selected fields. */
    public static DynamicObjectCollection queryBaseData(String entityName, Long useOrgId, QFilter filter, String selectFields) {
        List<QFilter> filters = new ArrayList<>(2);
        QFilter orgFilter = getBaseDataFilter(entityName, useOrgId);
        if (orgFilter != null) {
            filters.add(orgFilter);
        }
        if (filter != null) {
            filters.add(filter);
        }
        return QueryServiceHelper.query(entityName, selectFields, filters.toArray(new QFilter[0]));
    }
}
