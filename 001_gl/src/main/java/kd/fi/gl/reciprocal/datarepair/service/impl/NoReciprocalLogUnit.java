/*
 * Finds reciprocal records whose status says written off ("1" or "2") although no write-off log
 * names them, and rebuilds such records' balances and status from the logs. The check runs raw SQL
 * for the ids and then reloads the full rows through the ORM with FIELDS for the report grid. The
 * condition repair reruns that check and hands its ids to the selected repair. The selected repair
 * sums the logs per record, updates the records in a new transaction and, in a finally block,
 * writes one repair-log row whether it succeeded or failed.
 */
package kd.fi.gl.reciprocal.datarepair.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.reciprocal.datarepair.service.AbstractDataCheckAndRepairService;
import kd.fi.gl.reciprocal.datarepair.util.ReciprocalDataRepairUtil;

/**
 * 往来记录核销状态与核销日志不一致: records marked written off without a write-off log. The repair
 * recomputes any record's balances and status from its logs.
 */
public class NoReciprocalLogUnit extends AbstractDataCheckAndRepairService {

    /**
     * These keys are the same set as the column keys of
     * ReciprocalDataRepairUtil.getAccurrentColums, so each returned field binds to a grid column.
     */
    private static final String FIELDS = "id,org,booktype,period,accounttable,account,assgrp,currency,amountfor,amountbalfor,"
            + "localcurrency,amount,amountbal,bizdate,expiredate,biznum,description,status,voucherentry,sourcetype,voucherid";

