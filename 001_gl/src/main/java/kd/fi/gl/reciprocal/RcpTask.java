package kd.fi.gl.reciprocal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.fi.gl.reciprocal.simulate.SimulateRecord;

/**
 * One batch of a write-off run: the ids of the gl_acccurrent records to load, grouped by source
 * type, with the group keys (account-assgrp-currency) they came from. Each task gets a fresh id.
 */
public class RcpTask {

    /** Source type that stands for all source types in getEntryIds. */
    private static final String ALL_SOURCE_TYPES = "-1";

    /**
     * A random UUID per instance, so the id is independent of the task's keys and record ids.
     */
    private final String taskId = UUID.randomUUID().toString();

    private final List<String> keys = new ArrayList<>();

    /**
     * Linked maps and sets keep insertion order, and a set drops an id repeated within one source
     * type.
     */
    private final Map<String, Set<Long>> entryIds = new LinkedHashMap<>();

    private final Set<Long> accounts = new LinkedHashSet<>();

    private final Set<Long> assgrps = new LinkedHashSet<>();

    /**
     * setRecordAndWOAmountMap replaces this map rather than merging into it, which is how the
     * tasks of one run come to share one map.
     */
    private Map<Long, SimulateRecord> recordAndWOAmountMap = new HashMap<>();

    public String getTaskId() {
        return taskId;
    }

    public void addKey(String key) {
        keys.add(key);
    }

    public List<String> getKeys() {
        return keys;
    }

    public void addEntryId(String sourceType, Long id) {
        entryIds.computeIfAbsent(sourceType, k -> new LinkedHashSet<>()).add(id);
    }

    /**
     * The record ids of one source type, or of all types for "-1"; an empty set when there are
     * none.
     */
    public Set<Long> getEntryIds(String sourceType) {
        if (ALL_SOURCE_TYPES.equals(sourceType)) {
            Set<Long> all = new LinkedHashSet<>();
            // A new set is built on each call. An id stored under two source types appears once,
            // and adding to the result doesn't change the task.
            entryIds.values().forEach(all::addAll);
            return all;
        }
        Set<Long> ids = entryIds.get(sourceType);
        // Otherwise the stored set itself is returned, so adding to it changes the task. The empty
        // set can't be added to.
        return ids == null ? Collections.emptySet() : ids;
    }

    public void addAccount(Long account) {
        accounts.add(account);
    }

    public Set<Long> getAccounts() {
        return accounts;
    }

    public void addAssgrp(Long assgrp) {
        assgrps.add(assgrp);
    }

    public Set<Long> getAssgrps() {
        return assgrps;
    }

    /**
     * Amounts already written off in the simulation, by record master id; shared by the tasks of
     * one scheme run.
     */
    public Map<Long, SimulateRecord> getRecordAndWOAmountMap() {
        return recordAndWOAmountMap;
    }

    public void setRecordAndWOAmountMap(Map<Long, SimulateRecord> recordAndWOAmountMap) {
        this.recordAndWOAmountMap = recordAndWOAmountMap;
    }

    @Override
    public String toString() {
        return "RcpTask{taskId=" + taskId + ", keys=" + keys + ", entryIds=" + entryIds + "}";
    }
}
