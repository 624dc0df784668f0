package kd.fi.gl.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One region of the module's shared cache: text values by key, shared by every thread of the
 * process.
 */
public class DistributeCache {

    private final Map<String, String> values = new ConcurrentHashMap<>();

    DistributeCache() {
    }

    /** The value of the key, or null. */
    public String get(String key) {
        // ConcurrentHashMap rejects null keys, so a null key reads as absent instead of throwing.
        return key == null ? null : values.get(key);
    }

    /** Stores the value; a null value removes the key. */
    public void put(String key, String value) {
        // ConcurrentHashMap cannot hold null values, so null means removal.
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
