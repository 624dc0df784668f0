/*
 * Finds current-account records (gl_acccurrent) whose foreign or local amount does not match, in
 * absolute value, the debit plus credit of their linked voucher entry, and rewrites them from that
 * entry. queryCheckDataSet builds the list of such records under a row cap. With an organization
 * it runs one query per checkable account and per period; without one it runs a single query over
 * everything. repairByCondition reruns that query and hands the ids to repairSelected.
 * repairSelected works in a new transaction: it undoes write-offs of records whose status is not
 * "0", then overwrites amounts and balances from the voucher entry, resets the status to "0" and
 * saves. Once the transaction block is entered, a repair log entry is written whether the repair
 * succeeds or fails.
 */
package kd.fi.gl.reciprocal.datarepair.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.DataSetHelper;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.reciprocal.constant.ReciInitState;
import kd.fi.gl.reciprocal.datarepair.service.AbstractDataCheckAndRepairService;
import kd.fi.gl.reciprocal.datarepair.util.ReciprocalDataRepairUtil;

/**
 * 往来记录金额与凭证分录金额不一致的检查与修复
 */
public class AmountErrorUnit extends AbstractDataCheckAndRepairService {

    /**
     * Used only to trace the row cap, per-account progress and the final result size of the check
     * query.
     */
    private static final Log logger = LogFactory.getLog(AmountErrorUnit.class);

