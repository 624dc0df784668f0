// Stand-in for the base-data module's debug-trace switch: on when system property gl.debugtrace is true.
package kd.fi.bd.util;

public class DebugTrace {

    public static boolean enable() {
        return Boolean.getBoolean("gl.debugtrace");
    }

    /** Runs r only while tracing is on. */
    public static void action(Runnable r) {
        if (enable()) {
            r.run();
        }
    }
}
