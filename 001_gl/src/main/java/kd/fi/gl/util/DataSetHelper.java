package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * DataSet utilities: the empty set, column names and a printout for the log.
 */
public class DataSetHelper {

    private static final Log logger = LogFactory.getLog(DataSetHelper.class);

    /**
     * A set with no columns and no rows, for callers that must return a DataSet when there is
     * nothing to read.
     */
    public static DataSet createEmptyDataSet() {
        return Algo.create(DataSetHelper.class.getName()).createDataSetBuilder(new RowMeta(new Field[0])).build();
    }

    /**
     * The column names of the set, in a list the caller may change.
     */
    public static List<String> getDataSetCols(DataSet dataSet) {
        return new ArrayList<>(Arrays.asList(dataSet.getRowMeta().getFieldNames()));
    }

    /**
     * Prints every row of the set, which it consumes; pass a copy to keep the set.
     */
    public static String printDataSet(DataSet dataSet) {
        String[] fields = dataSet.getRowMeta().getFieldNames();
        // The header line of column names comes first. Each row then starts on its own line, with
        // its values in column order joined by commas.
        StringBuilder sb = new StringBuilder(String.join(",", fields));
        for (Row row : dataSet) {
            sb.append('\n');
            for (int i = 0; i < fields.length; i++) {
                // A null value prints as the text null.
                sb.append(i == 0 ? "" : ",").append(row.get(fields[i]));
            }
        }
        return sb.toString();
    }

    public static void logDataSet(String title, DataSet dataSet) {
        // Prints a copy, because printing consumes the set; the caller can still iterate the one
        // it passed.
        logger.info(title + printDataSet(dataSet.copy()));
    }
}
