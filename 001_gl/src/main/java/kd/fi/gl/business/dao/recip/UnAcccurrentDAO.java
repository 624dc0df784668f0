/*
 * Builds gl_unacccurrent open-item objects from reciprocal records and marks at most one origin
 * point per group of org, book type, account, currency and assist group. createUnAcccurrent picks
 * each group's oldest record and drops the groups that storedOriginGroups finds already holding a
 * stored origin point. It then copies every record into a new object and flags the survivors. The
 * objects are returned unsaved.
 */
package kd.fi.gl.business.dao.recip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.constant.reciprocal.UnAcccurrent;
import kd.fi.gl.reciprocal.ReciprocalRecord;

/**
 * Access to the open items kept for real-time write-off (gl_unacccurrent).
 */
public class UnAcccurrentDAO {

    /**
     * New open items from the records: the record's id, its gl_acccurrent id as recordid, and its
     * leaving amounts as balances. Where an org, book type, account, currency and assist group of the records has no
     * origin point stored yet, its oldest record (bizdate, then id) becomes the origin point.
     */
    public static List<DynamicObject> createUnAcccurrent(List<ReciprocalRecord> records) {
        // Keyed by a five-id List; List equality is element-wise, so records with equal ids share
        // one entry.
        Map<List<Long>, ReciprocalRecord> oldest = new LinkedHashMap<>();
        // Null biz dates sort first, so an undated record counts as the oldest; equal dates fall
        // back to the smaller id. Example: two records on the same day with ids 7 and 5 give 5.
        Comparator<ReciprocalRecord> order = Comparator.comparing(ReciprocalRecord::getBizDate, Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparing(ReciprocalRecord::getId);
        for (ReciprocalRecord r : records) {
            // When compare returns 0 or less, the record already held is kept.
            oldest.merge(Arrays.asList(r.getOrg(), r.getBookType(), r.getAccount(), r.getCurrency(), r.getAssgrp()), r, (a, b) -> order.compare(a, b) <= 0 ? a : b);
        }
        // This removal matches only because storedOriginGroups builds lists of the same five ids
        // in the same order.
        oldest.keySet().removeAll(storedOriginGroups(records));
        Set<ReciprocalRecord> origins = new HashSet<>(oldest.values());
        List<DynamicObject> objects = new ArrayList<>(records.size());
        for (ReciprocalRecord r : records) {
            DynamicObject o = BusinessDataServiceHelper.newDynamicObject(UnAcccurrent.ENTITY);
            o.set("id", r.getId());
            o.set("recordid", r.getRecordId());
            o.set("masterid", r.getMasterId());
            o.set("org", r.getOrg());
            o.set("booktype", r.getBookType());
            o.set("accounttable", r.getAccountTable());
            o.set("period", r.getPeriod());
            o.set("account", r.getAccount());
            o.set("assgrp", r.getAssgrp());
            o.set("currency", r.getCurrency());
            o.set("localcurrency", r.getLocalCurrency());
            o.set("amountfor", r.getAmountFor());
            o.set("amount", r.getAmount());
            // Balances are taken from the leaving amounts, not from the record's amountbalfor and
            // amountbal.
            o.set("amountbalfor", r.getLeavingAmountFor());
            o.set("amountbal", r.getLeavingAmount());
            o.set("biznum", r.getBizNum());
            o.set("voucherid", r.getVoucherId());
            o.set("voucherentry", r.getVchEntryId());
            o.set("sourcetype", r.getSourceType());
            o.set("status", r.getStatus());
            o.set("entrydc", r.getEntryDc());
            o.set("bizdate", r.getBizDate());
            o.set("expiredate", r.getExpireDate());
            o.set("bookeddate", r.getBookeddate());
            o.set("description", r.getDescription());
            o.set("forwriteoffdate", r.getForWriteOffDate());
            o.set("localwriteoffdate", r.getLocalWriteOffDate());
            // The flag is stored as the strings "1" and "0"; storedOriginGroups queries for "1".
            o.set(UnAcccurrent.ISORIGINPOINT, origins.contains(r) ? "1" : "0");
            objects.add(o);
        }
        return objects;
    }

    /** The (org, book type, account, currency, assist group) keys of the records' accounts with an origin point stored. */
    private static Set<List<Long>> storedOriginGroups(List<ReciprocalRecord> records) {
        Set<List<Long>> groups = new HashSet<>();
        // Narrows by account only; the full five-id key is compared in memory, so stored rows of
        // other orgs or book types for the same accounts are read but match no record's key.
        QFilter filter = new QFilter("account", "in", records.stream().map(ReciprocalRecord::getAccount).collect(Collectors.toSet()));
        filter.and(new QFilter(UnAcccurrent.ISORIGINPOINT, "=", "1"));
        try (DataSet ds = QueryServiceHelper.queryDataSet(UnAcccurrentDAO.class.getName(), UnAcccurrent.ENTITY, "org, booktype, account, currency, assgrp",
                filter.toArray(), null)) {
            for (Row row : ds) {
                // Key order must stay the same as the one built in createUnAcccurrent.
                groups.add(Arrays.asList(row.getLong("org"), row.getLong("booktype"), row.getLong("account"), row.getLong("currency"), row.getLong("assgrp")));
            }
        }
        return groups;
    }
}
