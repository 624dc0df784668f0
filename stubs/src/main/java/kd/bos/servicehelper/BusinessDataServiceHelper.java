// Stand-in for the platform's business-data service: loads full DynamicObjects (all properties, references loaded on demand, entries) from the database; the "FromCache" variants read the database the same way.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.OrmEngine;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    private static DynamicObjectType type(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return (DynamicObject) type(entityName).createInstance();
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, -1);
    }

    /**
     * selectProperties is ignored, so each object comes back with all its properties, whereas the
     * platform loads only the listed ones.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType t = type(entityName);
        List<Object> ids = OrmEngine.queryIds(t, filters, orderBy, top);
        return OrmEngine.loadByIds(t, ids).values().toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return OrmEngine.loadByIds(type, Arrays.asList(pks)).values().toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObjectType t = type(entityName);
        return OrmEngine.loadByIds(t, OrmEngine.queryIds(t, filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return OrmEngine.loadByIds(type, Arrays.asList(pks));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return OrmEngine.loadById(type(entityName), pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return OrmEngine.loadById(type, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objs = load(entityName, selectProperties, filters, null, 1);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingleFromCache(entityName, null, filters);
    }
}
