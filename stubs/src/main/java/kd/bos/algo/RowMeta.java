// Stand-in for the platform's algo row metadata: the ordered columns of a DataSet, looked up case-insensitively.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta {
    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields == null ? new Field[0] : fields.clone();
        for (int i = 0; i < this.fields.length; i++) {
            index.putIfAbsent(this.fields[i].getName().trim().toLowerCase(Locale.ROOT), i);
        }
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public DataType[] getDataTypes() {
        DataType[] types = new DataType[fields.length];
        for (int i = 0; i < fields.length; i++) {
            types[i] = fields[i].getDataType();
        }
        return types;
    }

    public DataType getDataType(int i) {
        return fields[i].getDataType();
    }

    public int getFieldCount() {
        return fields.length;
    }

    Field field(int i) {
        return fields[i];
    }

    /** Column index by name (case-insensitive), or -1. */
    int indexOf(String name) {
        Integer i = name == null ? null : index.get(name.trim().toLowerCase(Locale.ROOT));
        return i == null ? -1 : i;
    }

    /** Column index by name; throws when the set has no such column (a set without columns answers -1). */
    int require(String name) {
        int i = indexOf(name);
        if (i < 0 && fields.length > 0) {
            throw new IllegalArgumentException("DataSet has no field '" + name + "'; fields: " + String.join(",", getFieldNames()));
        }
        return i;
    }
}
