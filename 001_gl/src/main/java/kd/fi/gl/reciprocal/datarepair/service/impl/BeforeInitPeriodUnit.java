/*
 * Finds current-account records that lie in periods before the end-init period of their account's
 * finished initialization state, and deletes them. queryCheckDataSet reads finished init states,
 * optionally limited to one organization, book type and account table. It groups account master
 * ids by organization, book type, account table and end-init period, then uses the reciprocal
 * service to collect the ids of records dated earlier than that period. It reloads those records
 * with full columns for the report. repairByCondition passes the same ids to repairSelected, which
 * in a new transaction undoes write-offs, deletes the records and then logs the outcome.
 */
package kd.fi.gl.reciprocal.datarepair.service.impl;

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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IAccountReciVersionService;
import kd.fi.bd.vo.AccCheckAccountInfo;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.reciprocal.constant.ReciInitState;
import kd.fi.gl.reciprocal.datarepair.service.AbstractDataCheckAndRepairService;
import kd.fi.gl.reciprocal.datarepair.util.ReciprocalDataRepairUtil;
import kd.fi.gl.reciprocal.vo.AcccuSegParam;

/**
 * 结束启用期间之前的往来记录检查与修复
 */
public class BeforeInitPeriodUnit extends AbstractDataCheckAndRepairService {

