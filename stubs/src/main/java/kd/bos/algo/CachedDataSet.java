// Stand-in for the platform's algo cached DataSet: a kept snapshot of rows, found again by its cache id.
package kd.bos.algo;

import java.util.List;
import java.util.UUID;

public class CachedDataSet {
    private final String cacheId = UUID.randomUUID().toString();
    private final RowMeta meta;
    private final List<Object[]> rows;

    CachedDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public String getCacheId() {
        return cacheId;
    }

    /** A fresh DataSet over the cached rows. */
    public DataSet toDataSet(Algo algo, boolean closeOnFinish) {
        return new ListDataSet(meta, rows);
    }
}
