// Stand-in for the base-data module's extra stream collectors.
package kd.fi.bd.util.collector;

import java.util.function.Function;
import java.util.stream.Collector;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

public class ExtCollectors {

    /** Collects into a HashMultimap of key -&gt; values. */
    public static <T, K, V> Collector<T, ?, Multimap<K, V>> toMultiap(Function<? super T, ? extends K> keyMapper,
                                                                       Function<? super T, ? extends V> valueMapper) {
        return Collector.of(HashMultimap::create, (m, t) -> m.put(keyMapper.apply(t), valueMapper.apply(t)), (a, b) -> {
            a.putAll(b);
            return a;
        });
    }
}
