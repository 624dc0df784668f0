// Stand-in for the base-data module's DataSet helper: an empty result set.
package kd.fi.bd.util;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public class DataSetHelper {

    /** A DataSet with no rows and one Long column "id". */
    public static DataSet createEmptyDataSet() {
        return Algo.create("kd.fi.bd.util.DataSetHelper").createDataSetBuilder(new RowMeta(new Field[] {new Field("id", DataType.LongType)}))
                .build();
    }
}