    /**
     * 按凭证分录金额修复选中的往来记录
     */
    @Override
    public String repairSelected(String checkType, List<Long> recordIds) {
        // A null or empty selection returns a localized prompt and does no work; a finished repair
        // returns an empty string.
        if (CollectionUtils.isEmpty(recordIds)) {
            return ResManager.loadKDString("请选择需要修复的行", "ReciprocalDataCheckAndRepairPlugin_7", "fi-gl-common");
        }
        List<QFilter> lstFilters = new ArrayList<>(16);
        lstFilters.add(new QFilter("id", "in", recordIds));
        // Reads only the links the repair needs: each selected record's voucher entry, its voucher
        // and its write-off status.
        DataSet reciprocalDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "gl_acccurrent", "id as acctid,voucherentry,voucherid,status",
                lstFilters.toArray(new QFilter[0]), null);
        List<Long> vchEntryIds = new ArrayList<>(16);
        List<Long> voucherIds = new ArrayList<>(16);
        List<Long> writeOffedIds = new ArrayList<>(16);
        for (Row row : reciprocalDataSet.copy()) {
            Long voucherentry = row.getLong("voucherentry");
            // A record with no voucher entry contributes no entry id, so no amount is found for it
            // later and its values are left unchanged.
            if (voucherentry != null) {
                vchEntryIds.add(voucherentry);
            }
            Long voucherid = row.getLong("voucherid");
            if (voucherid != null) {
                voucherIds.add(voucherid);
            }
            // Any status other than "0" counts as written off. Those record ids are un-written-off
            // before any amount changes.
            if (!"0".equals(row.getString("status"))) {
                writeOffedIds.add(row.getLong("acctid"));
            }
        }
        reciprocalDataSet.close();
        // 查询凭证分录的金额
        QFilter vchfilters = new QFilter("entries.id", "in", vchEntryIds);
        // Both filters must hold, so only entries that belong to the selected vouchers are read.
        QFilter voucherIdfilters = new QFilter("id", "in", voucherIds);
        DataSet vchEntryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "gl_voucher",
                "entries.id entryid,entries.account.dc accountdc,entries.entrydc entrydc,entries.debitori debitori,entries.creditori creditori,entries.debitlocal debitlocal,entries.creditlocal creditlocal",
                new QFilter[]{vchfilters, voucherIdfilters}, null);
        Map<Long, Tuple<BigDecimal, BigDecimal>> entryAndAmountMap = new HashMap<>(8);
        for (Row row : vchEntryDataSet) {
            Long entryid = row.getLong("entryid");
            int accountDC = Integer.parseInt(row.getString("accountdc"));
            BigDecimal debit = row.getBigDecimal("debitori");
            BigDecimal credit = row.getBigDecimal("creditori");
            BigDecimal debitlocal = row.getBigDecimal("debitlocal");
            BigDecimal creditlocal = row.getBigDecimal("creditlocal");
            int entryDC = Integer.parseInt(row.getString("entrydc"));
            // An entry direction of 1 takes the debit side. Any other value takes the credit side.
            BigDecimal amount = entryDC == 1 ? debit : credit;
            BigDecimal amountlocal = entryDC == 1 ? debitlocal : creditlocal;
            // Signed amount = side amount × account direction × entry direction. With accountdc 1
            // and entrydc 1, a debit of 200 stays 200. With accountdc 1 and entrydc -1, a credit
            // of 200 gives 200 × 1 × -1 = -200.
            amount = amount.multiply(BigDecimal.valueOf(accountDC)).multiply(BigDecimal.valueOf(entryDC));
            amountlocal = amountlocal.multiply(BigDecimal.valueOf(accountDC)).multiply(BigDecimal.valueOf(entryDC));
            // Keyed by voucher entry id; a repeated entry id keeps the amounts from the last row
            // read.
            entryAndAmountMap.put(entryid, new Tuple<>(amount, amountlocal));
        }
        vchEntryDataSet.close();

        // 修复金额
        Date now = new Date();
        // Stays empty and is passed to the log as is.
        String tableName = "";
        String logMessage = "";
        // "1" is logged on success; the catch block switches it to "0" on failure.
        String status = "1";
        try (TXHandle txHandle = TX.requiresNew()) {
            // Write-offs are undone first, inside the same new transaction, because the balances
            // below are reset to the full amount. If the amount update fails, the un-write-off is
            // rolled back as well.
            try {
                // 如果勾兑，进行取消勾兑
                ReciprocalDataRepairUtil.doUnWriteOffByAcctIds(writeOffedIds);

                // 修改gl_acccurrent的金额
                DynamicObject[] accts = BusinessDataServiceHelper.load(recordIds.toArray(),
                        EntityMetadataCache.getDataEntityType("gl_acccurrent"));
                // Records are loaded by the originally selected ids. A record whose voucher entry
                // had no amounts is skipped in the loop but is still passed to update unchanged.
                for (DynamicObject acct : accts) {
                    Tuple<BigDecimal, BigDecimal> amountAndAmountlocalTuple = entryAndAmountMap
                            .get(acct.getLong("voucherentry"));
                    if (amountAndAmountlocalTuple == null) {
                        continue;
                    }
                    // Foreign and local balances are set equal to the amounts, which, together
                    // with status "0", leaves each record fully open.
                    acct.set("amountfor", amountAndAmountlocalTuple.item1);
                    acct.set("amountbalfor", amountAndAmountlocalTuple.item1);
                    acct.set("amount", amountAndAmountlocalTuple.item2);
                    acct.set("amountbal", amountAndAmountlocalTuple.item2);
                    acct.set("status", "0");
                }
                SaveServiceHelper.update(accts);
            } catch (Exception ex) {
                // The transaction is rolled back and the exception is rethrown, so the caller sees
                // the failure. The finally block logs the captured message with status "0".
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
        // Repairs exactly the rows the check report returns, so one run repairs at most the row
        // cap.
        DataSet dataSet = queryCheckDataSet(param);
        List<Long> recordIds = new ArrayList<>(8);
        for (Row row : dataSet) {
            recordIds.add(row.getLong("id"));
        }
        dataSet.close();
        FilterInfo filterInfo = param.getFilter();
        // The check type is only passed through to the repair log.
        String checkType = (String) filterInfo.getValue("checktype");
        return repairSelected(checkType, recordIds);
    }

    /**
     * 构建检查的dataset
     */
    @Override
    public DataSet queryCheckDataSet(ReportQueryParam param) {
        FilterInfo filterInfo = param.getFilter();
        Long orgId = filterInfo.getLong(ReciInitState.ORG);
        Long bookTypeId = filterInfo.getLong(ReciInitState.BOOKTYPE);
        Long accountTableId = filterInfo.getLong(ReciInitState.ACCOUNTTABLE);
        // 选择了核算组织时账簿类型必录
        if (orgId != null && orgId != 0 && (bookTypeId == null || bookTypeId == 0)) {
            // When an organization is chosen, a book type is also required, because the per-period
            // query filters on it.
            throw new KDBizException(
                    ResManager.loadKDString("请选择账簿类型。", "ReciprocalDataCheckAndRepairPlugin_4", "fi-gl-common"));
        }

        // 最大检查数量
        int limitSize = 100000;
        // The default cap of 100000 rows is replaced only by a positive querynumber; zero or a
        // negative value keeps the default.
        FilterInfo filter = param.getFilter();
        if (filter.containProp("querynumber")) {
            int queryNum = filter.getInt("querynumber");
            if (queryNum > 0) {
                limitSize = queryNum;
            }
        }
        logger.info("queryCheckDataSet_limitsize:{}", limitSize);
        DataSet resultDt = null;
        // With an organization, rows are queried per account and per period under the row cap.
        // Without one, a single query covers all records with no organization or book filter,
        // under the same row cap.
        if (orgId != null && orgId != 0) {
            // 核算组织不为空，按账簿查一个检查一个
            // 查询启用的账簿下的科目
            QFilter orgFilter = new QFilter("org", "=", orgId);
            // Each value of the map supplies one account's master id, id, number and end-init
            // period, and the loop checks one account at a time.
            QFilter bookTypeFilter = new QFilter("booktype", "=", bookTypeId);
            List<QFilter> customFilters = new ArrayList<>(8);
            customFilters.add(orgFilter);
            customFilters.add(bookTypeFilter);
            Map<String, DynamicObject> minInitStatusMap = ReciprocalDataRepairUtil.getMinInitStatusMap(customFilters);
            int totalCount = 0;
            // This counter feeds only the progress log.
            int i = 0;
            for (DynamicObject reciInit : minInitStatusMap.values()) {
                logger.info("=====queryprogress orgid:{}. account:{}/{}", orgId, i + 1, minInitStatusMap.size());
                long acctMasterId = reciInit.getLong("accmasterid");
                long accId = reciInit.getLong("accid");
                String accNumber = reciInit.getString("accnumber");
                // Fetches every version of the account for the organization. Only versions flagged
                // accheck are kept, and their ids all go into one IN filter.
                DynamicObjectCollection accDy = AccountVersionUtil.listAccountFullVersion(accId, acctMasterId, accNumber,
                        orgId, "id,accheck");
                // 核算类科目
                List<Object> accountIds = accDy.stream().filter(x -> x.getBoolean("accheck"))
                        .map(a -> a.getLong("id")).collect(Collectors.toList());
                if (accountIds.isEmpty()) {
                    continue;
                }

                long endInitPeriod = reciInit.getLong(ReciInitState.ENDINITPERIOD);
                // 查询结束启用期间及之后的期间
                List<Long> availablePeriods = PeriodUtil.getAvailableEndPeriodIds(">=", endInitPeriod,
                        orgId);
                // Adds the end-init period if the period lookup did not return it, so records in
                // that period itself are always checked.
                if (!availablePeriods.contains(endInitPeriod)) {
                    availablePeriods.add(endInitPeriod);
                }
                for (Long period : availablePeriods) {
                    // Per period, records are joined to their voucher entry on both entry id and
                    // voucher id. Voucher and entry must both fall in the same organization and
                    // period, with the voucher in the chosen book type.
                    SqlBuilder sql = new SqlBuilder();
                    sql.append(
                                    "select  acct.fid id, acct.forgid org, acct.fbooktypeid booktype, acct.fperiodid period, acct.facctableid accounttable, acct.faccountid account, acct.fassgrpid assgrp, acct.fcurrencyid currency,"
                                            + "acct.famountfor amountfor, acct.famountbalfor amountbalfor, acct.flocalcurrencyid localcurrency, acct.famount amount, acct.famountbal amountbal, acct.fbizdate bizdate, acct.fexpiredate expiredate, acct.fbiznum biznum,"
                                            + " acct.fdescription description, acct.fstatus status, acct.fvchentryid voucherentry, acct.fsourcetype sourcetype, acct.fvoucherid voucherid");
                    sql.append(
                            "  from t_gl_acccurrent acct join t_gl_voucherentry ve on acct.fvchentryid = ve.fentryid and acct.fvoucherid = ve.fid");
                    sql.append(" join t_gl_voucher vc on ve.fid = vc.fid ");
                    sql.append(" where vc.fbooktypeid = ? and ve.forgid =? and ve.fperiodid = ? and vc.forgid = ? and vc.fperiodid = ? ",
                            bookTypeId, orgId, period, orgId, period);
                    sql.appendIn("and ve.faccountid ", accountIds);
                    // Only magnitudes are compared. A record of 100 against an entry with credit
                    // -100 and debit 0 gives 100 = 0 + 100 and is not reported. A record of 90
                    // against the same entry is reported. A wrong sign alone is never caught.
                    sql.append(
                            "and ((abs(acct.famountfor) != abs(ve.foriginalcredit) + abs(ve.foriginaldebit)) or (abs(acct.famount) != abs(ve.flocalcredit) + abs(ve.flocaldebit)))");
                    DataSet voucherDt = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), sql);
                    if (voucherDt.isEmpty()) {
                        voucherDt.close();
                    } else {
                        // The count is taken on a copy so that voucherDt can still be trimmed and
                        // unioned afterwards.
                        int count = voucherDt.copy().count("id", false);
                        if (count <= 0) {
                            voucherDt.close();
                            continue;
                        }
                        // 如果（互证表中记录数+现有数据集行数）大于限制条数
                        if (count > (limitSize - totalCount)) {
                            // Trims to the space left under the cap. With a cap of 100000, 99950
                            // rows so far and 80 new ones, only 50 are kept. totalCount still adds
                            // the full 80, reaching 100030, which stops both loops.
                            voucherDt = voucherDt.limit(0, (limitSize - totalCount));
                        }
                        totalCount += count;
                        // Results from each period and account are merged into one data set.
                        resultDt = resultDt == null ? voucherDt : resultDt.union(voucherDt);
                    }
                    // 已经达到最大限量
                    if (totalCount >= limitSize) {
                        // Stops the period loop; the check after it stops the account loop as
                        // well.
                        break;
                    }
                }
                if (totalCount >= limitSize) {
                    break;
                }
                i++;
            }
            if (resultDt != null) {
                // Counts a copy, so the data set returned below is not consumed by the logging.
                logger.info("queryCheckDataSet_totalCount:{}, limitsize:{}, resultDt size: {}", totalCount, limitSize,
                        resultDt.copy().count("id", false));
            }
        } else {
            // Without an organization, records are joined on voucher entry id only, on the "gl"
            // route. No period, account or book-type filter applies, and the same mismatch rule is
            // used.
            StringBuilder sb = new StringBuilder();
            sb.append("select ")
                    .append(" acct.fid id, acct.forgid org, acct.fbooktypeid booktype, acct.fperiodid period, acct.facctableid accounttable, acct.faccountid account, acct.fassgrpid assgrp, acct.fcurrencyid currency,"
                            + "acct.famountfor amountfor, acct.famountbalfor amountbalfor, acct.flocalcurrencyid localcurrency, acct.famount amount, acct.famountbal amountbal, acct.fbizdate bizdate, acct.fexpiredate expiredate, acct.fbiznum biznum,"
                            + " acct.fdescription description, acct.fstatus status, acct.fvchentryid voucherentry, acct.fsourcetype sourcetype, acct.fvoucherid voucherid")
                    .append(" from t_gl_acccurrent acct join t_gl_voucherentry ve on acct.fvchentryid = ve.fentryid where 1 = 1");
            sb.append(
                    " and ((abs(acct.famountfor) != abs(ve.foriginalcredit) + abs(ve.foriginaldebit)) or (abs(acct.famount) != abs(ve.flocalcredit) + abs(ve.flocaldebit)))");
            // The row cap is applied to the whole result.
            resultDt = DB.queryDataSet("AmountErrorUnit_queryCheckDataSet", DBRoute.of("gl"), sb.toString())
                    .limit(0, limitSize);
        }

        // Never returns null; no matching rows, or an organization with no checkable accounts,
        // yields an empty data set.
        return resultDt == null ? DataSetHelper.createEmptyDataSet() : resultDt;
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
