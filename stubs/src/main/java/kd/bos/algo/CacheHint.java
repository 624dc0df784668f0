// Stand-in for the platform's algo cache hint (how a DataSet is kept by DataSet.cache).
package kd.bos.algo;

public class CacheHint {
    private static final CacheHint DEFAULT = new CacheHint();

    public static CacheHint getDefault() {
        return DEFAULT;
    }
}
