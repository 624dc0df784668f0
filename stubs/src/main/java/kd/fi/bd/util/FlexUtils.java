// Stand-in for the base-data module's flex helper: assist filter entries with their bd_asstacttype metadata.
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.vo.AssistFilterEntry;

public class FlexUtils {

    /** One entry per flex field of the map, with its values and the value source/type of its assist type. */
    public static List<AssistFilterEntry> loadAssistFilterInfo(Map<String, Set<Object>> flexValues) {
        List<AssistFilterEntry> entries = new ArrayList<>();
        if (flexValues == null || flexValues.isEmpty()) {
            return entries;
        }
        Map<String, DynamicObject> types = new HashMap<>();
        for (DynamicObject t : QueryServiceHelper.query("bd_asstacttype", "flexfield, valuesource, valuetype",
                new QFilter[] {new QFilter("flexfield", "in", new ArrayList<>(flexValues.keySet()))})) {
            types.putIfAbsent(t.getString("flexfield"), t);
        }
        for (Map.Entry<String, Set<Object>> e : flexValues.entrySet()) {
            DynamicObject t = types.get(e.getKey());
            entries.add(new AssistFilterEntry(e.getKey(), e.getValue(), t == null ? null : t.getString("valuesource"),
                    t == null ? null : t.getString("valuetype")));
        }
        return entries;
    }
}
