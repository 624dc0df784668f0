// Stand-in for the platform's delete service: deletes the matching entities with their entry rows.
package kd.bos.servicehelper.operation;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.OrmEngine;
import kd.bos.orm.query.QFilter;

public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        return OrmEngine.delete(EntityMetadataCache.getDataEntityType(entityName), filters);
    }
}
