// Stand-in for the platform's algo DataSet builder: rows appended one by one, then built into a DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {
    private final RowMeta meta;
    private final DataType[] types;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
        this.types = meta.getDataTypes();
    }

    /** Adds one row; values are in column order and brought to the column types. */
    public DataSetBuilder append(Object... values) {
        if (values == null || values.length != types.length) {
            throw new IllegalArgumentException("row has " + (values == null ? 0 : values.length)
                    + " values, the DataSet has " + types.length + " fields");
        }
        Object[] row = new Object[types.length];
        for (int i = 0; i < row.length; i++) {
            row[i] = Values.convert(types[i], values[i]);
        }
        rows.add(row);
        return this;
    }

    public DataSet build() {
        return new ListDataSet(meta, new ArrayList<>(rows));
    }
}
