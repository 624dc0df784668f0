// Stand-in for the base-data module's flex query builder: per flex field a select "<assgrp path>.<field> <field>" and a filter on it.
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.business.vo.AssistFilterEntry;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.enums.OrmJoinType;

public class FlexDynamicOrmBuildHelper {

    /** Path of the entity's assist-group (flex) property: "assgrp" on the header, else "&lt;entry&gt;.assgrp". */
    private static String flexPath(MainEntityType type) {
        IDataEntityProperty p = type.getProperties().get("assgrp");
        if (p != null) {
            return "assgrp";
        }
        for (IDataEntityProperty e : type.getProperties()) {
            if (e instanceof DynamicProperty && ((DynamicProperty) e).isEntry()
                    && ((DynamicProperty) e).getItemType().getProperties().containsKey("assgrp")) {
                return e.getName() + ".assgrp";
            }
        }
        throw new IllegalArgumentException("entity " + type.getName() + " has no assgrp flex property");
    }

    /**
     * The entity's type with, per entry, a select of the flex field's value (aliased to the field name) and a filter:
     * value in the entry's values, or (FORCE_INNER, no values) the dimension must be present. null entries: none.
     */
    public static FlexDynamicOrmVO build(String entityName, List<AssistFilterEntry> entries, OrmJoinType joinType, boolean flag) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<QFilter> filters = new ArrayList<>();
        List<String> selects = new ArrayList<>();
        if (entries != null && !entries.isEmpty()) {
            String path = flexPath(type);
            for (AssistFilterEntry e : entries) {
                String field = path + "." + e.getFlexField();
                selects.add(field + " " + e.getFlexField());
                if (!e.getValues().isEmpty()) {
                    filters.add(new QFilter(field, "in", new ArrayList<>(e.getValues())));
                } else if (joinType == OrmJoinType.FORCE_INNER) {
                    filters.add(new QFilter(field, "is not null", null));
                }
            }
        }
        return new FlexDynamicOrmVO(type, filters, selects);
    }

    /** The same from a flex field -&gt; values map. */
    public static FlexDynamicOrmVO build(String entityName, Map<String, Set<Object>> flexValues, OrmJoinType joinType, boolean flag) {
        return build(entityName, FlexUtils.loadAssistFilterInfo(flexValues), joinType, flag);
    }
}
