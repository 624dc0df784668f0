package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexEntireData.FlexData;
import kd.bos.entity.flex.FlexEntireData.FlexFieldDataType;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.flex.FlexService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.enums.OrmJoinType;
import kd.fi.bd.util.FlexDynamicOrmBuildHelper;

import org.apache.commons.lang3.tuple.Triple;

/**
 * Assist (flex) helpers of the ledger: the assist types' properties and saving assist-group
 * combinations to the ledger's flex table T_GL_ASSIST.
 */
public class FlexUtils {

    private static final String ASSTACTTYPE = "bd_asstacttype";

    /** The ledger's assist-group table. */
    public static MainEntityType getAssistFlexType() {
        // Built fresh on each call. It carries only the table alias and the route key "gl".
        MainEntityType type = new MainEntityType();
        type.setAlias("T_GL_ASSIST");
        type.setDBRouteKey("gl");
        return type;
    }

    /** The assist types of the flex fields, by flex field (fields without a type are left out). */
    public static Map<String, FlexProperty> batchGetFlexProperty(String[] flexFields) {
        Map<String, FlexProperty> result = new LinkedHashMap<>();
        // Null or empty input returns an empty map without a query.
        if (flexFields == null || flexFields.length == 0) {
            return result;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(ASSTACTTYPE);
        // Only the columns the entity's metadata declares are selected, so the query still runs
        // where some are absent. id and flexfield are read unconditionally below, so those two
        // must exist.
        String fields = Arrays.stream(new String[] {"id", "flexfield", "name", "valuesource", "valuetype", "index"})
                .filter(f -> type.getProperty(f) != null).collect(Collectors.joining(","));
        for (DynamicObject row : QueryServiceHelper.query(ASSTACTTYPE, fields,
                new QFilter[] {new QFilter("flexfield", "in", Arrays.asList(flexFields))})) {
            FlexProperty p = new FlexProperty();
            p.setFlexField(row.getString("flexfield"));
            p.setId(row.getLong("id"));
            // The optional columns are read only when they were selected.
            if (row.containsProperty("name")) {
                p.setName(row.getString("name"));
            }
            if (row.containsProperty("valuesource")) {
                p.setValueSource(row.getString("valuesource"));
            }
            if (row.containsProperty("valuetype")) {
                p.setValueType(row.getString("valuetype"));
            }
            if (row.containsProperty("index")) {
                p.setIndex(row.getInt("index"));
            }
            // Keyed by flex field, so when two types share a flex field the last row read wins.
            result.put(p.getFlexField(), p);
        }
        return result;
    }

    /** The assist type of one flex field, or null. */
    public static FlexProperty getFlexProperty(String flexField) {
        // Null when no assist type has this flex field.
        return batchGetFlexProperty(new String[] {flexField}).get(flexField);
    }

    /** Saves (finds or creates) each combination; the ids in the same order (0 for an empty one). */
    public static List<Long> batchSaveFlexData(List<FlexEntireData> flexEntireDatas) {
        MainEntityType type = getAssistFlexType();
        List<Long> ids = new ArrayList<>(flexEntireDatas.size());
        for (FlexEntireData data : flexEntireDatas) {
            // One save per combination. The ids keep the input order, and a repeated input gives a
            // repeated entry.
            ids.add(FlexService.saveFlexData(type, data));
        }
        return ids;
    }

    /**
     * Saves each combination given as flex field to value id, and returns its id by the given map.
     * With reloadMasterId the value ids are first replaced by their base data's master ids.
     */
    public static Map<Map<String, Object>, Long> batchSaveFlexData(Collection<Map<String, Object>> flexValueMaps,
            boolean reloadMasterId) {
        // Without reloadMasterId the map is empty, so every value is saved as given.
        Map<String, Map<Object, Object>> masterIds = reloadMasterId ? loadMasterIds(flexValueMaps) : new HashMap<>();
        MainEntityType type = getAssistFlexType();
        // The input maps themselves are the keys. A map must not change after it is passed, or its
        // hash no longer finds its id.
        Map<Map<String, Object>, Long> result = new HashMap<>(flexValueMaps.size());
        for (Map<String, Object> values : flexValueMaps) {
            // Null maps are skipped, and a map equal to one already saved is not saved again.
            if (values == null || result.containsKey(values)) {
                continue;
            }
            FlexEntireData data = new FlexEntireData();
            List<FlexData> flexDatas = new ArrayList<>(values.size());
            for (Map.Entry<String, Object> e : values.entrySet()) {
                Object raw = e.getValue();
                // Numbers become long, so an Integer 5 and a Long 5 find the same master-id entry;
                // loadMasterIds keys by long too.
                Object key = raw instanceof Number ? ((Number) raw).longValue() : raw;
                // Without a master id for the field or value, the raw value is saved, not its long
                // form.
                Object value = masterIds.getOrDefault(e.getKey(), new HashMap<>()).getOrDefault(key, raw);
                FlexData d = data.new FlexData();
                d.setPropId(e.getKey());
                // Strings are stored as STRING. Everything else, numbers and null included, is
                // stored as LONG.
                d.setDbType(value instanceof String ? FlexFieldDataType.STRING : FlexFieldDataType.LONG);
                d.setValue(value);
                flexDatas.add(d);
            }
            data.setFlexDatas(flexDatas);
            result.put(values, FlexService.saveFlexData(type, data));
        }
        return result;
    }

    /**
     * The entity's type, filters and selects ("<assgrp path>.<field> <field>") for the report's flex
     * filter items; with forceInner a row must carry each dimension even when no value is chosen.
     */
    public static Triple<MainEntityType, List<QFilter>, List<String>> buildDynamicORMAssistOnBalance(
            ReportQueryParam param, String entityName, boolean forceInner) {
        // Keeps the filter items' order; a later item for the same property replaces an earlier
        // one.
        Map<String, Set<Object>> flexValues = new LinkedHashMap<>();
        for (FilterItemInfo item : param.getFilter().getFlexFilterItems()) {
            Object value = item.getValue();
            Set<Object> ids = new LinkedHashSet<>();
            // A value may be a collection, one object or null. Null gives an empty set: no value
            // chosen for that dimension.
            for (Object v : value instanceof Collection ? (Collection<?>) value
                    : value == null ? Collections.emptySet() : Collections.singleton(value)) {
                // Base-data objects are reduced to their primary key. Other values, such as the id
                // sets of an export, are kept as they are.
                ids.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            flexValues.put(item.getPropName(), ids);
        }
        FlexDynamicOrmVO vo = FlexDynamicOrmBuildHelper.build(entityName, flexValues,
                forceInner ? OrmJoinType.FORCE_INNER : null, forceInner);
        return Triple.of(vo.getMainEntityType(), vo.getFilters(), vo.getSelectFields());
    }

    /** Per flex field, value id to master id, for value sources whose entity keeps a master id. */
    private static Map<String, Map<Object, Object>> loadMasterIds(Collection<Map<String, Object>> flexValueMaps) {
        // Only numeric values are looked up; string values keep their raw form.
        Map<String, Set<Object>> valuesByField = new HashMap<>();
        for (Map<String, Object> values : flexValueMaps) {
            if (values != null) {
                values.forEach((k, v) -> {
                    if (v instanceof Number) {
                        // Collected as long, matching the key form used in batchSaveFlexData.
                        valuesByField.computeIfAbsent(k, x -> new HashSet<>()).add(((Number) v).longValue());
                    }
                });
            }
        }
        Map<String, Map<Object, Object>> result = new HashMap<>();
        // One assist-type query for all fields, then one id query per field.
        Map<String, FlexProperty> props = batchGetFlexProperty(valuesByField.keySet().toArray(new String[0]));
        valuesByField.forEach((field, ids) -> {
            FlexProperty p = props.get(field);
            // No map is made for a field without a type or a value source, whose source is not a
            // known entity, or whose entity has no masterid. Its values are saved unchanged.
            if (p == null || p.getValueSource() == null || !EntityMetadataCache.exists(p.getValueSource())
                    || EntityMetadataCache.getDataEntityType(p.getValueSource()).getProperty("masterid") == null) {
                return;
            }
            Map<Object, Object> map = new HashMap<>();
            for (DynamicObject row : QueryServiceHelper.query(p.getValueSource(), "id,masterid",
                    new QFilter[] {new QFilter("id", "in", ids)})) {
                long masterId = row.getLong("masterid");
                // A zero master id counts as none, so the value keeps its own id.
                if (masterId != 0L) {
                    map.put(row.getLong("id"), masterId);
                }
            }
            result.put(field, map);
        });
        return result;
    }

    /**
     * One assist filter of a report: the flex field, the value ids it is limited to (none = any)
     * and the field's assist type.
     */
    public static class AssistFilterEntry {
        private final String prop;
        private final Set<Object> values;
        private final FlexProperty flexProperty;

        public AssistFilterEntry(String prop, Set<Object> values, FlexProperty flexProperty) {
            this.prop = prop;
            // The set is kept as given, not copied, so the caller's later changes show through
            // getValues.
            this.values = values;
            this.flexProperty = flexProperty;
        }

        public Set<Object> getValues() {
            return values;
        }

        public FlexProperty getFlexProperty() {
            return flexProperty;
        }

        @Override
        public String toString() {
            // For example, prop f1 with values 5 and 7 prints as f1[5, 7].
            return prop + values;
        }
    }
}
