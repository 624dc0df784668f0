package kd.fi.gl.util;

import kd.bos.entity.EntityMetadataCache;

/**
 * Master-id helpers of base data.
 */
public class MasterBaseDataUtils {

    private static final String MASTER_ID = "masterid";

    private MasterBaseDataUtils() {
    }

    /**
     * The property holding the master id of the base data: "masterid" when the entity keeps one,
     * else its own "id".
     */
    public static String getMasterIdField(String entityName) {
        // An entity missing from the metadata cache also gets "id".
        if (EntityMetadataCache.exists(entityName)
                && EntityMetadataCache.getDataEntityType(entityName).getProperty(MASTER_ID) != null) {
            return MASTER_ID;
        }
        return "id";
    }
}
