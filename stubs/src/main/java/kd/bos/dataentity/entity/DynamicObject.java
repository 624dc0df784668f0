// Stand-in for the platform's DynamicObject: a map-backed data entity of a DynamicObjectType. References hold the id and load the referenced entity on first getDynamicObject; entries are DynamicObjectCollections.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.OrmEngine;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            Object d = ((DynamicProperty) p).defaultValue();
            if (d != null) {
                values.put(p.getName().toLowerCase(), d);
            }
        }
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return type.getProperty("id") == null ? null : peek("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    // ---------------------------------------------------------------- reading

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            return valueOf(p);
        }
        return resolveOther(name, false);
    }

    public Object get(int ordinal) {
        return get(type.getProperties().get(ordinal).getName());
    }

    /** Like get, but a reference gives its id instead of the loaded entity. */
    private Object peek(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            return p.isRef() ? refId(p) : valueOf(p);
        }
        return resolveOther(name, true);
    }

    private Object resolveOther(String name, boolean idOfRef) {
        String key = name.toLowerCase();
        if (key.endsWith("_id")) {
            DynamicProperty p = type.getProperty(key.substring(0, key.length() - 3));
            if (p != null && p.isRef()) {
                return refId(p);
            }
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = get(key.substring(0, dot));
            if (head == null) {
                return null;
            }
            if (head instanceof DynamicObject) {
                DynamicObject d = (DynamicObject) head;
                return idOfRef ? d.peek(key.substring(dot + 1)) : d.get(key.substring(dot + 1));
            }
        }
        throw new IllegalArgumentException("property '" + name + "' is not in entity " + type.getName());
    }

    private Object valueOf(DynamicProperty p) {
        String key = p.getName().toLowerCase();
        Object v = values.get(key);
        if (p.isEntry()) {
            if (v == null) {
                v = new DynamicObjectCollection(p.getItemType(), this);
                values.put(key, v);
            }
            return v;
        }
        if (p.isRef() && !(v instanceof DynamicObject)) {
            Long id = DynamicProperty.toLong(v);
            if (id == null || id == 0L) {
                return null;
            }
            DynamicObject ref = loadRef(p, id);
            values.put(key, ref);
            return ref;
        }
        return v;
    }

    private static DynamicObject loadRef(DynamicProperty p, Long id) {
        if (p.getRefEntity() == null || !EntityMetadataCache.exists(p.getRefEntity())) {
            return null;
        }
        DynamicObjectType refType = EntityMetadataCache.getDataEntityType(p.getRefEntity());
        DynamicObject ref = OrmEngine.loadById(refType, id);
        if (ref == null) {
            ref = new DynamicObject(refType);
            ref.set("id", id);
        }
        return ref;
    }

    private Long refId(DynamicProperty p) {
        Object v = values.get(p.getName().toLowerCase());
        Long id = DynamicProperty.toLong(v);
        return id == null ? 0L : id;
    }

    public long getLong(String name) {
        Object v = peek(name);
        if (v == null) {
            return 0L;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        return DynamicProperty.toLong(v);
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public String getString(String name) {
        Object v = peek(name);
        return v == null ? null : v.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = peek(name);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public boolean getBoolean(String name) {
        Boolean b = DynamicProperty.toBoolean(peek(name));
        return b != null && b;
    }

    public Date getDate(String name) {
        Object v = peek(name);
        if (v instanceof java.sql.Timestamp || v instanceof java.sql.Date) {
            return new Date(((Date) v).getTime());
        }
        return (Date) v;
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    // ---------------------------------------------------------------- writing

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            String key = name.toLowerCase();
            if (key.endsWith("_id")) {
                p = type.getProperty(key.substring(0, key.length() - 3));
                if (p != null && p.isRef()) {
                    values.put(p.getName().toLowerCase(), DynamicProperty.toLong(value));
                    return;
                }
            }
            throw new IllegalArgumentException("property '" + name + "' is not in entity " + type.getName());
        }
        String key = p.getName().toLowerCase();
        if (p.isEntry()) {
            DynamicObjectCollection rows = new DynamicObjectCollection(p.getItemType(), this);
            if (value instanceof Iterable) {
                for (Object o : (Iterable<?>) value) {
                    rows.add((DynamicObject) o);
                }
            }
            values.put(key, rows);
            return;
        }
        values.put(key, p.coerce(value));
    }

    /** The stored value without loading references (ids stay ids); used when saving. */
    public Object getStored(String name) {
        DynamicProperty p = type.getProperty(name);
        return p != null && p.isRef() ? refId(p) : values.get(name.toLowerCase());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
