package kd.fi.gl.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Special data permissions of the ledger: a controller (gl_specialperm_ctrl) switches a permission
 * item on and names its operation rule (gl_specialperm_rule), whose "rule" holds the filter
 * condition as JSON.
 */
public class SpecialPermItemHelper {

    private static final SpecialPermItemHelper INSTANCE = new SpecialPermItemHelper();

    public static SpecialPermItemHelper getInstance() {
        return INSTANCE;
    }

    /** The enabled controller of the permission item, with the given fields, or null. */
    public DynamicObject getActivePermController(String permItemId, String fields) {
        // Only an enabled controller counts, so a disabled one yields null just like a missing
        // one.
        return QueryServiceHelper.queryOne("gl_specialperm_ctrl", fields, new QFilter[] {
            new QFilter("permitem", "=", permItemId), new QFilter("enable", "=", true)});
    }

    /** The enabled rule with this id (text of its numeric id), with its "rule" JSON, or null. */
    public DynamicObject getActivePermRuleController(String ruleId) {
        // A null or blank id returns null without a query.
        if (ruleId == null || ruleId.trim().isEmpty()) {
            return null;
        }
        // Padding is trimmed first. Text that is not a whole number, such as "12a", throws
        // NumberFormatException.
        return QueryServiceHelper.queryOne("gl_specialperm_rule", "id,number,rule", new QFilter[] {
            new QFilter("id", "=", Long.valueOf(ruleId.trim())), new QFilter("enable", "=", true)});
    }
}
