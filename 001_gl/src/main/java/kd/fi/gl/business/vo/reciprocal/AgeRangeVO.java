package kd.fi.gl.business.vo.reciprocal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;

/**
 * An age range in days. An overdue (due) range holds ages from start to end, end 0 meaning no upper
 * limit; an undue range holds negative ages from end up to start (e.g. 0 to -30).
 */
public class AgeRangeVO {

    private final String name;
    private final boolean due;
    private final int start;
    private final int end;

    public AgeRangeVO(String name, boolean due, int start, int end) {
        this.name = name;
        this.due = due;
        this.start = start;
        this.end = end;
    }

    /** The overdue ranges, then the undue ones; each map entry is name to (start, end). */
    public static List<AgeRangeVO> convert(Map<String, Tuple<Integer, Integer>> overDue, Map<String, Tuple<Integer, Integer>> unDue) {
        // Overdue ranges come first. Within each kind, the order is the iteration order of the map
        // passed in.
        List<AgeRangeVO> ranges = new ArrayList<>();
        if (overDue != null) {
            // item1 is the start and item2 is the end.
            overDue.forEach((k, v) -> ranges.add(new AgeRangeVO(k, true, v.item1, v.item2)));
        }
        // A null map adds no ranges, so two null maps give an empty list.
        if (unDue != null) {
            unDue.forEach((k, v) -> ranges.add(new AgeRangeVO(k, false, v.item1, v.item2)));
        }
        return ranges;
    }

    public String getName() {
        return name;
    }

    public boolean isDue() {
        return due;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    @Override
    public String toString() {
        return name + (due ? "[" : "(undue)[") + start + "," + end + "]";
    }
}
