// Stand-in for the base-data module's step timer: measures named steps and reports their durations.
package kd.fi.bd.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class PerformanceWatch {
    private final String name;
    private final Map<String, Long> elapsed = new LinkedHashMap<>();
    private String step;
    private long stepStart;
    private long created = System.currentTimeMillis();

    public PerformanceWatch(Class<?> owner, String name, boolean flag) {
        this.name = owner.getSimpleName() + "." + name;
    }

    /** Forgets every measured step. */
    public void reset() {
        elapsed.clear();
        step = null;
        created = System.currentTimeMillis();
    }

    /** Starts timing a step (ending a running one). */
    public void start(String step) {
        stop();
        this.step = step;
        this.stepStart = System.currentTimeMillis();
    }

    /** Ends the running step, adding its time to the step's total. */
    public void stop() {
        if (step != null) {
            elapsed.merge(step, System.currentTimeMillis() - stepStart, Long::sum);
            step = null;
        }
    }

    /** "name: step=ms, ..., total=ms". */
    public String show() {
        return show(false);
    }

    /** As show(); with stop true the running step is ended first. */
    public String show(boolean stop) {
        if (stop) {
            stop();
        }
        StringBuilder sb = new StringBuilder(name).append(":");
        elapsed.forEach((k, v) -> sb.append(' ').append(k).append('=').append(v).append("ms,"));
        return sb.append(" total=").append(System.currentTimeMillis() - created).append("ms").toString();
    }
}
