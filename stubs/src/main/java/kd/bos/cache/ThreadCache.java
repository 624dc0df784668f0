// Stand-in for the platform's request-scoped thread cache: a map per thread, renewed when the bound RequestContext changes.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;

public class ThreadCache {

    private static final ThreadLocal<Object[]> HOLDER = new ThreadLocal<>();

    private static Map<Object, Object> map() {
        RequestContext ctx = RequestContext.get();
        Object[] h = HOLDER.get();
        if (h == null || h[0] != ctx) {
            h = new Object[] {ctx, new HashMap<Object, Object>()};
            HOLDER.set(h);
        }
        @SuppressWarnings("unchecked")
        Map<Object, Object> m = (Map<Object, Object>) h[1];
        return m;
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object key) {
        return (T) map().get(key);
    }

    /** The cached value, or the supplier's value (cached when not null). */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object key, Supplier<T> supplier) {
        Map<Object, Object> m = map();
        Object v = m.get(key);
        if (v == null) {
            v = supplier.get();
            if (v != null) {
                m.put(key, v);
            }
        }
        return (T) v;
    }

    public static void put(Object key, Object value) {
        map().put(key, value);
    }
}
