/*
 * Maps each prefix to a fixed key, e.g. GL_ACCOUNT_REPLACE to fi.gl.gl_account_replace.
 */
package kd.fi.gl.cache;

/**
 * Builds local cache keys.
 */
public class CacheKey {

    private CacheKey() {
    }

    public static String getCacheKey(CacheKeyPrefix prefix) {
        return "fi.gl." + prefix.name().toLowerCase();
    }
}
