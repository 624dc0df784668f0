package kd.fi.gl.comassist.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The common assist dimensions of the ledger: balance and carry-over rows hold one value per key
 * in the columns comassist1..N (fcomassist1id..).
 */
public class ComAssistTable {

    /**
     * Unmodifiable: callers cannot change the slots, which stay in slot order.
     */
    private static final List<String> MAX_KEYS = Collections.unmodifiableList(Arrays.asList("comassist1", "comassist2"));

    /** The keys of all common assist slots, in slot order. */
    public static List<String> getMaxCommonAssistKeys() {
        return MAX_KEYS;
    }
}
