package kd.fi.gl.reciprocal.vo;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.Tuple;

/**
 * One version of a reciprocal account: its id, master id, the date interval it is in force and
 * the ids of its check-item (assist) entries.
 */
public class ReciprocalAccountVo {

    private final long id;
    private final long masterId;
    private final Tuple<Date, Date> dateInterval;
    /**
     * The set keeps insertion order and drops duplicate entry ids.
     */
    private final Set<Long> assists = new LinkedHashSet<>(8);

    public ReciprocalAccountVo(long id, long masterId, Tuple<Date, Date> dateInterval) {
        this.id = id;
        this.masterId = masterId;
        this.dateInterval = dateInterval;
    }

    public void addAssists(Long assistEntryId) {
        // Null and 0 entry ids are not recorded.
        if (assistEntryId != null && assistEntryId != 0L) {
            assists.add(assistEntryId);
        }
    }

    public long getId() {
        return id;
    }

    public long getMasterId() {
        return masterId;
    }
}
