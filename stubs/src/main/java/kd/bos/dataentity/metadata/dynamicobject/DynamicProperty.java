// Stand-in for the platform's property implementations (simple, reference, flex and entry properties).
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicProperty implements ISimpleProperty {
    /** Storage kinds; REF and FLEX hold the id of another entity, ENTRY a sub-table. */
    public enum Kind { LONG, INT, STRING, DECIMAL, DATE, BOOLEAN, MULTILANG, REF, FLEX, ENTRY }

    private final String name;
    private final String alias;
    private final Kind kind;
    private final String refEntity;
    private int ordinal;
    private DynamicObjectType itemType;
    private Object initial;
    private boolean nullable;

    public DynamicProperty(String name, String alias, Kind kind, String refEntity) {
        this.name = name;
        this.alias = alias;
        this.kind = kind;
        this.refEntity = refEntity;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public Kind getKind() {
        return kind;
    }

    /** The referenced entity of a REF/FLEX property. */
    public String getRefEntity() {
        return refEntity;
    }

    /** The row type of an ENTRY property. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public boolean isRef() {
        return kind == Kind.REF || kind == Kind.FLEX;
    }

    public boolean isEntry() {
        return kind == Kind.ENTRY;
    }

    /** SQL column type with its default. */
    public String sqlType() {
        switch (kind) {
            case LONG:
            case REF:
            case FLEX:
                return "BIGINT DEFAULT 0";
            case INT:
                return "INT DEFAULT 0";
            case DECIMAL:
                return "DECIMAL(28,10) DEFAULT 0";
            case DATE:
                return "TIMESTAMP";
            case BOOLEAN:
                return "BOOLEAN DEFAULT FALSE";
            default:
                return "VARCHAR DEFAULT ''";
        }
    }

    /** A default value from the metadata (text, converted to this property's type); "null" leaves the value empty. */
    public void setDefaultValue(String value) {
        nullable = "null".equals(value);
        initial = nullable ? null : coerce(value);
    }

    /** The value a new object holds before anything is set. */
    public Object defaultValue() {
        if (initial != null || nullable) {
            return initial;
        }
        switch (kind) {
            case LONG:
                return 0L;
            case INT:
                return 0;
            case DECIMAL:
                return BigDecimal.ZERO;
            case BOOLEAN:
                return Boolean.FALSE;
            case STRING:
            case MULTILANG:
                return "";
            default:
                return null;
        }
    }

    /** Converts a value to this property's Java type (ids for references). */
    public Object coerce(Object v) {
        if (v == null) {
            return null;
        }
        switch (kind) {
            case LONG:
            case REF:
            case FLEX:
                if (v instanceof DynamicObject) {
                    return kind == Kind.LONG ? toLong(((DynamicObject) v).getPkValue()) : v;
                }
                return toLong(v);
            case INT:
                return v instanceof Number ? ((Number) v).intValue() : (Object) Integer.parseInt(v.toString().trim());
            case DECIMAL:
                if (v instanceof BigDecimal) {
                    return v;
                }
                return v instanceof Number ? new BigDecimal(v.toString()) : new BigDecimal(v.toString().trim());
            case BOOLEAN:
                return toBoolean(v);
            case DATE:
                if (v instanceof Timestamp || v instanceof java.sql.Date) {
                    return new Date(((Date) v).getTime());
                }
                return v;
            case STRING:
                return v instanceof LocaleString ? v.toString() : v instanceof String ? v : String.valueOf(v);
            default:
                return v;
        }
    }

    public static Long toLong(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : Long.valueOf(s);
    }

    public static Boolean toBoolean(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    @Override
    public String toString() {
        return name;
    }
}
