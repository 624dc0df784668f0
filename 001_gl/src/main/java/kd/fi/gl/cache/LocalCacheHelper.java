package kd.fi.gl.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The in-process (local) cache of the ledger.
 */
public class LocalCacheHelper {

    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    private LocalCacheHelper() {
    }

    /** The value under the key, or null. */
    public static <T> T get(String key, Class<T> type) {
        // A missing key gives null; a value of another type throws ClassCastException.
        return type.cast(CACHE.get(key));
    }
}
