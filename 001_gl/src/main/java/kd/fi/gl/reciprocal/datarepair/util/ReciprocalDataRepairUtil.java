/*
 * Static helpers shared by the reciprocal check-and-repair units. They cancel the write-offs that
 * given records take part in, keep a log row per repair run, pick the earliest ended init state
 * per org, book type and account master, and build the record grid's columns. The helpers share no
 * state beyond constant tables.
 */
package kd.fi.gl.reciprocal.datarepair.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.reciprocal.constant.ReciInitState;

/**
 * Helpers of the reciprocal data check-and-repair units.
 */
public class ReciprocalDataRepairUtil {

    /**
     * The entity that holds one row per repair run, written by reciDataRepairLog.
     */
    private static final String REPAIR_LOG = "gl_reci_datarepair_log";

    /** key, caption, type, base-data entity of the record columns; the caller's columns go after the third. */
    private static final String[][] ACCURRENT_COLS = {{"org", "组织", "basedata", "bos_org"},
            {"booktype", "账簿类型", "basedata", "bd_accountbookstype"}, {"period", "期间", "basedata", "bd_period"},
            {"accounttable", "科目表", "basedata", "bd_accounttable"}, {"account", "科目", "basedata", "bd_accountview"},
            {"assgrp", "核算维度", "text", null}, {"currency", "币别", "basedata", "bd_currency"},
            {"amountfor", "原币金额", "amount", null}, {"amountbalfor", "原币余额", "amount", null},
            {"localcurrency", "本位币", "basedata", "bd_currency"}, {"amount", "本位币金额", "amount", null},
            {"amountbal", "本位币余额", "amount", null}, {"bizdate", "业务日期", "date", null},
            {"expiredate", "到期日", "date", null}, {"biznum", "业务编号", "text", null},
            {"description", "摘要", "text", null}, {"status", "核销状态", "text", null},
            {"voucherentry", "凭证分录id", "text", null}, {"sourcetype", "来源类型", "text", null},
            {"voucherid", "凭证id", "text", null}, {"id", "往来记录id", "text", null}};

    /** Cancels every write-off (log) in which one of the records takes part, restoring both sides' balances. */
    public static void doUnWriteOffByAcctIds(List<Long> acccurrentIds) {
        // A null or empty list returns before any query runs.
        if (CollectionUtils.isEmpty(acccurrentIds)) {
            return;
        }
        // The records are matched as either the buyer or the write-off side of a log.
        QFilter filter = new QFilter("buyerentry", "in", acccurrentIds).or(new QFilter("writeoffentry", "in", acccurrentIds));
        List<Long> logIds = new ArrayList<>();
        for (DynamicObject log : QueryServiceHelper.query("gl_reciprocal_log", "id", filter.toArray())) {
            logIds.add(log.getLong("id"));
        }
        // ReciprocalUtils.doUnWriteOff is only called when at least one log was found.
        if (!logIds.isEmpty()) {
            ReciprocalUtils.doUnWriteOff(logIds);
        }
    }

    /** Keeps one repair run (status "1" done, "0" failed) in its own transaction. */
    public static void reciDataRepairLog(String checkType, Date time, String tableName, String message, String status) {
        // The new transaction commits the log row on its own, so the row survives a rollback of
        // the caller's repair transaction.
        try (TXHandle tx = TX.requiresNew()) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(REPAIR_LOG);
            log.set("checktype", checkType);
            log.set("repairtime", time);
            log.set("tablename", tableName);
            log.set("message", message);
            log.set("status", status);
            SaveServiceHelper.save(new DynamicObject[]{log});
        }
    }

    /**
     * Ended reciprocal init states, one per org, book type and account master ("org-booktype-master"): the one
     * with the earliest end-init period; props accmasterid, accid, accnumber, endinitperiod.
     */
    public static Map<String, DynamicObject> getMinInitStatusMap(List<QFilter> filters) {
        // Copies the list so the caller's filters are not changed by the added condition.
        List<QFilter> all = new ArrayList<>(filters);
        all.add(new QFilter(ReciInitState.ISENDINIT, "=", true));
        Map<String, DynamicObject> map = new HashMap<>(16);
        for (DynamicObject state : QueryServiceHelper.query("gl_reci_init_state",
                "org,booktype,account.masterid accmasterid,account accid,account.number accnumber,endinitperiod",
                all.toArray(new QFilter[0]))) {
            // Example key: org 100, book type 200 and account master 300 give "100-200-300".
            String key = state.getLong("org") + "-" + state.getLong("booktype") + "-" + state.getLong("accmasterid");
            // When two states share a key, the one with the smaller end-init period id is kept. On
            // equal ids the state already in the map stays.
            map.merge(key, state, (a, b) -> b.getLong(ReciInitState.ENDINITPERIOD) < a.getLong(ReciInitState.ENDINITPERIOD) ? b : a);
        }
        return map;
    }

    /** The grid columns of the record checks: org, book type, period, the caller's columns, then the record's fields. */
    public static List<AbstractReportColumn> getAccurrentColums(List<AbstractReportColumn> columns) {
        // The capacity covers the fixed columns plus the caller's columns, which are inserted in
        // the middle.
        List<AbstractReportColumn> result = new ArrayList<>(ACCURRENT_COLS.length + columns.size());
        for (int i = 0; i < ACCURRENT_COLS.length; i++) {
            String[] c = ACCURRENT_COLS[i];
            // Each caption's resource key is "ReciprocalDataRepairUtil_" plus its array index, so
            // reordering ACCURRENT_COLS changes which key each caption loads.
            ReportColumn column = createColumn(new LocaleString(ResManager.loadKDString(c[1],
                    "ReciprocalDataRepairUtil_" + i, "fi-gl-common")), c[0], c[2], false);
            // Columns that are not base data carry a null entity id.
            column.setEntityId(c[3]);
            result.add(column);
            // Inserted right after the period column at index 2, which gives the order org, book
            // type, period, then the caller's columns.
            if (i == 2) {
                result.addAll(columns);
            }
        }
        return result;
    }

    public static ReportColumn createColumn(LocaleString caption, String fieldKey, String fieldType, boolean hide) {
        ReportColumn column = new ReportColumn();
        column.setCaption(caption);
        column.setFieldKey(fieldKey);
        column.setFieldType(fieldType);
        column.setHide(hide);
        return column;
    }
}