    /**
     * 取消勾兑并删除选中的往来记录
     */
    @Override
    public String repairSelected(String checkType, List<Long> selectedIds) {
        // A null or empty selection returns a localized prompt and deletes nothing; a finished
        // repair returns an empty string.
        if (CollectionUtils.isEmpty(selectedIds)) {
            return ResManager.loadKDString("请选择需要修复的行", "ReciprocalDataCheckAndRepairPlugin_7", "fi-gl-common");
        }
        // 删除往来记录
        Date now = new Date();
        // Stays empty and is passed to the log as is.
        String tableName = "";
        String logMessage = "";
        String status = "1";
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // Write-offs are undone for every selected id before deletion, in the same new
                // transaction, so a failure in either step rolls both back.
                ReciprocalDataRepairUtil.doUnWriteOffByAcctIds(selectedIds);
                QFilter delFilter = new QFilter("id", "in", selectedIds);
                DeleteServiceHelper.delete("gl_acccurrent", new QFilter[]{delFilter});
            } catch (Exception ex) {
                // The transaction is rolled back and the exception is rethrown. The finally block
                // still logs the message with status "0".
                txHandle.markRollback();
                logMessage = ex.getMessage();
                status = "0";
                throw ex;
            }
        } finally {
            // 记录日志
            ReciprocalDataRepairUtil.reciDataRepairLog(checkType, now, tableName, logMessage, status);
        }
        return "";
    }

    /**
     * 按查询条件修复
     */
    @Override
    public String repairByCondition(ReportQueryParam param) {
        // Deletes exactly the records the check query lists.
        DataSet dataSet = queryCheckDataSet(param);
        List<Long> acctIds = new ArrayList<>(8);
        for (Row row : dataSet) {
            acctIds.add(row.getLong("id"));
        }
        dataSet.close();
        FilterInfo filterInfo = param.getFilter();
        String checkType = (String) filterInfo.getValue("checktype");
        return repairSelected(checkType, acctIds);
    }

    /**
     * 构建检查的dataset
     */
    @Override
    public DataSet queryCheckDataSet(ReportQueryParam param) {
        FilterInfo filterInfo = param.getFilter();
        List<QFilter> initFilters = new ArrayList<>(8);
        // Only initialization states already marked as finished are considered.
        initFilters.add(new QFilter(ReciInitState.ISENDINIT, "=", true));
        Long orgId = filterInfo.getLong(ReciInitState.ORG);
        Long bookTypeId = filterInfo.getLong(ReciInitState.BOOKTYPE);
        Long accountTableId = filterInfo.getLong(ReciInitState.ACCOUNTTABLE);
        // With an organization, both book type and account table are required. Without one, no
        // scope filter is added and finished states of every organization are checked.
        if (orgId != null && orgId != 0) {
            if (bookTypeId == null || bookTypeId == 0) {
                throw new KDBizException(
                        ResManager.loadKDString("请选择账簿类型。", "ReciprocalDataCheckAndRepairPlugin_4",
                                "fi-gl-common"));
            }
            if (accountTableId == null || accountTableId == 0) {
                throw new KDBizException(
                        ResManager.loadKDString("请选择科目表", "ReciprocalDataCheckAndRepairPlugin_8",
                                "fi-gl-common"));
            }
            initFilters.add(new QFilter(ReciInitState.ORG, "=", orgId));
            initFilters.add(new QFilter(ReciInitState.BOOKTYPE, "=", bookTypeId));
            initFilters.add(new QFilter(ReciInitState.ACCOUNTTABLE, "=", accountTableId));
        }

        //核算科目，key是核算组织、账簿、科目表、结束启用期间
        IAccountReciVersionService accountReciService = BDGLServiceFactory.getService(IAccountReciVersionService.class);
        // The account service resolves checkable accounts, and the reciprocal service builds and
        // runs the current-account query.
        IReciprocalService reciprocalService = GLServiceFactory.getService(IReciprocalService.class);
        DynamicObjectCollection endInitDyns = QueryServiceHelper.query("gl_reci_init_state",
                "org,booktype,accounttable,account.masterid,endinitperiod",
                initFilters.toArray(new QFilter[0]));

        // Master ids that share the same organization, book type, account table and end-init
        // period are queried together.
        Map<String, Set<Long>> endInitMap = new HashMap<>(8);
        for (DynamicObject endInitDyn : endInitDyns) {
            Long initOrgId = endInitDyn.getLong("org");
            Long initBookTypeId = endInitDyn.getLong("booktype");
            Long initAccountTableId = endInitDyn.getLong("accounttable");
            Long accountMId = endInitDyn.getLong("account.masterid");
            Long endInitPeriodId = endInitDyn.getLong("endinitperiod");
            // Org 10, book type 20, table 30 and period 40 give "10-20-30-40". The split below
            // reads the four ids back in that order.
            String groupKey = initOrgId + "-" + initBookTypeId + "-" + initAccountTableId + "-" + endInitPeriodId;
            endInitMap.computeIfAbsent(groupKey, k -> new HashSet<>()).add(accountMId);
        }
        List<Object> acccurrentIds = new ArrayList<>(8);
        for (Map.Entry<String, Set<Long>> entry : endInitMap.entrySet()) {
            String groupKey = entry.getKey();
            Set<Long> masterIds = entry.getValue();
            String[] groupKeyArr = groupKey.split("-");
            Long initOrgId = Long.valueOf(groupKeyArr[0]);
            Long initBookTypeId = Long.valueOf(groupKeyArr[1]);
            Long initAccountTableId = Long.valueOf(groupKeyArr[2]);
            Long endInitPeriodId = Long.valueOf(groupKeyArr[3]);
            // Turns the grouped master ids into the checkable-account details the reciprocal query
            // parameters are built from.
            Set<AccCheckAccountInfo> accCheckAccountInfos = accountReciService.queryAccheckAccounts(initOrgId,
                    initAccountTableId, 0, masterIds);

            // 往来查询参数
            List<AcccuSegParam> acccuQueryParams = reciprocalService.getAcccuQueryParams(endInitPeriodId,
                    accCheckAccountInfos);
            List<QFilter> acccFilters = new ArrayList<>(8);
            // Keeps only records whose period id is strictly less than the end-init period id,
            // within the same organization, book type, account table and master accounts.
            acccFilters.add(new QFilter("period", "<", endInitPeriodId));
            acccFilters.add(new QFilter("org", "=", initOrgId));
            acccFilters.add(new QFilter("booktype", "=", initBookTypeId));
            acccFilters.add(new QFilter("accounttable", "=", initAccountTableId));
            acccFilters.add(new QFilter("account", "in", masterIds));
            // The data set is closed when the block ends, after its ids have been copied into the
            // list.
            try (DataSet acccuDataSet = reciprocalService.queryAcccuDataSet(this.getClass().getName(), acccuQueryParams,
                    acccFilters, "id", null)) {
                acccuDataSet.forEach(x -> acccurrentIds.add(x.getLong("id")));
            }
        }

        // The -1 sentinel keeps the IN list non-empty; no record is expected to have that id, so
        // the query returns no rows.
        if (acccurrentIds.isEmpty()) {
            acccurrentIds.add(-1L);
        }
        // Reloads the found records with the same report columns as the amount check. Unlike that
        // check, no row cap is applied here.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select ", new Object[0])
                .append(" acct.fid id, acct.forgid org, acct.fbooktypeid booktype, acct.fperiodid period, acct.facctableid accounttable, acct.faccountid account, acct.fassgrpid assgrp, acct.fcurrencyid currency,"
                        + "acct.famountfor amountfor, acct.famountbalfor amountbalfor, acct.flocalcurrencyid localcurrency, acct.famount amount, acct.famountbal amountbal, acct.fbizdate bizdate, acct.fexpiredate expiredate, acct.fbiznum biznum,"
                        + " acct.fdescription description, acct.fstatus status, acct.fvchentryid voucherentry, acct.fsourcetype sourcetype, acct.fvoucherid voucherid", new Object[0])
                .append(" from t_gl_acccurrent acct where ", new Object[0])
                .appendIn("acct.fid", acccurrentIds);
        return DB.queryDataSet("BeforeInitPeriodUnit_queryCheckDataSet", DBRoute.of("gl"), sqlBuilder);
    }

    /**
     * 获取列字段
     */
    @Override
    public List<AbstractReportColumn> getColums(List<AbstractReportColumn> columns) {
        // Uses the same report columns as the other current-account checks.
        return ReciprocalDataRepairUtil.getAccurrentColums(columns);
    }
}
