// Stand-in for the platform's Distinctable that asks for distinct rows.
package kd.bos.orm.query;

public final class WithDistinctable implements Distinctable {
    private static final WithDistinctable INSTANCE = new WithDistinctable();

    public static WithDistinctable get() {
        return INSTANCE;
    }

    @Override
    public boolean distinct() {
        return true;
    }
}
