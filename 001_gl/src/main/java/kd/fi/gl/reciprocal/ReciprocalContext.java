package kd.fi.gl.reciprocal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Working memory of one write-off task: the scheme and task, the writer, the records loaded for
 * the task (indexed by id, by voucher and by source type), and what the write-off produced: the
 * logs still to save, the records whose balances changed, the records whose balances reached
 * zero and the number of successful matches since the last removeRecords. A context made with the
 * no-argument constructor has empty collections and no scheme or task.
 */
public class ReciprocalContext {

    /**
     * Write-off progress goes to this log through logInfo.
     */
    private static final Log logger = LogFactory.getLog(ReciprocalContext.class);

    /** Source type that stands for all records in getRecords. */
    private static final String ALL_SOURCE_TYPES = "-1";

    private ReciprocalScheme scheme;

    private RcpTask curTask;

    private Long writer;

    private boolean simulate;

    /**
     * Logs made by the write-off and not yet saved. Callers add to this list directly through the
     * getter.
     */
    private final List<ReciprocalLog> reciprocalLogs = new ArrayList<>();

    private final List<ReciprocalRecord> successRecords = new ArrayList<>();

    private final List<ReciprocalRecord> balZeroRecords = new ArrayList<>();

    /**
     * Successful matches since the last removeRecords, which sets it back to zero. Callers
     * increment it in place through the getter.
     */
    private final AtomicInteger successWriteOffSize = new AtomicInteger();

    /**
     * Linked, so iteration follows the order the records were added in. SingleReciprocalEngine
     * adds them in the scheme's order.
     */
    private final Map<Long, ReciprocalRecord> entryAndRecordMap = new LinkedHashMap<>();

    private final Map<Long, Set<Long>> voucherAndEntryMap = new HashMap<>();

    private final List<ReciprocalRecord> allRecords = new ArrayList<>();

    private final Map<String, List<ReciprocalRecord>> sourceTypeRecords = new HashMap<>();

    public ReciprocalContext() {
    }

    public ReciprocalContext(ReciprocalScheme scheme, RcpTask curTask, Long writer, boolean simulate) {
        this.scheme = scheme;
        this.curTask = curTask;
        this.writer = writer;
        this.simulate = simulate;
    }

    public ReciprocalScheme getScheme() {
        return scheme;
    }

    public RcpTask getCurTask() {
        return curTask;
    }

    /** The user stored as write-off person on the records. */
    public Long getWriter() {
        return writer;
    }

    /** True in a trial run: nothing is saved. */
    public boolean isSimulate() {
        return simulate;
    }

    public List<ReciprocalLog> getReciprocalLogs() {
        return reciprocalLogs;
    }

    public List<ReciprocalRecord> getSuccessRecords() {
        return successRecords;
    }

    public List<ReciprocalRecord> getBalZeroRecords() {
        return balZeroRecords;
    }

    public AtomicInteger getSuccessWriteOffSize() {
        return successWriteOffSize;
    }

    /** Loaded records by record id. */
    public Map<Long, ReciprocalRecord> getEntryAndRecordMap() {
        return entryAndRecordMap;
    }

    /** Record ids by voucher id. */
    public Map<Long, Set<Long>> getVoucherAndEntryMap() {
        return voucherAndEntryMap;
    }

    /**
     * Adds loaded records to the indexes. A record with the id of one already held replaces it.
     */
    public void addRecords(Collection<ReciprocalRecord> records) {
        for (ReciprocalRecord record : records) {
            // The replaced record must leave the lists before the new one is appended, or
            // getRecords would return both.
            ReciprocalRecord old = entryAndRecordMap.put(record.getId(), record);
            if (old != null) {
                removeFromLists(Collections.singleton(old));
            }
            allRecords.add(record);
            sourceTypeRecords.computeIfAbsent(record.getSourceType(), k -> new ArrayList<>()).add(record);
            voucherAndEntryMap.computeIfAbsent(record.getVoucherId(), k -> new LinkedHashSet<>()).add(record.getId());
        }
    }

    /**
     * The records of one source type, or all records for "-1", in the order they were added. The
     * list is live: removeRecords takes records out of it.
     */
    public List<ReciprocalRecord> getRecords(String sourceType) {
        if (ALL_SOURCE_TYPES.equals(sourceType)) {
            return allRecords;
        }
        // computeIfAbsent keeps the empty list in the index. Records of that type added later then
        // land in the list the caller already holds.
        return sourceTypeRecords.computeIfAbsent(sourceType, k -> new ArrayList<>());
    }

    /**
     * Takes the given records out of every index, except those whose id is in excludeIds (null
     * excludes none), and starts the count of successful matches anew.
     */
    public void removeRecords(List<ReciprocalRecord> records, Set<Long> excludeIds) {
        // By identity, because the held record and the one passed in may be different objects with
        // the same id, and both must leave the lists.
        Set<ReciprocalRecord> removed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (ReciprocalRecord record : records) {
            if (excludeIds != null && excludeIds.contains(record.getId())) {
                continue;
            }
            ReciprocalRecord held = entryAndRecordMap.get(record.getId());
            if (held != null) {
                entryAndRecordMap.remove(record.getId());
                removed.add(held);
            }
            // The passed object is taken out too, in case the lists hold it while the map holds
            // another record or none.
            removed.add(record);
            Set<Long> ids = voucherAndEntryMap.get(record.getVoucherId());
            if (ids != null) {
                ids.remove(record.getId());
                if (ids.isEmpty()) {
                    voucherAndEntryMap.remove(record.getVoucherId());
                }
            }
        }
        removeFromLists(removed);
        successWriteOffSize.set(0);
    }

    private void removeFromLists(Set<ReciprocalRecord> records) {
        if (records.isEmpty()) {
            return;
        }
        // An identity lookup never calls equals or hashCode. A record whose id was set after it
        // went into a hash set is still found, and id-less records match only themselves.
        Set<ReciprocalRecord> identity = Collections.newSetFromMap(new IdentityHashMap<>());
        identity.addAll(records);
        allRecords.removeIf(identity::contains);
        sourceTypeRecords.values().forEach(list -> list.removeIf(identity::contains));
    }

    /**
     * Logs a progress message of the task.
     */
    public void logInfo(String msg) {
        // Without a task (no-argument constructor), "-" stands in the message for the task id.
        logger.info("reciprocal write-off task {}: {}", curTask == null ? "-" : curTask.getTaskId(), msg);
    }
}
