// Stand-in for the platform's ORM facade: entity queries over the database, with per-instance entity types.
package kd.bos.orm;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QFilter;

public class ORM {
    private final Map<String, DynamicObjectType> types = new HashMap<>();

    public static ORM create() {
        return new ORM();
    }

    /** Uses the given type for the entity in this instance's queries (e.g. one carrying extra flex fields). */
    public void setDataEntityType(String entityName, DynamicObjectType type) {
        types.put(entityName.toLowerCase(), type);
    }

    private DynamicObjectType getDataEntityType(String entityName) {
        DynamicObjectType t = types.get(entityName.toLowerCase());
        return t != null ? t : EntityMetadataCache.getDataEntityType(entityName);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null, -1, null);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                String orderBys, int top, Distinctable distinctable) {
        return OrmEngine.queryDataSet(algoKey, getDataEntityType(entityName), selectFields, filters, orderBys, top,
                distinctable != null && distinctable.distinct());
    }
}