    /**
     * Balance = amount less the logs' amounts (a log carries the buyer's sign, so it counts positive on the buyer
     * side and negative on the write-off side); status "0" untouched, "2" nothing left, else "1".
     */
    @Override
    public String repairSelected(String checkType, List<Long> selectedIds) {
        if (CollectionUtils.isEmpty(selectedIds)) {
            return ResManager.loadKDString("请选择需要修复的行", "ReciprocalDataCheckAndRepairPlugin_7", "fi-gl-common");
        }
        // Duplicate selections collapse into one id, so each record is loaded and updated once.
        Set<Long> ids = new HashSet<>(selectedIds);
        Map<Long, BigDecimal[]> writtenOff = new HashMap<>(ids.size());
        // A record can appear on either side of a log, so both the buyer and the write-off
        // references are matched.
        QFilter logFilter = new QFilter("buyerentry", "in", ids).or(new QFilter("writeoffentry", "in", ids));
        try (DataSet logs = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_reciprocal_log",
                "buyerentry,writeoffentry,amount,amountfor", logFilter.toArray(), null)) {
            // Each log is counted twice, once for each side. The other side may lie outside the
            // selection; its map entry is built but never read.
            for (Row row : logs) {
                addLog(writtenOff, row.getLong("buyerentry"), row, BigDecimal.ONE);
                addLog(writtenOff, row.getLong("writeoffentry"), row, BigDecimal.ONE.negate());
            }
        }
        // Taken before the work starts, so the repair log records the start time of this run.
        Date now = new Date();
        String logMessage = "";
        // Defaults describe success. The catch block switches them to the failure values before
        // the finally block writes the log.
        String status = "1";
        // A new transaction, so these updates commit or roll back apart from any transaction the
        // caller holds.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                DynamicObject[] accts = BusinessDataServiceHelper.load(ids.toArray(),
                        EntityMetadataCache.getDataEntityType("gl_acccurrent"));
                for (DynamicObject acct : accts) {
                    // A record named in no log gets zero sums. Its balance then equals its amount
                    // and its status becomes "0".
                    BigDecimal[] sum = writtenOff.getOrDefault(acct.getLong("id"), new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
                    BigDecimal amount = acct.getBigDecimal("amount");
                    BigDecimal amountFor = acct.getBigDecimal("amountfor");
                    BigDecimal bal = amount.subtract(sum[0]);
                    BigDecimal balFor = amountFor.subtract(sum[1]);
                    acct.set("amountbal", bal);
                    acct.set("amountbalfor", balFor);
                    // Example: a record on the write-off side has amount -30 and one log of 30.
                    // Its sum is 30 × -1 = -30, so the balance is -30 - (-30) = 0 and the status
                    // is "2". A buyer-side record of 100 with a log of 30 gets balance 70 and
                    // status "1".
                    acct.set("status", sum[0].signum() == 0 && sum[1].signum() == 0 ? "0"
                            : bal.signum() == 0 && balFor.signum() == 0 ? "2" : "1");
                }
                SaveServiceHelper.update(accts);
            } catch (Exception ex) {
                // The update is rolled back and the exception is rethrown, so the caller sees the
                // failure. The finally block still logs it with status "0".
                txHandle.markRollback();
                logMessage = ex.getMessage();
                status = "0";
                throw ex;
            }
        } finally {
            // The repair-log helper opens its own new transaction, so the log row is kept even
            // when the update above rolled back.
            ReciprocalDataRepairUtil.reciDataRepairLog(checkType, now, "", logMessage, status);
        }
        // An empty string means there is no prompt to show.
        return "";
    }

    /**
     * Index 0 holds the local-currency sum and index 1 the foreign-currency sum. A null log amount
     * leaves its sum unchanged.
     */
    private static void addLog(Map<Long, BigDecimal[]> writtenOff, Long recordId, Row row, BigDecimal sign) {
        BigDecimal[] sum = writtenOff.computeIfAbsent(recordId, k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
        BigDecimal amount = row.getBigDecimal("amount");
        BigDecimal amountFor = row.getBigDecimal("amountfor");
        sum[0] = amount == null ? sum[0] : sum[0].add(amount.multiply(sign));
        sum[1] = amountFor == null ? sum[1] : sum[1].add(amountFor.multiply(sign));
    }

    @Override
    public String repairByCondition(ReportQueryParam param) {
        // With no faulty rows the id list stays empty, and repairSelected returns its "select
        // rows" prompt instead of repairing.
        List<Long> ids = new ArrayList<>(8);
        try (DataSet dataSet = queryCheckDataSet(param)) {
            for (Row row : dataSet) {
                ids.add(row.getLong("id"));
            }
        }
        return repairSelected((String) param.getFilter().getValue("checktype"), ids);
    }

    /** Records (of the org and book type when given) with status written off but in no log. */
    @Override
    public DataSet queryCheckDataSet(ReportQueryParam param) {
        FilterInfo filterInfo = param.getFilter();
        // An org of 0 means no org or book-type condition, so records of every org are checked.
        long orgId = filterInfo.getLong("org");
        SqlBuilder sql = new SqlBuilder();
        sql.append("select acct.fid from t_gl_acccurrent acct where acct.fstatus in ('1','2')"
                + " and not exists (select 1 from t_gl_reciprocal_log l where l.fbuyerentryid = acct.fid or l.fwriteoffentryid = acct.fid)");
        if (orgId != 0) {
            // The book type is only applied together with the org.
            sql.append(" and acct.forgid = ? and acct.fbooktypeid = ?", orgId, filterInfo.getLong("booktype"));
        }
        List<Long> ids = new ArrayList<>(8);
        // The raw query yields only ids. They are reloaded below through the gl_acccurrent entity
        // so the grid gets the named fields.
        try (DataSet ds = DB.queryDataSet(getClass().getName(), DBRoute.of("gl"), sql)) {
            ds.forEach(row -> ids.add(row.getLong("fid")));
        }
        return QueryServiceHelper.queryDataSet(getClass().getName(), "gl_acccurrent", FIELDS,
                new QFilter[]{new QFilter("id", "in", ids)}, null);
    }

    @Override
    public List<AbstractReportColumn> getColums(List<AbstractReportColumn> columns) {
        return ReciprocalDataRepairUtil.getAccurrentColums(columns);
    }
}
