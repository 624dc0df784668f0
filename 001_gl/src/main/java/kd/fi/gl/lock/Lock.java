package kd.fi.gl.lock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Book-level locks of this process: one per org, book type and key. A lock is not re-entrant, so
 * a second tryLock on a held lock fails even in the same thread.
 */
public class Lock {

    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    /**
     * Runs body while holding the lock of org, book type and key, and returns true; returns false
     * without running it when the lock is held.
     */
    public static boolean tryLock(Long org, Long bookType, LockKey key, Runnable body) {
        String name = org + "-" + bookType + "-" + key;
        // add is atomic, so when two threads race for one name only one gets true.
        if (!HELD.add(name)) {
            return false;
        }
        try {
            body.run();
            return true;
        } finally {
            // The lock is released even when body throws, so a failed run doesn't leave the book
            // locked.
            HELD.remove(name);
        }
    }
}
