// Stand-in for the base-data module's batch helper: runs a query per batch of ids and joins the results.
package kd.fi.bd.util;

import java.util.List;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BatchProcessUtil {

    private static final int DEFAULT_BATCH = 1000;

    /** The results of q on each batch of ids, concatenated in order. */
    public static DynamicObjectCollection batchQueryDynColl(List<Long> ids, Function<List<Long>, DynamicObjectCollection> q) {
        DynamicObjectCollection all = null;
        for (int from = 0; from < ids.size() || all == null; from += DEFAULT_BATCH) {
            DynamicObjectCollection part = q.apply(ids.subList(Math.min(from, ids.size()), Math.min(from + DEFAULT_BATCH, ids.size())));
            if (all == null) {
                all = part;
            } else {
                all.addAll(part);
            }
        }
        return all;
    }

    public static DataSet batchQueryDataSet(List<Long> ids, Function<List<Long>, DataSet> q) {
        return batchQueryDataSet(DEFAULT_BATCH, ids, q);
    }

    /** The union of q's results on each batch of at most batchSize ids (q runs once on an empty list when there are none). */
    public static DataSet batchQueryDataSet(int batchSize, List<Long> ids, Function<List<Long>, DataSet> q) {
        int size = Math.max(1, batchSize);
        DataSet all = null;
        for (int from = 0; from < ids.size() || all == null; from += size) {
            DataSet part = q.apply(ids.subList(Math.min(from, ids.size()), Math.min(from + size, ids.size())));
            all = all == null ? part : all.union(part);
        }
        return all;
    }
}
