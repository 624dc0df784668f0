package kd.fi.gl.business.service.reciprocal.realtime;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.business.dao.balance.BalanceLogDAO;
import kd.fi.gl.business.dao.recip.AcccurrentDAO;
import kd.fi.gl.business.dao.recip.UnAcccurrentDAO;
import kd.fi.gl.constant.AccCurrent;
import kd.fi.gl.constant.reciprocal.UnAcccurrent;
import kd.fi.gl.reciprocal.ReciprocalRecord;

/**
 * Brings the stored open items (gl_unacccurrent) in line with the newly simulated ones: a simulated
 * item whose record has a stored item updates it, one without is inserted, and stored items no longer
 * open are deleted. The oldest open item (bizdate, then record id) of each account, currency and
 * assist group becomes its origin point. The balance-log rows are then marked calculated, all in one
 * transaction.
 */
public class UnAcccurrentHandle {

    private static final String ACCCUR_FIELDS = "id, org, booktype, account,assgrp.id assgrpid,assgrp.value assval, sourcetype, currency, localcurrency, amountfor, amount , amountbalfor, amountbal, voucherid, voucherentry, description, biznum, entrydc,bizdate,expiredate, bookeddate, status,accounttable,masterid,period";

    private static final String UPDATE_SQL = "update t_gl_unacccurrent set famountbalfor = ?, famountbal = ?, fforwriteoffdate = ?, flocalwriteoffdate = ?, fisoriginpoint = ? where fid = ?";

    /**
     * @param newUnAccDs the simulated open items (detail result layout: id is the gl_acccurrent id)
     * @param oldUnAccDs the stored open items (id, recordid, ...)
     * @param balLogIds  the balance-log rows taken into account
     */
    public void handle(DataSet newUnAccDs, DataSet oldUnAccDs, List<Long> balLogIds) {
        // The first stored row of each record is kept; every further row for the same record is
        // deleted.
        Map<Long, Long> oldIds = new LinkedHashMap<>();
        List<Long> deleteIds = new ArrayList<>();
        for (Row row : oldUnAccDs) {
            if (oldIds.putIfAbsent(row.getLong("recordid"), row.getLong("id")) != null) {
                deleteIds.add(row.getLong("id"));
            }
        }
        List<Object[]> items = new ArrayList<>();
        // Arrays.asList compares by content, so equal (account, currencyfor, assgrp) triples share
        // one entry.
        Map<List<Long>, Object[]> origins = new LinkedHashMap<>();
        // Orders by bizdate with null first, then by lower id. For example, items of 1 March with
        // ids 5 and 7 make 5 the origin.
        Comparator<Object[]> order = Comparator.comparing((Object[] x) -> (Date) x[3], Comparator.nullsFirst(Comparator.naturalOrder())).thenComparing(x -> (Long) x[0]);
        for (Row row : newUnAccDs) {
            // id, amountbalfor, amountbal, bizdate, forwriteoffdate, localwriteoffdate
            Object[] item = {row.getLong("id"), row.getBigDecimal("amountbalfor"), row.getBigDecimal("amountbal"), row.getDate("bizdate"),
                row.getDate("forwriteoffdate"), row.getDate("localwriteoffdate")};
            items.add(item);
            // On a tie the item already held stays.
            origins.merge(Arrays.asList(row.getLong("account"), row.getLong("currencyfor"), row.getLong("assgrp")), item,
                    (a, b) -> order.compare(a, b) <= 0 ? a : b);
        }
        // Arrays compare by identity, so lookups must use the same array instances that went into
        // origins.
        Set<Object[]> originItems = new HashSet<>(origins.values());
        List<Object[]> updates = new ArrayList<>();
        Map<Long, Object[]> inserts = new LinkedHashMap<>();
        for (Object[] item : items) {
            // Removing as we go leaves in oldIds only the stored items that are no longer open.
            Long oldId = oldIds.remove((Long) item[0]);
            if (oldId == null) {
                inserts.put((Long) item[0], item);
            } else {
                // The order follows the placeholders of UPDATE_SQL: balfor, bal, forwriteoffdate,
                // localwriteoffdate, origin flag, id.
                updates.add(new Object[] {item[1], item[2], item[4], item[5], originItems.contains(item) ? "1" : "0", oldId});
            }
        }
        deleteIds.addAll(oldIds.values());
        // Delete, update, insert and balance-log marking commit together. Any exception marks a
        // rollback and is rethrown, so the logs stay uncalculated.
        try (TXHandle tx = TX.required()) {
            try {
                if (!deleteIds.isEmpty()) {
                    DeleteServiceHelper.delete(UnAcccurrent.ENTITY, new QFilter[] {new QFilter("id", "in", deleteIds)});
                }
                DB.executeBatch(DBRoute.of("fi"), UPDATE_SQL, updates);
                insert(inserts, originItems);
                BalanceLogDAO.updateAcccalculated(balLogIds.toArray(new Long[0]));
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
        }
    }

    /** New open items from their gl_acccurrent records with the simulated balances and write-off dates. */
    private void insert(Map<Long, Object[]> inserts, Set<Object[]> originItems) {
        if (inserts.isEmpty()) {
            return;
        }
        List<ReciprocalRecord> records = new ArrayList<>(inserts.size());
        List<String> originFlags = new ArrayList<>(inserts.size());
        // One id per insert, generated up front and handed out in row order.
        long[] ids = DB.genLongIds(UnAcccurrent.Table, inserts.size());
        // The new item copies its gl_acccurrent record; only the balances, write-off dates and
        // origin flag come from the simulation.
        try (DataSet ds = QueryServiceHelper.queryDataSet(UnAcccurrentHandle.class.getName(), AccCurrent.ENTITY, ACCCUR_FIELDS,
                new QFilter[] {new QFilter("id", "in", inserts.keySet())}, null)) {
            for (Row row : ds) {
                Object[] item = inserts.get(row.getLong("id"));
                ReciprocalRecord record = AcccurrentDAO.createAcccurrent(row);
                // records.size() is the index of the next unused id.
                record.setId(ids[records.size()]);
                record.setLeavingAmountFor((BigDecimal) item[1]);
                record.setLeavingAmount((BigDecimal) item[2]);
                record.setForWriteOffDate((Date) item[4]);
                record.setLocalWriteOffDate((Date) item[5]);
                records.add(record);
                // The flags follow record order and are matched to the created objects by index.
                originFlags.add(originItems.contains(item) ? "1" : "0");
            }
        }
        List<DynamicObject> objects = UnAcccurrentDAO.createUnAcccurrent(records);
        for (int i = 0; i < objects.size(); i++) {
            objects.get(i).set(UnAcccurrent.ISORIGINPOINT, originFlags.get(i));
        }
        SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
    }
}
