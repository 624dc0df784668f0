package kd.fi.gl.business.service.reciprocal;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.business.vo.reciprocal.AccountGroup;
import kd.fi.gl.constant.EntityName;
import kd.fi.gl.interfaces.service.reciprocal.IFifoRealTimeWriteOffService;

/**
 * Keeps track, in gl_unacccurrent_status, of the account groups whose real-time open items
 * (gl_unacccurrent) are out of date: one row per org, book type, account table, account master,
 * currency and assist group (0 = the whole account or currency). While a group has rows, readers
 * recompute its open items from the records instead of trusting the stored ones.
 *
 * <p>With real-time write-off on, the flagged groups are handed on to the real-time write-off service,
 * which rebuilds their open items, and the flags are then cleared; with it off there are no stored
 * open items and the flags are dropped at once.
 */
public class UnAcccurrentUpdateUtil {

    private static final String STATUS_ENTITY = EntityName.GL_UNACCCURRENT_STATUS;

    /**
     * Flags the groups as being recalculated: for each group every assist group of the pair's left
     * (changed) and right (added) sets, or the whole group when both are empty.
     */
    public static void ongoingCalculateAccount(Map<AccountGroup, Pair<Set<Long>, Set<Long>>> acctGroupMap) {
        // Null or empty input does nothing.
        if (acctGroupMap == null || acctGroupMap.isEmpty()) {
            return;
        }
        Date now = TimeServiceHelper.now();
        List<DynamicObject> rows = new ArrayList<>();
        for (Map.Entry<AccountGroup, Pair<Set<Long>, Set<Long>>> e : acctGroupMap.entrySet()) {
            AccountGroup g = e.getKey();
            Set<Long> assgrps = assgrpsOf(e.getValue());
            // The flags already stored are read first, so each assist group is saved once. With
            // {7} flagged and {7, 9} given, only 9 is saved. add also drops repeats within the
            // call.
            Set<Long> flagged = flaggedAssgrps(g);
            for (Long assgrp : assgrps) {
                if (flagged.add(assgrp)) {
                    rows.add(newStatus(g.getOrgId(), g.getBookTypeId(), g.getAccountTableId(), g.getAccountMasterId(),
                            g.getCurrencyId(), assgrp, now));
                }
            }
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    /**
     * After the records of the groups changed: with real-time write-off on the real-time write-off
     * service recalculates the groups' open items (a group with no assist groups as a whole); then the
     * flags are dropped.
     */
    public static void asyncCalAndDeleteStatus(Map<AccountGroup, Pair<Set<Long>, Set<Long>>> acctGroupMap) {
        if (acctGroupMap == null || acctGroupMap.isEmpty()) {
            return;
        }
        // The parameter is read once per call and used for every group.
        boolean realTime = BillParamService.isEnableRealTimeWriteOff();
        for (Map.Entry<AccountGroup, Pair<Set<Long>, Set<Long>>> e : acctGroupMap.entrySet()) {
            AccountGroup g = e.getKey();
            if (realTime) {
                Set<Long> assgrps = assgrpsOf(e.getValue());
                GLServiceFactory.getService(IFifoRealTimeWriteOffService.class).calculateUnAcccurrentStatus(g.getOrgId(),
                        g.getBookTypeId(), g.getAccountTableId(), g.getAccountMasterId(), g.getCurrencyId(), assgrps.contains(0L) ? null : assgrps);
            }
            // Flags are dropped in both modes. In real-time mode that happens only after the
            // recalculation, so readers keep recomputing until the stored items are rebuilt.
            List<QFilter> filters = groupFilters(g.getOrgId(), g.getBookTypeId(), g.getAccountTableId(),
                    g.getAccountMasterId(), g.getCurrencyId());
            // Deletes only the assist groups of this call, including 0 for a whole group. Other
            // flags of the same group stay.
            filters.add(new QFilter("assgrp", "in", assgrpsOf(e.getValue())));
            DeleteServiceHelper.delete(STATUS_ENTITY, filters.toArray(new QFilter[0]));
        }
    }

    /** Whether some group of the account is flagged as being recalculated. */
    public static boolean isRuningRealTimeWriteOff(long orgId, long bookTypeId, long acctMasterId) {
        // Any account table, currency or assist group of the account counts.
        return QueryServiceHelper.exists(STATUS_ENTITY, new QFilter[] {new QFilter("org", "=", orgId),
                new QFilter("booktype", "=", bookTypeId), new QFilter("account", "=", acctMasterId)});
    }

    /**
     * Flags the whole account (all currencies and assist groups; the master of the account version acctId)
     * of the account table for recalculation; with real-time write-off on, the real-time write-off service
     * recalculates it and the flag is dropped.
     */
    public static void asyncReCalUnAcccurrent(Long orgId, Long bookTypeId, Long acctTableId, Long acctId) {
        // Flags are keyed by the account master, not by the version id passed in.
        Long acctMasterId = QueryServiceHelper.queryOne(EntityName.BD_ACCOUNT_VIEW, "masterid",
                new QFilter[] {new QFilter("id", "=", acctId)}).getLong("masterid");
        // Any flag with currency 0 counts as present, whatever its assist group.
        if (!QueryServiceHelper.exists(STATUS_ENTITY, groupFilters(orgId, bookTypeId, acctTableId, acctMasterId, 0L)
                .toArray(new QFilter[0]))) {
            SaveServiceHelper.save(new DynamicObject[] {
                newStatus(orgId, bookTypeId, acctTableId, acctMasterId, 0L, 0L, TimeServiceHelper.now())});
        }
        // With real-time write-off off, the flag written above is left in place.
        if (BillParamService.isEnableRealTimeWriteOff()) {
            // Null currency and assist group ask for the whole account.
            GLServiceFactory.getService(IFifoRealTimeWriteOffService.class).calculateUnAcccurrentStatus(orgId, bookTypeId,
                    acctTableId, acctMasterId, null, null);
            // Only flags with currency 0 are removed. Flags of single currencies stay.
            DeleteServiceHelper.delete(STATUS_ENTITY, groupFilters(orgId, bookTypeId, acctTableId, acctMasterId, 0L).toArray(new QFilter[0]));
        }
    }

    private static Set<Long> assgrpsOf(Pair<Set<Long>, Set<Long>> pair) {
        Set<Long> assgrps = new HashSet<>();
        if (pair != null) {
            if (pair.getLeft() != null) {
                assgrps.addAll(pair.getLeft());
            }
            if (pair.getRight() != null) {
                assgrps.addAll(pair.getRight());
            }
        }
        // A null pair or two empty sets gives {0}, the whole account or currency.
        if (assgrps.isEmpty()) {
            assgrps.add(0L);
        }
        return assgrps;
    }

    private static Set<Long> flaggedAssgrps(AccountGroup g) {
        Set<Long> assgrps = new HashSet<>();
        QueryServiceHelper.query(STATUS_ENTITY, "assgrp", groupFilters(g.getOrgId(), g.getBookTypeId(),
                g.getAccountTableId(), g.getAccountMasterId(), g.getCurrencyId()).toArray(new QFilter[0]))
                .forEach(row -> assgrps.add(row.getLong("assgrp")));
        return assgrps;
    }

    private static List<QFilter> groupFilters(Long orgId, Long bookTypeId, Long acctTableId, Long acctMasterId,
            Long currencyId) {
        List<QFilter> filters = new ArrayList<>(6);
        // Null ids are stored and searched as 0, so null and 0 name the same group.
        filters.add(new QFilter("org", "=", nz(orgId)));
        filters.add(new QFilter("booktype", "=", nz(bookTypeId)));
        filters.add(new QFilter("accounttable", "=", nz(acctTableId)));
        filters.add(new QFilter("account", "=", nz(acctMasterId)));
        filters.add(new QFilter("currency", "=", nz(currencyId)));
        return filters;
    }

    private static DynamicObject newStatus(Long orgId, Long bookTypeId, Long acctTableId, Long acctMasterId,
            Long currencyId, Long assgrp, Date now) {
        DynamicObject row = (DynamicObject) EntityMetadataCache.getDataEntityType(STATUS_ENTITY).createInstance();
        row.set("org", nz(orgId));
        row.set("booktype", nz(bookTypeId));
        row.set("accounttable", nz(acctTableId));
        row.set("account", nz(acctMasterId));
        row.set("currency", nz(currencyId));
        row.set("assgrp", nz(assgrp));
        // Every row saved in one call carries the same creation time.
        row.set("createtime", now);
        return row;
    }

    private static long nz(Long v) {
        return v == null ? 0L : v;
    }
}
