// Stand-in for the platform's report filter: the filter form's values by property, the flex (assist) items and the common filters per entity.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class FilterInfo implements Serializable {
    private final Map<String, FilterItemInfo> items = new LinkedHashMap<>();
    private final List<FilterItemInfo> flexFilterItems = new ArrayList<>();
    private final Map<String, QFilter> commFilter = new HashMap<>();

    public void addFilterItem(String propName, Object value) {
        items.put(propName, new FilterItemInfo(propName, value));
    }

    public FilterItemInfo getFilterItem(String propName) {
        return items.get(propName);
    }

    public boolean containProp(String propName) {
        return items.containsKey(propName);
    }

    public Object getValue(String propName) {
        FilterItemInfo item = items.get(propName);
        return item == null ? null : item.getValue();
    }

    /** A number, its text, or the id of a base-data object; 0 when empty. */
    public long getLong(String propName) {
        Object v = getValue(propName);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().trim().isEmpty() ? 0L : Long.parseLong(v.toString().trim());
    }

    public int getInt(String propName) {
        return (int) getLong(propName);
    }

    public boolean getBoolean(String propName) {
        Object v = getValue(propName);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public String getString(String propName) {
        Object v = getValue(propName);
        return v == null ? null : v.toString();
    }

    public Date getDate(String propName) {
        return (Date) getValue(propName);
    }

    public DynamicObject getDynamicObject(String propName) {
        return (DynamicObject) getValue(propName);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        return (DynamicObjectCollection) getValue(propName);
    }

    /** The flex (assist) filter items; the list may be changed. */
    public List<FilterItemInfo> getFlexFilterItems() {
        return flexFilterItems;
    }

    /** The common filters by key (entity name or "parentOrg"); the map may be changed. */
    public Map<String, QFilter> getCommFilter() {
        return commFilter;
    }

    public QFilter getCommFilter(String entityName) {
        return commFilter.get(entityName);
    }
}
