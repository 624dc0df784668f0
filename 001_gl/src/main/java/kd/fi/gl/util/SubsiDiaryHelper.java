package kd.fi.gl.util;

import kd.bos.entity.report.FilterInfo;

/**
 * Helpers of the subsidiary-ledger style reports.
 */
public class SubsiDiaryHelper {

    /** The filter key set on a report filter when the report is exported rather than shown. */
    public static final String EXPORT_KEY = "isexport";

    /**
     * Whether the report runs for an export: then its flex filter items carry the sets of value ids
     * themselves instead of the selected base-data objects.
     */
    public static boolean isExport(FilterInfo filter) {
        return filter != null && filter.containProp(EXPORT_KEY) && filter.getBoolean(EXPORT_KEY);
    }
}
