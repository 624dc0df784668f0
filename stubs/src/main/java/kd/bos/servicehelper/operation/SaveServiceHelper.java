// Stand-in for the platform's save service: inserts or updates DynamicObjects (and their entries) by id, giving new ids to objects and rows whose id is 0.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.OrmEngine;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        OrmEngine.save(dataEntities);
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        OrmEngine.save(dataEntities);
    }
}
