package kd.fi.gl.cache;

import java.util.EnumMap;
import java.util.Map;

/**
 * Access to the module's cache regions: one {@link DistributeCache} per {@link CacheModule}.
 */
public class CacheHelper {

    private static final Map<CacheModule, DistributeCache> CACHES = new EnumMap<>(CacheModule.class);

    public static DistributeCache getDistributeCache(CacheModule module) {
        // EnumMap is not thread-safe; the lock ensures each module gets exactly one cache per
        // process.
        synchronized (CACHES) {
            return CACHES.computeIfAbsent(module, m -> new DistributeCache());
        }
    }
}
