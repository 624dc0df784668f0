package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;

/**
 * DataSet aggregation helpers.
 */
public class DataSetUtils {

    /**
     * Groups by every column that is not a decimal and sums every decimal column, keeping the
     * column order.
     */
    public static DataSet gainSumDataSet(DataSet dataSet) {
        RowMeta meta = dataSet.getRowMeta();
        String[] names = meta.getFieldNames();
        List<String> groups = new ArrayList<>();
        List<String> sums = new ArrayList<>();
        // Only BigDecimal columns are summed. Integer, long and every other type become group
        // keys.
        for (int i = 0; i < names.length; i++) {
            (meta.getDataType(i) instanceof BigDecimalType ? sums : groups).add(names[i]);
        }
        GroupbyDataSet grouped = dataSet.groupBy(groups.toArray(new String[0]));
        sums.forEach(grouped::sum);
        // Reselecting the original names gives the result the input's column order, whatever order
        // the grouping produces.
        return grouped.finish().select(names);
    }
}
