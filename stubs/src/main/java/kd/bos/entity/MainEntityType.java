// Stand-in for the platform's main entity type: a table with its entries, route key and primary key.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends EntityType {
    private String dbRouteKey = "fi";

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    /** The main entity and its entries, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (IDataEntityProperty p : getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp.isEntry()) {
                all.put(dp.getName(), (EntityType) dp.getItemType());
            }
        }
        return all;
    }

    /** Every field of the entity and of its entries, by name (entry fields do not hide main fields). */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType t : getAllEntities().values()) {
            for (IDataEntityProperty p : t.getProperties()) {
                if (!((DynamicProperty) p).isEntry()) {
                    fields.putIfAbsent(p.getName(), p);
                }
            }
        }
        return fields;
    }

    public ISimpleProperty getPrimaryKey() {
        IDataEntityProperty pk = getPrimaryKeyProperty();
        return pk instanceof ISimpleProperty ? (ISimpleProperty) pk : new DynamicProperty("id", "fid", DynamicProperty.Kind.LONG, null);
    }
}
