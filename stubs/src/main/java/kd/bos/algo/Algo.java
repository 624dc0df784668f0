// Stand-in for the platform's algo entry point: DataSet builders and the in-process store of cached DataSets.
package kd.bos.algo;

import java.util.LinkedHashMap;
import java.util.Map;

public class Algo {
    private static final int MAX_CACHED = 256;
    private static final Map<String, CachedDataSet> CACHE = new LinkedHashMap<String, CachedDataSet>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CachedDataSet> eldest) {
            return size() > MAX_CACHED;
        }
    };

    private final String key;

    private Algo(String key) {
        this.key = key;
    }

    public static Algo create(String key) {
        return new Algo(key);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    public static CachedDataSet getCacheDataSet(String cacheId) {
        synchronized (CACHE) {
            CachedDataSet cached = CACHE.get(cacheId);
            if (cached == null) {
                throw new IllegalStateException("no cached DataSet with id " + cacheId);
            }
            return cached;
        }
    }

    static void register(CachedDataSet cached) {
        synchronized (CACHE) {
            CACHE.put(cached.getCacheId(), cached);
        }
    }

    @Override
    public String toString() {
        return "Algo(" + key + ")";
    }
}
