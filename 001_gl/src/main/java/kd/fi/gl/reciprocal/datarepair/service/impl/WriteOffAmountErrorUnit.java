/*
 * Finds current-account records in t_gl_acccurrent whose amounts disagree with the totals recorded
 * for them in the reciprocal write-off log, and repairs selected records by handing them to
 * NoReciprocalLogUnit. queryCheckDataSet checks the filter, then gathers suspect ids for one org
 * and book type, or for every enabled business-unit account book. For each pair,
 * getErrorAcccurrentIds reads the log twice, keyed by buyer entry and by write-off entry, and sums
 * amounts per record in ReciprocalLogRepairUnit objects. Groups of units go to
 * ReciprocalLogRepairTask jobs on the thread service, which compare the sums with the stored
 * record and return the ids that differ. The ids are then loaded as full record rows for the
 * report.
 */
package kd.fi.gl.reciprocal.datarepair.service.impl;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.gl.reciprocal.datarepair.service.AbstractDataCheckAndRepairService;
import kd.fi.gl.reciprocal.datarepair.util.ReciprocalDataRepairUtil;

/**
 * 往来核销日志与核算段冲销金额不一致
 */
public class WriteOffAmountErrorUnit extends AbstractDataCheckAndRepairService {
    /**
     * Columns read from the log when grouping by buyer entry; the first column is the grouping id
     * passed as idField.
     */
    public static final String BUYERENTRYFIELD = " fbuyerentryid,famount,famountfor ";
    /**
     * Same shape as the buyer-entry list, grouped by write-off entry instead, so
     * calculateErrorAcccuIds can read both with the same column names.
     */
    public static final String WRITEOFFENTRYFIELD = " fwriteoffentryid,famount,famountfor ";
    /**
     * Record columns that ReciprocalLogRepairTask needs to compare posted amounts and balances in
     * local and foreign currency.
     */
    public static final String ACCCURRENTFIELD = " fid,famountfor,famountbalfor,famount,famountbal ";

    @Override
    public String repairSelected(String checkType, List<Long> selectedIds) {
        // The repair step is the same as for records with no log, so it is delegated with the same
        // check type and ids.
        return new NoReciprocalLogUnit().repairSelected(checkType, selectedIds);
    }

    @Override
    public String repairByCondition(ReportQueryParam param) {
        // Runs the full check again with the same filter, so only records that still fail are
        // repaired.
        DataSet dataSet = queryCheckDataSet(param);
        List<Long> recordIds = new ArrayList<>(8);
        for (Row row : dataSet) {
            recordIds.add(row.getLong("id"));
        }
        dataSet.close();
        // The check type comes from the report filter rather than from the rows, and is passed
        // through unchanged.
        String checkType = (String)param.getFilter().getValue("checktype");
        return repairSelected(checkType, recordIds);
    }

