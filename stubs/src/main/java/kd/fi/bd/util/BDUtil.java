// Stand-in for the base-data module's small collection helpers.
package kd.fi.bd.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class BDUtil {

    /** Removes the entries matching p from m and returns them. */
    public static <K, V> Map<K, V> popFromMap(Map<K, V> m, Predicate<Map.Entry<K, V>> p) {
        Map<K, V> popped = new LinkedHashMap<>();
        for (Iterator<Map.Entry<K, V>> it = m.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<K, V> e = it.next();
            if (p.test(e)) {
                popped.put(e.getKey(), e.getValue());
                it.remove();
            }
        }
        return popped;
    }

    public static <T, R> Set<R> extractToSet(Collection<T> c, Function<? super T, ? extends R> f) {
        return c.stream().map(f).collect(Collectors.toSet());
    }
}
