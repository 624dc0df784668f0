package kd.fi.gl.util;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * System parameters of the ledger app (entity gl_sys_param: org, paramkey, paramvalue). A row
 * with org 0 is the default for every org.
 */
public class SystemParamHelper {

    private static final String ENTITY = "gl_sys_param";

    private SystemParamHelper() {
    }

    /** The value of the parameter for the org, else its default, else null. */
    public static Object getObjectParam(String key, long orgId) {
        Object defaultValue = null;
        // One query reads both the org's row and the default row of org 0.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "org, paramvalue", new QFilter[]{
                new QFilter("paramkey", "=", key), new QFilter("org", "in", Arrays.asList(orgId, 0L))})) {
            // The org's own row wins as soon as it is read, whatever the row order. The default is
            // kept only until then, and is returned if the org has no row.
            if (row.getLong("org") == orgId) {
                return row.getString("paramvalue");
            }
            defaultValue = row.getString("paramvalue");
        }
        return defaultValue;
    }
}
