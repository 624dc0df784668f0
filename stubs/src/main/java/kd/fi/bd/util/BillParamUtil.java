// Stand-in for the base-data module's bill/app parameter reader: values stored in entity gl_bill_param (appid, paramkey, paramvalue).
package kd.fi.bd.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BillParamUtil {

    private static String read(String appId, String key) {
        DynamicObjectCollection rows = QueryServiceHelper.query("gl_bill_param", "paramvalue",
                new QFilter[] {new QFilter("appid", "=", appId), new QFilter("paramkey", "=", key)});
        if (rows.isEmpty()) {
            return null;
        }
        DynamicObject row = rows.get(0);
        return row.getString("paramvalue");
    }

    /** The stored value, or def when the parameter is not set (missing or blank). */
    public static String getStringValue(String appId, String key, String def) {
        String v = read(appId, key);
        return v == null || v.trim().isEmpty() ? def : v.trim();
    }

    /** The stored value as an int, or def when it is missing or not a number. */
    public static int getIntegerValue(String appId, String key, int def) {
        String v = read(appId, key);
        if (v == null) {
            return def;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
