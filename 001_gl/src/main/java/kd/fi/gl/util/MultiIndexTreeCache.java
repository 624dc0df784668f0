package kd.fi.gl.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Values by a key of several parts (e.g. account, assgrp, currency), held in memory up to a
 * maximum number of keys.
 */
public class MultiIndexTreeCache<V> {

    private final String name;
    private final int maxSize;
    private final Map<List<Object>, V> data = new HashMap<>();

    public MultiIndexTreeCache(String name, int maxSize) {
        this.name = name;
        this.maxSize = maxSize;
    }

    public void addData(V value, Object... keys) {
        // The key parts are copied, so a later change to the caller's array does not move the
        // entry.
        List<Object> key = Arrays.asList(keys.clone());
        // A full cache still lets an existing key be replaced; only a new key beyond maxSize
        // throws.
        if (!data.containsKey(key) && data.size() >= maxSize) {
            throw new IllegalStateException("cache " + name + " is full (" + maxSize + " keys)");
        }
        data.put(key, value);
    }

    /** The value stored under the key parts, or null. */
    public V retrieval(Object[] keys) {
        // Parts must match in number, order and equals: a Long 1 and an Integer 1 are different
        // parts.
        return data.get(Arrays.asList(keys));
    }
}
