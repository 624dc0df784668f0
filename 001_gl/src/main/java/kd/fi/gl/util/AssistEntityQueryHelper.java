package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.ORM;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QFilter;

/**
 * ORM queries on an entity with an assist group field (assgrp) that also return one column per flex
 * field, named by the field and holding its value id (Long). The flex columns come first, in the
 * given order, then the selected fields.
 */
public class AssistEntityQueryHelper {

    /** Flex fields with their values; a non-empty value set keeps only rows with one of those values. */
    public static DataSet queryWithORM(String entityName, Map<String, Set<Long>> flexFieldToValues, List<QFilter> filters,
            List<String> selFields, String orderBy, Distinctable distinctable) {
        // Copied so the caller's filter list is not changed.
        List<QFilter> all = new ArrayList<>(filters);
        flexFieldToValues.forEach((f, v) -> {
            // A null or empty set adds no condition, but the field's column is still selected.
            if (v != null && !v.isEmpty()) {
                all.add(new QFilter("assgrp." + f, "in", v));
            }
        });
        // Column order follows the map's key order, so a HashMap gives no fixed order.
        return query(entityName, flexFieldToValues.keySet(), all, selFields, orderBy, distinctable);
    }

    public static DataSet queryWithORM(String entityName, List<String> flexFields, List<QFilter> filters,
            List<String> selFields, String orderBy, Distinctable distinctable) {
        return query(entityName, flexFields, filters, selFields, orderBy, distinctable);
    }

    private static DataSet query(String entityName, Collection<String> flexFields, List<QFilter> filters,
            List<String> selFields, String orderBy, Distinctable distinctable) {
        List<String> select = new ArrayList<>(flexFields.size() + selFields.size());
        // The alias names the column by the bare field, dropping the assgrp. prefix.
        flexFields.forEach(f -> select.add("assgrp." + f + " " + f));
        select.addAll(selFields);
        return ORM.create().queryDataSet(AssistEntityQueryHelper.class.getName(), entityName, String.join(",", select),
                filters.toArray(new QFilter[0]), orderBy, -1, distinctable);
    }
}
