package kd.fi.gl.cache;

/**
 * Prefixes of the ledger's local cache keys.
 */
public enum CacheKeyPrefix {
    /** account version in force per (org, master, period) */
    GL_ACCOUNT_REPLACE
}
