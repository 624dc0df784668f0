// Stand-in for the platform's algo group-by step: groupBy(fields).sum(f)...finish().
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final ListDataSet source;
    private final String[] groupFields;
    private final List<String> sumFields = new ArrayList<>();

    GroupbyDataSet(ListDataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields == null ? new String[0] : groupFields;
    }

    /** Adds a summed field to this step (and returns it). */
    public GroupbyDataSet sum(String field) {
        sumFields.add(field);
        return this;
    }

    /** One row per distinct group value, in order of first appearance: group fields, then sums. */
    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        int g = groupFields.length;
        int s = sumFields.size();
        int[] gi = new int[g];
        int[] si = new int[s];
        Field[] fields = new Field[g + s];
        for (int i = 0; i < g; i++) {
            gi[i] = meta.require(groupFields[i]);
            fields[i] = gi[i] < 0 ? new Field(groupFields[i].trim(), DataType.StringType) : meta.field(gi[i]);
        }
        for (int i = 0; i < s; i++) {
            si[i] = meta.require(sumFields.get(i));
            DataType t = si[i] < 0 ? null : meta.getDataType(si[i]);
            boolean whole = t == DataType.LongType || t == DataType.IntegerType;
            fields[g + i] = new Field(si[i] < 0 ? sumFields.get(i).trim() : meta.field(si[i]).getName(),
                    whole ? DataType.LongType : DataType.BigDecimalType);
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] r : source.rest()) {
            List<Object> key = new ArrayList<>(g);
            for (int i : gi) {
                key.add(Values.key(r[i]));
            }
            Object[] acc = groups.get(key);
            if (acc == null) {
                acc = new Object[g + s];
                for (int i = 0; i < g; i++) {
                    acc[i] = r[gi[i]];
                }
                groups.put(key, acc);
            }
            for (int i = 0; i < s; i++) {
                Object v = r[si[i]];
                if (v == null) {
                    continue;
                }
                if (fields[g + i].getDataType() == DataType.BigDecimalType) {
                    v = Values.toBigDecimal(v);
                } else if (!Values.isIntegral(v)) {
                    v = Values.toLong(v);
                }
                acc[g + i] = acc[g + i] == null ? v : Values.arith('+', acc[g + i], v);
            }
        }
        List<Object[]> out = new ArrayList<>(groups.values());
        for (Object[] acc : out) {
            for (int i = 0; i < s; i++) {
                if (acc[g + i] == null) {
                    acc[g + i] = fields[g + i].getDataType() == DataType.BigDecimalType ? BigDecimal.ZERO : (Object) 0L;
                } else if (acc[g + i] instanceof Integer) {
                    acc[g + i] = ((Integer) acc[g + i]).longValue();
                }
            }
        }
        return new ListDataSet(new RowMeta(fields), out);
    }
}
