package kd.fi.gl.business.service.reciprocal.realtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/**
 * State of one real-time write-off pass of an org and book type: the accounts, currencies and assist
 * groups taken part, the balance-log ids per (account, assist group) and voucher, and the origin
 * points from the balance logs and from the stored open items.
 */
public class RealTimeWriteOffContext {

    private final Long orgId;

    private final Long bookTypeId;

    /**
     * A primitive, so it stays 0 until it is set.
     */
    private long acctTableId;

    /**
     * Linked sets drop duplicates and keep the order of first insertion.
     */
    private final Set<Long> acctMasterIds = new LinkedHashSet<>();

    private final Set<Long> currencyIds = new LinkedHashSet<>();

    private final Set<Long> assgrpIds = new LinkedHashSet<>();

    private final Map<Pair<Long, Long>, Map<Long, List<Long>>> acctToBalLogIds = new LinkedHashMap<>();

    private final Map<BaseKey, Map<GroupKey, OriginPoint>> balLogOriPoint = new LinkedHashMap<>();

    /**
     * Read only by key in split, so its order never matters. The results of split follow the order
     * of balLogOriPoint.
     */
    private final Map<BaseKey, Map<GroupKey, OriginPoint>> unAccOriPoint = new HashMap<>();

    public RealTimeWriteOffContext(Long orgId, Long bookTypeId) {
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public long getAcctTableId() {
        return acctTableId;
    }

    public void setAcctTableId(long acctTableId) {
        this.acctTableId = acctTableId;
    }

    public Set<Long> getAcctMasterIds() {
        return acctMasterIds;
    }

    public Set<Long> getCurrencyIds() {
        return currencyIds;
    }

    public Set<Long> getAssgrpIds() {
        return assgrpIds;
    }

    public void addAcctToBalLogIds(Pair<Long, Long> acctAssgrp, Long voucherId, Long balLogId) {
        acctToBalLogIds.computeIfAbsent(acctAssgrp, k -> new LinkedHashMap<>())
                .computeIfAbsent(voucherId, k -> new ArrayList<>()).add(balLogId);
    }

    /** (account, assist group) to voucher id to the balance-log ids. */
    public Map<Pair<Long, Long>, Map<Long, List<Long>>> getAcctToBalLogIds() {
        return acctToBalLogIds;
    }

    /** The origin points of the balance-log entries: the earliest bizdate and the entries' side. */
    public Map<BaseKey, Map<GroupKey, OriginPoint>> getBalLogOriPoint() {
        return balLogOriPoint;
    }

    /** The origin points of the stored open items: the write-off date and the balance side. */
    public Map<BaseKey, Map<GroupKey, OriginPoint>> getUnAccOriPoint() {
        return unAccOriPoint;
    }

    /** The assist groups of the balance logs whose open items need a FIFO simulation. */
    public Map<BaseKey, Set<Long>> getNeedCalAssgrp() {
        return split(true);
    }

    /** The assist groups of the balance logs whose new entries simply stay fully open. */
    public Map<BaseKey, Set<Long>> getNoNeedCalAssgrp() {
        return split(false);
    }

    /**
     * An assist group counts as needing simulation when its FOR or its LOCAL point needs it. All
     * its keys then go to the same side, so a group never appears in both results. A base key
     * appears only when at least one group lands on the requested side.
     */
    private Map<BaseKey, Set<Long>> split(boolean need) {
        Map<BaseKey, Set<Long>> result = new LinkedHashMap<>();
        balLogOriPoint.forEach((baseKey, points) -> {
            // With no stored open items for the account and currency, every group is compared
            // against null.
            Map<GroupKey, OriginPoint> stored = unAccOriPoint.getOrDefault(baseKey, Collections.emptyMap());
            Set<Long> needAssgrps = new LinkedHashSet<>();
            points.forEach((groupKey, point) -> {
                if (isNeedCal(point, stored.get(groupKey))) {
                    needAssgrps.add(groupKey.getAssgrp());
                }
            });
            // This second pass is needed because the decision for an assist group covers both of
            // its currency types.
            for (GroupKey groupKey : points.keySet()) {
                if (needAssgrps.contains(groupKey.getAssgrp()) == need) {
                    result.computeIfAbsent(baseKey, k -> new LinkedHashSet<>()).add(groupKey.getAssgrp());
                }
            }
        });
        return result;
    }

    /**
     * New entries can simply be added fully open when they all lie on one side and either the group
     * has no open items yet or they lie on its balance side and are not dated before its write-off
     * date. Otherwise the earlier open items change and the group is simulated again.
     */
    private static boolean isNeedCal(OriginPoint balLogPoint, OriginPoint unAccPoint) {
        // Entries on both sides always offset earlier open items.
        if ("0".equals(balLogPoint.getBalDc())) {
            return true;
        }
        // The new entries become the group's first open items.
        if (unAccPoint == null) {
            return false;
        }
        // An opposite side offsets the stored items. An earlier date reorders FIFO: with a
        // write-off date of 10 March, an entry of 5 March is simulated again, while one of 10
        // March is added open.
        return !balLogPoint.getBalDc().equals(unAccPoint.getBalDc())
                || (unAccPoint.getLastWriteOffDate() != null && balLogPoint.getLastWriteOffDate().before(unAccPoint.getLastWriteOffDate()));
    }
}