    /**
     * 检查往来核销数据与往来核算段记录金额是否不一致
     */
    @Override
    public DataSet queryCheckDataSet(ReportQueryParam param) {
        FilterInfo filterInfo = param.getFilter();
        Long orgId = filterInfo.getLong("org");
        Long bookTypeId = filterInfo.getLong("booktype");
        Long accountTableId = filterInfo.getLong("accounttable");
        // Book type and account table are required only when a single org is chosen; with no org,
        // each account book supplies its own book type.
        if (orgId != null && orgId != 0) {
            if (bookTypeId == null || bookTypeId == 0) {
                throw new KDBizException(ResManager.loadKDString("请选择账簿类型。",
                    "ReciprocalDataCheckAndRepairPlugin_4", "fi-gl-common"));
            }
            if (accountTableId == null || accountTableId == 0) {
                throw new KDBizException(ResManager.loadKDString("请选择科目表",
                    "ReciprocalDataCheckAndRepairPlugin_8", "fi-gl-common"));
            }
        }
        List<Long> errorAcccurrentIds = new ArrayList<>(8);
        // An org of null or 0 means all orgs: each enabled account book of a business unit is
        // checked with its own org and book type.
        if (orgId == null || orgId == 0) {
            QFilter[] filters = {new QFilter("enable", "=", "1"), new QFilter("isbizunit", "=", true)};
            try (DataSet accountbookDt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_accountbook",
                "org.id orgid, bookstype.id booktype", filters, null)) {
                for (Row row : accountbookDt) {
                    errorAcccurrentIds.addAll(getErrorAcccurrentIds(row.getLong("orgid"), row.getLong("booktype")));
                }
            }
        } else {
            errorAcccurrentIds.addAll(getErrorAcccurrentIds(orgId, bookTypeId));
        }
        DataSet resultDt = null;
        // With no suspect ids, a query whose condition is never true still returns a DataSet with
        // the report's columns but no rows.
        if (errorAcccurrentIds.isEmpty()) {
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select ", new Object[0])
                .append(
                    " acct.fid id, acct.forgid org, acct.fbooktypeid booktype, acct.fperiodid period, acct.facctableid accounttable,"
                        + " acct.faccountid account, acct.fassgrpid assgrp, acct.fcurrencyid currency,"
                        + "acct.famountfor amountfor, acct.famountbalfor amountbalfor, acct.flocalcurrencyid localcurrency,"
                        + " acct.famount amount, acct.famountbal amountbal, acct.fbizdate bizdate, acct.fexpiredate expiredate, acct.fbiznum biznum,"
                        + " acct.fdescription description, acct.fstatus status, acct.fvchentryid voucherentry, acct.fsourcetype sourcetype, acct.fvoucherid voucherid",
                    new Object[0])
                .append(" from t_gl_acccurrent acct where 1 != 1", new Object[0]);
            resultDt = DB.queryDataSet("WriteOffAmountErrorUnit_queryAcccurrent_norecord", DBRoute.of("gl"), sqlBuilder);
        } else {
            // The lambda gets one batch of ids, with batch size 2000, and builds an IN query for
            // that batch, which keeps each IN list bounded.
            resultDt = BatchProcessUtil.batchQueryDataSet(2000, errorAcccurrentIds, batchIds -> {
                SqlBuilder sqlBuilder = new SqlBuilder();
                sqlBuilder.append("select ", new Object[0])
                    .append(
                        " acct.fid id, acct.forgid org, acct.fbooktypeid booktype, acct.fperiodid period, acct.facctableid accounttable,"
                            + " acct.faccountid account, acct.fassgrpid assgrp, acct.fcurrencyid currency,"
                            + "acct.famountfor amountfor, acct.famountbalfor amountbalfor, acct.flocalcurrencyid localcurrency,"
                            + " acct.famount amount, acct.famountbal amountbal, acct.fbizdate bizdate, acct.fexpiredate expiredate, acct.fbiznum biznum,"
                            + " acct.fdescription description, acct.fstatus status, acct.fvchentryid voucherentry, acct.fsourcetype sourcetype, acct.fvoucherid voucherid",
                        new Object[0])
                    .append(" from t_gl_acccurrent acct where 1 = 1", new Object[0]);
                sqlBuilder.appendIn(" and fid", batchIds.toArray());
                return DB.queryDataSet("WriteOffAmountErrorUnit_writeoffentry_queryCheckDataSet", DBRoute.of("gl"),
                    sqlBuilder);
            });
        }
        return resultDt;
    }

    /**
     * A record may be referenced as a buyer entry, as a write-off entry, or both, so both log
     * views are checked and the results are concatenated without removing duplicates.
     */
    private List<Long> getErrorAcccurrentIds(Long orgId, Long bookTypeId) {
        // 查询买方核销的log,计算核销金额的核算项
        DataSet buyerEntrySet = queryReciprocalLogs(orgId, bookTypeId, BUYERENTRYFIELD, "fbuyerentryid");
        List<Long> errorBuyerEntryIds = calculateErrorAcccuIds(buyerEntrySet, "fbuyerentryid");
        DataSet writeoffEntrySet = queryReciprocalLogs(orgId, bookTypeId, WRITEOFFENTRYFIELD, "fwriteoffentryid");
        List<Long> errorWriteoffEntryIds = calculateErrorAcccuIds(writeoffEntrySet, "fwriteoffentryid");
        // The buyer-entry list is reused as the result list, so an id that fails both checks
        // appears twice.
        errorBuyerEntryIds.addAll(errorWriteoffEntryIds);
        return errorBuyerEntryIds;
    }

    /**
     * Streams the ordered log rows, sums amount and foreign amount per entry id, and hands the
     * sums to background tasks in chunks; it returns only after every task has finished.
     */
    private List<Long> calculateErrorAcccuIds(DataSet reciprocalLogDt, String idField) {
        List<Future<List<Long>>> resultFutures = new ArrayList<>(8);
        List<Long> errorAcccurrentIds = new ArrayList<>(8);
        // Keyed by entry id, which is also the t_gl_acccurrent fid that the task looks up.
        Map<Long, ReciprocalLogRepairUnit> repairUnitMap = new HashMap<>(32);
        // Starts at 0 so that the first row always counts as a new entry.
        Long currentId = 0L;
        for (Row row : reciprocalLogDt) {
            Long entryId = row.getLong(idField);
            if (!currentId.equals(entryId)) {
                // A chunk is cut only when a new entry begins, so all rows of one entry stay in
                // the same map and its sum is complete. With rows ordered by id, the map can grow
                // to 10001 entries before the chunk is sent.
                if (repairUnitMap.size() > 10000) {
                    // The task gets a copy because the shared map is cleared straight after and
                    // filled again while the task runs.
                    resultFutures.add(ThreadService.submit(new ReciprocalLogRepairTask(new HashMap<>(repairUnitMap),
                        idField.equals("fbuyerentryid")), TaskType.GL_ACCCURRENT_SIMULATE_WRITEOFF));
                    repairUnitMap.clear();
                }
                currentId = entryId;
            }

            BigDecimal amount = row.getBigDecimal("famount");
            BigDecimal amountFor = row.getBigDecimal("famountfor");
            // First row of an entry seeds the unit with its amounts; later rows of the same entry
            // are added to it.
            ReciprocalLogRepairUnit repairUnit = repairUnitMap.get(entryId);
            if (repairUnit == null) {
                ReciprocalLogRepairUnit initRepairUnit = new ReciprocalLogRepairUnit(entryId, amount, amountFor);
                repairUnitMap.put(entryId, initRepairUnit);
            } else {
                repairUnit.add(amount, amountFor);
            }
        }
        reciprocalLogDt.close();
        if (!repairUnitMap.isEmpty()) {
            // The last chunk is passed without copying because the map is no longer changed after
            // this point.
            resultFutures.add(ThreadService.submit(
                new ReciprocalLogRepairTask(repairUnitMap, idField.equals("fbuyerentryid")),
                TaskType.GL_ACCCURRENT_SIMULATE_WRITEOFF));
        }
        // Futures are awaited in submit order; the first task that fails stops the check with a
        // RuntimeException that wraps the cause.
        for (Future<List<Long>> resultFuture : resultFutures) {
            try {
                List<Long> resultIds = resultFuture.get();
                errorAcccurrentIds.addAll(resultIds);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return errorAcccurrentIds;
    }

    private static DataSet queryReciprocalLogs(Long orgId, Long bookTypeId, String fields, String orderByField) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select ", new Object[0]).append(fields, new Object[0])
            .append(" from t_gl_reciprocal_log where 1 = 1 ", new Object[0]);
        // Org and book type are bound as parameters, not concatenated into the SQL.
        sqlBuilder.append(" and forgid = ?", new Object[] {orgId});
        sqlBuilder.append(" and fbooktypeid = ?", new Object[] {bookTypeId});
        // The ordering by the grouping id is required by calculateErrorAcccuIds, which relies on
        // rows of the same entry arriving together.
        sqlBuilder.append(" order by ", new Object[0]).append(orderByField, new Object[0]);
        return DB.queryDataSet("WriteOffAmountErrorUnit_queryReciprocalLogs", DBRoute.of("gl"), sqlBuilder);
    }

    @Override
    public List<AbstractReportColumn> getColums(List<AbstractReportColumn> columns) {
        return ReciprocalDataRepairUtil.getAccurrentColums(columns);
    }

    /**
     * Running totals of log amount and foreign amount for one record id; add skips a null addend
     * rather than treating it as zero.
     */
    static class ReciprocalLogRepairUnit {
        private Long id;
        private BigDecimal amount;
        private BigDecimal amountFor;

        public ReciprocalLogRepairUnit(Long id, BigDecimal amount, BigDecimal amountFor) {
            this.id = id;
            this.amount = amount;
            this.amountFor = amountFor;
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public void setAmount(BigDecimal amount) {
            this.amount = amount;
        }

        public BigDecimal getAmountFor() {
            return amountFor;
        }

        public void setAmountFor(BigDecimal amountFor) {
            this.amountFor = amountFor;
        }

        public void add(BigDecimal amount, BigDecimal amountFor) {
            if (amount != null) {
                this.amount = this.amount.add(amount);
            }
            if (amountFor != null) {
                this.amountFor = this.amountFor.add(amountFor);
            }
        }
    }

    /**
     * Checks one chunk of summed log entries against the stored records and returns the fids whose
     * amounts do not match.
     */
    static class ReciprocalLogRepairTask implements Callable<List<Long>> {
        private Map<Long, ReciprocalLogRepairUnit> repairUnitMap;
        private boolean isBuyerEntry;

        public ReciprocalLogRepairTask(Map<Long, ReciprocalLogRepairUnit> repairUnits, boolean isBuyerEntry) {
            this.repairUnitMap = repairUnits;
            this.isBuyerEntry = isBuyerEntry;
        }

        @Override
        public List<Long> call() throws Exception {
            // The map keys are record fids, split into IN lists of 2000 per query.
            List<Long> acccurrentIds = new ArrayList<>(repairUnitMap.keySet());
            List<List<Long>> partition = Lists.partition(acccurrentIds, 2000);
            List<Long> errorAcccuIds = new ArrayList<>(8);
            for (List<Long> acccuIds : partition) {
                SqlBuilder sb = new SqlBuilder();
                sb.append("select ", new Object[0]).append(ACCCURRENTFIELD, new Object[0])
                    .append(" from t_gl_acccurrent acct where 1=1", new Object[0]);
                sb.appendIn(" and fid", acccuIds.toArray());
                try (DataSet acccurrentDt = DB.queryDataSet("WriteOffAmountErrorUnit_queryCheckDataSet",
                    DBRoute.of("gl"), sb)) {
                    for (Row row : acccurrentDt) {
                        // Rows whose fid has no unit in this chunk are ignored.
                        ReciprocalLogRepairUnit repairUnit = repairUnitMap.get(row.getLong("fid"));
                        if (repairUnit != null) {
                            // Buyer-entry records are compared as stored, and write-off-entry
                            // records with their sign flipped. Example for a write-off entry:
                            // famount -100 and famountbal -30 become 100 and 30; a log sum of 70
                            // gives 70 + 30 = 100, so the record matches.
                            BigDecimal tag = isBuyerEntry ? new BigDecimal(1) : new BigDecimal(-1);
                            BigDecimal amount = row.getBigDecimal("famount").multiply(tag);
                            BigDecimal amountbal = row.getBigDecimal("famountbal").multiply(tag);
                            BigDecimal amountfor = row.getBigDecimal("famountfor").multiply(tag);
                            BigDecimal amountbalfor = row.getBigDecimal("famountbalfor").multiply(tag);

                            // 核算段金额应等于核销日志累计金额加余额
                            if (amount.compareTo(repairUnit.getAmount().add(amountbal)) != 0
                                || amountfor.compareTo(repairUnit.getAmountFor().add(amountbalfor)) != 0) {
                                errorAcccuIds.add(row.getLong("fid"));
                            }
                        }
                    }
                }

            }
            // Holds each failing fid once per row returned by the queries for this chunk.
            return errorAcccuIds;
        }
    }
}
