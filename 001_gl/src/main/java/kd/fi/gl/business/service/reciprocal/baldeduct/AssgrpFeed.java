package kd.fi.gl.business.service.reciprocal.baldeduct;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Collects, per currency, the assist groups whose stored open items (gl_unacccurrent) cannot be
 * trusted at the booked date: those whose origin point was written off after it, and those fed as
 * changed. Every currency fed keeps a key, even with no group. Past the limit of groups, or when a
 * whole currency or account (group 0) changed, everything is recalculated.
 */
public class AssgrpFeed<T> {

    private final Date bookedDate;
    private final long accountId;
    private final int limit;
    private final Map<T, Set<T>> calculateAssgrp = new LinkedHashMap<>();
    private int count;
    private boolean fullReCalculate;

    public AssgrpFeed(Date bookedDate, long accountId, int limit) {
        this.bookedDate = bookedDate;
        this.accountId = accountId;
        this.limit = limit;
    }

    /** A stored origin-point record of the group with its foreign and local write-off dates. */
    public void feedUnAcccurrentRecord(Date forWriteOffDate, Date localWriteOffDate, T currency, T assgrp) {
        // The currency key is created even when no group is added, so every currency fed appears
        // in the result.
        Set<T> groups = calculateAssgrp.computeIfAbsent(currency, k -> new HashSet<>());
        // A null date never counts. A date equal to the booked date does not count either, since
        // after is strict.
        if (after(forWriteOffDate) || after(localWriteOffDate)) {
            add(groups, assgrp);
        }
    }

    /** The group changed since its open items were stored. */
    public void feedChangeRecord(T currency, T assgrp) {
        // Currency 0 or assist group 0 means a whole account or currency changed, so everything is
        // recalculated.
        if (isZero(currency) || isZero(assgrp)) {
            fullReCalculate = true;
        }
        add(calculateAssgrp.computeIfAbsent(currency, k -> new HashSet<>()), assgrp);
    }

    public boolean isFullReCalculate() {
        return fullReCalculate;
    }

    /** Currency to the assist groups to recalculate. */
    public Map<T, Set<T>> getCalculateAssgrp() {
        return calculateAssgrp;
    }

    private void add(Set<T> groups, T assgrp) {
        // count rises only for a group new to its currency, so one group under two currencies
        // counts twice. With limit 2, the third distinct group turns on full recalculation.
        if (groups.add(assgrp) && ++count > limit) {
            fullReCalculate = true;
        }
    }

    private boolean after(Date date) {
        return date != null && date.after(bookedDate);
    }

    private static boolean isZero(Object v) {
        // Only numeric zero counts. A value that is not a Number is never zero.
        return v instanceof Number && ((Number) v).longValue() == 0L;
    }

    @Override
    public String toString() {
        return "AssgrpFeed{accountId=" + accountId + ", bookedDate=" + bookedDate + ", fullReCalculate=" + fullReCalculate
                + ", calculateAssgrp=" + calculateAssgrp + "}";
    }
}
