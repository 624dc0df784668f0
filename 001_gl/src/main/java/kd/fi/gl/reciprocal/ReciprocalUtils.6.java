package kd.fi.gl.reciprocal;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.balcal.AbstractCalculatorVersionBal;
import kd.fi.gl.balcal.AcccurrentVersionBalCal;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.interfaces.service.voucher.IVoucherQueryService;
import kd.fi.gl.reciprocal.vo.ReciInitGroupKey;
import kd.fi.gl.util.SpecialPermItemHelper;

public class ReciprocalUtils {

    private static final Log logger = LogFactory.getLog(ReciprocalUtils.class);

    private static final IReciprocalService reciprocalService = GLServiceFactory.getService(IReciprocalService.class);

    public static QFilter getSpecialPermFilter(String ruleId, ITimeService timeService,
                                               IUserService userService) {
        DynamicObject rule = SpecialPermItemHelper.getInstance().getActivePermRuleController(ruleId);
        FilterCondition filterCondition = SerializationUtils.fromJsonString(rule.getString("rule"),
                FilterCondition.class);
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("gl_acccurrent");
        FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition);
        filterBuilder.setTimeService(timeService);
        filterBuilder.setUserService(userService);
        filterBuilder.buildFilter();
        QFilter qFilter = filterBuilder.getQFilter();
        // Rows with voucherid 0 always pass, whatever the permission rule says.
        qFilter.or("voucherid", "=", 0);
        return qFilter;
    }


    /**
     * Returns true when there is no active permission controller or it has no rule. Otherwise it
     * returns true only if some reciprocal log row with this record on either side matches the
     * rule.
     */
    public static boolean checkPermForUnWriteOff(Long recordId, ITimeService timeService,
                                                 IUserService userService) {
        boolean result = true;
        DynamicObject permCon = SpecialPermItemHelper.getInstance()
                .getActivePermController("1ZCUN6OZ1TWD", "id,operationrule");
        if (permCon != null) {
            String ruleId = permCon.getString("operationrule");
            if (StringUtils.isNotEmpty(ruleId)) {
                QFilter qFilter = getSpecialPermFilter(ruleId, timeService, userService);
                QFilter qFilter1 = new QFilter("buyerentry", "=", recordId).or("writeoffentry",
                        "=", recordId);
                DynamicObject[] dyn = BusinessDataServiceHelper.load("gl_reciprocal_log", "id",
                        new QFilter[]{qFilter, qFilter1});
                if (dyn.length == 0) {
                    result = false;
                }
            }
        }
        return result;

    }

    /**
     * 处理凭证单据的往来记录
     */
    public static void processReciprocalRecord(Set<Long> voucherIds) {

        // A null or empty id set does nothing, so no delete runs.
        if (voucherIds == null || voucherIds.isEmpty()) {
            return;
        }

        // One timestamp is shared by all records refreshed in this call.
        Date modifyDate = TimeServiceHelper.now();

        Set<ReciprocalRecord> newReciRecordList = new HashSet<>(32);
        Map<String, Map<Long, List<Long>>> bookAndAcctMap = new HashMap<>(voucherIds.size());


        final String VCHFIELD = "id," + "bizdate," + "period.id," + "entries.expiredate,"
                + "modifytime," + "sourcetype," + "isreverse," + "booktype," + "booktype.id,"
                + "localcur," + "creator," + "creator.id," + "bookeddate,"
                + "entries.currency.id currency," + "entries.account.dc,"
                + "entries.debitori debitori," + "entries.creditori creditori,"
                + "entries.debitlocal debitlocal," + "entries.creditlocal creditlocal,"
                + "entries.entrydc entrydc," + "entries.businessnum businessnum,"
                + "org,org.id," + "suppstatus," + "entries.id," + "entries.account,"
                + "entries.account.accounttable accounttable," + "entries.account.id,"
                + "entries.account.masterid masterid, " + "entries.account.accheck accheck,"
                + "entries.assgrp," + "entries.assgrp.id," + "entries.assgrp.value,"
                + "entries.edescription edescription";
        // Only entries whose account has accheck set are read. Entries on other accounts get no
        // reciprocal handling.
        DataSet vchdataSet = GLServiceFactory.getService(IVoucherQueryService.class).queryByIds(voucherIds,
                new QFilter("entries.account.accheck", "=", "1").toArray(), VCHFIELD, "id");
        // Records with a status other than 0 are kept by the delete. They are loaded first, so
        // their voucher fields can be refreshed instead of new records being built for those
        // entries.
        Map<Long, List<DynamicObject>> writeoffedReciMap = queryWriteoffedReciMap(voucherIds);

        // 先删除源数据非核销的往来记录
        deleteNotWriteoffRecord(voucherIds);

        // getReciInitMap reads its own copy of the data set, so the loop below can still iterate
        // vchdataSet itself.
        Map<ReciInitGroupKey, Long> reciInitMap = getReciInitMap(vchdataSet.copy());
        // 重新生成往来记录，源数据是核销的往来记录，不生成新的往来记录
        deleteNotWriteoffRecord(voucherIds);
        List<DynamicObject> lstSaveDatas = new ArrayList<>(32);
        for (Row row : vchdataSet) {
            long periodId = row.getLong("period.id");
            long orgId = row.getLong("org.id");
            long bookTypeId = row.getLong("booktype.id");
            Long acctTableId = row.getLong("accounttable");

            // An entry that already has written-off records only gets those records updated. Its
            // account is still added to the balance map below.
            if (writeoffedReciMap.containsKey(row.getLong("entries.id"))) {
                buildWriteoffedReci(writeoffedReciMap, lstSaveDatas, row, modifyDate);
            } else {
                Long acctMasterId = row.getLong("masterid");
                ReciInitGroupKey reciInitGroupKey = new ReciInitGroupKey(orgId, bookTypeId, acctTableId,
                        periodId, acctMasterId);
                Long initPeriod = reciInitMap.get(reciInitGroupKey);
                // An entry whose account has no end-init period in the map gets no new record. A
                // voucher period earlier than that end-init period stops the whole batch.
                if (initPeriod != null) {
                    if (periodId < initPeriod) {
                        throw new KDBizException(
                                ResManager.loadKDString("科目结束往来初始化期间大于凭证当前期间，不允许提交凭证。",
                                        "ReciprocalUtils_16", "fi-gl-common", new Object[] {}));
                    }
                    ReciprocalRecord rc = buildReciprocalRecord(row, orgId, bookTypeId, acctTableId);
                    newReciRecordList.add(rc);
                    // Records are saved and cleared once the set holds more than 10000, which
                    // keeps memory bounded. The rest is saved after the loop.
                    if (newReciRecordList.size() > 10000) {
                        saveReciprocalRecord(newReciRecordList);
                        newReciRecordList.clear();
                    }
                }

            }

            // Every queried entry's account is queued for balance recalculation, keyed by book and
            // then by period, whether or not a record was built for it.
            putAcctMap(bookAndAcctMap, periodId, orgId, bookTypeId, acctTableId,
                    row.getLong("masterid"));
        }

        vchdataSet.close();

        if (!lstSaveDatas.isEmpty()) {
            storeAcccurrent(lstSaveDatas);
            lstSaveDatas.clear();
        }

        if (!newReciRecordList.isEmpty()) {
            saveReciprocalRecord(newReciRecordList);
        }

        // Balances are recalculated only after all record changes above have been saved.
        if (!bookAndAcctMap.isEmpty()) {
            AbstractCalculatorVersionBal bal = new AcccurrentVersionBalCal();
            bal.updateBal(bookAndAcctMap, false);
        }
    }

    /**
     * A reversal takes priority over source type 4. The codes returned are "1" for a reversal, "3"
     * for source type 4 and "0" otherwise.
     */
    private static String getSourceType(Row row) {
        if (row.getBoolean("isreverse")) {
            return "1";
        }
        if ("4".equals(row.getString("sourcetype"))) {
            return "3";
        }
        return "0";
    }


    private static void buildWriteoffedReci(Map<Long, List<DynamicObject>> writeoffedReciMap,
                                            List<DynamicObject> lstSaveDatas, Row voucher, Date modifyDate) {

        Long vchEntryId = voucher.getLong("entries.id");
        List<DynamicObject> saveObjs = writeoffedReciMap.get(vchEntryId);
        for (DynamicObject saveObj : saveObjs) {
            saveObj.set("period", voucher.getLong("period.id"));
            saveObj.set("bizdate", voucher.getDate("bizdate"));
            saveObj.set("expiredate", voucher.getDate("entries.expiredate"));
            saveObj.set("description", voucher.getString("edescription"));
            saveObj.set("modifytime", modifyDate);
            saveObj.set("bookeddate", voucher.getDate("bookeddate"));
        }


        lstSaveDatas.addAll(saveObjs);
        // Records are saved in batches of at least 999. Whatever is left after the last voucher
        // row is stored after the loop.
        if (lstSaveDatas.size() >= 999) {
            saveAcccurrent(lstSaveDatas);
            lstSaveDatas.clear();
        }

    }

    private static ReciprocalRecord buildReciprocalRecord(Row row, long orgId, long bookTypeId,
                                                          long acctTableId) {
        ReciprocalRecord record = new ReciprocalRecord();
        record.setOrg(orgId);
        record.setBookType(bookTypeId);
        record.setPeriod(row.getLong("period.id"));
        record.setAccountTable(acctTableId);
        record.setCreatorId(row.getLong("creator.id"));
        record.setAccount(row.getLong("masterid"));
        record.setAccountPkId(row.getLong("entries.account.id"));
        record.setAssgrp(row.getLong("entries.assgrp.id"));
        String assgrpVal = row.getString("entries.assgrp.value");
        // Assistant group values are parsed as JSON only when present. An empty value leaves them
        // unset.
        if (StringUtils.isNotEmpty(assgrpVal)) {
            record.setAssgrpVals(JSONObject.parseObject(assgrpVal));
        }
        record.setCurrency(row.getLong("currency"));
        record.setLocalCurrency(row.getLong("localcur"));
        int accountDC = Integer.parseInt(row.getString("entries.account.dc"));
        BigDecimal debit = row.getBigDecimal("debitori");
        BigDecimal credit = row.getBigDecimal("creditori");
        BigDecimal debitlocal = row.getBigDecimal("debitlocal");
        BigDecimal creditlocal = row.getBigDecimal("creditlocal");
        int entryDC = Integer.parseInt(row.getString("entrydc"));
        // 借贷方向同科目方向，金额为正数，否则为负数
        BigDecimal amount = entryDC == 1 ? debit : credit;
        BigDecimal amountlocal = entryDC == 1 ? debitlocal : creditlocal;
        amountlocal =
                amountlocal.multiply(BigDecimal.valueOf(accountDC)).multiply(BigDecimal.valueOf(entryDC));
        // With account direction 1 and entry direction -1, a credit of 100 gives 100 × 1 × -1 =
        // -100, so the same factors sign both the original and the local amount.
        amount = amount.multiply(BigDecimal.valueOf(accountDC)).multiply(BigDecimal.valueOf(entryDC));
        // A new record starts with its balance equal to the full amount, since nothing has been
        // written off against it yet.
        record.setAmountFor(amount);
        record.setAmountBalFor(amount);
        record.setAmount(amountlocal);
        record.setAmountBal(amountlocal);
        record.setBizDate(row.getDate("bizdate"));
        record.setExpireDate(row.getDate("entries.expiredate"));
        record.setBizNum(row.getString("businessnum"));
        record.setDescription(row.getString("edescription"));
        record.setVoucherId(row.getLong("id"));
        record.setVchEntryId(row.getLong("entries.id"));
        record.setSourceType(getSourceType(row));
        record.setEntryDc(row.getString("entrydc"));
        record.setBookeddate(row.getDate("bookeddate"));
        return record;
    }

    /**
     * 获取科目往来初始化的结束期间
     */
    private static Map<ReciInitGroupKey, Long> getReciInitMap(DataSet vchDataSet) {
        Map<ReciInitGroupKey, Long> reciInitMap = new HashMap<>(8);
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.reciEndInit);
        Map<String, Set<Long>> acctGroupMap = new HashMap<>(8);
        for (Row vch : vchDataSet) {
            Long orgId = vch.getLong("org.id");
            Long bookTypeId = vch.getLong("booktype.id");
            Long accountTableId = vch.getLong("accounttable");
            Long periodId = vch.getLong("period.id");
            if (vch.getBoolean("accheck")) {
                Long acctMastreId = vch.getLong("masterid");
                // The key is split on "_" below into org, book type, account table and period in
                // that order, so it must keep that layout.
                String initKey = buildIntKey(orgId, bookTypeId, accountTableId, periodId);
                acctGroupMap.computeIfAbsent(initKey, k -> new HashSet<>(32)).add(acctMastreId);
                try {
                    String cacheValue = cache.get(getAccountBookKey(orgId, bookTypeId, accountTableId));
                    if (Objects.nonNull(cacheValue)) {
                        @SuppressWarnings("unchecked")
                        Map<String, Long> acctMstIdMapPeriod =
                                (Map<String, Long>) SerializationUtils.fromJsonString(cacheValue, Map.class);
                        String acctMstIdStr = String.valueOf(acctMastreId);
                        // The cached map is keyed by the account master id as a string, because
                        // JSON object keys are strings.
                        if (Objects.nonNull(acctMstIdMapPeriod) && Objects.nonNull(acctMstIdMapPeriod.get(acctMstIdStr))) {
                            Long endInitPeriodId = acctMstIdMapPeriod.get(acctMstIdStr);
                            ReciInitGroupKey reciInitGroupKey = new ReciInitGroupKey(orgId, bookTypeId, accountTableId,
                                    endInitPeriodId, acctMastreId);
                            reciInitMap.put(reciInitGroupKey, endInitPeriodId);
                        }
                    }
                } catch (RuntimeException e) {
                    logger.error(e);
                    throw new KDBizException(e, GLErrorCode.SYS_ERR);
                }
            }

        }
        // 按账簿+期间查询科目的结束初始化期间
        for (Map.Entry<String, Set<Long>> entry : acctGroupMap.entrySet()) {
            String[] split = entry.getKey().split("_");
            Long orgId = Long.valueOf(split[0]);
            Long bookTypeId = Long.valueOf(split[1]);
            Long accountTableId = Long.valueOf(split[2]);
            Long periodId = Long.valueOf(split[3]);
            Set<Long> acctMIds = entry.getValue();
            IReciprocalService reciprocalService = GLServiceFactory.getService(IReciprocalService.class);
            try (DataSet initStateDataSet = reciprocalService.queryCurEndInitDataSet("ReciprocalUtils_queryInitStatus",
                    orgId, bookTypeId, accountTableId, periodId.longValue(), acctMIds,
                    "org,booktype,accounttable,account.masterid,endinitperiod", null)) {
                for (Row obj : initStateDataSet) {
                    Long acctMId = obj.getLong("account.masterid");
                    Long endinitperiodId = obj.getLong("endinitperiod");
                    ReciInitGroupKey reciInitGroupKey = new ReciInitGroupKey(orgId, bookTypeId, accountTableId,
                            periodId, acctMId);
                    reciInitMap.put(reciInitGroupKey, endinitperiodId);
                }
            }
        }
        return reciInitMap;

    }

    /**
     * Only unwritten-off rows (status '0') are deleted. The ids go in chunks of 999, so no IN list
     * ever holds more than 999 values.
     */
    private static void deleteNotWriteoffRecord(Set<Long> voucherIds) {
        List<Long> voucherIdList = new ArrayList<>(voucherIds);
        List<List<Long>> vchIdList = Lists.partition(voucherIdList, 999);
        for (List<Long> vchIds : vchIdList) {
            String idsStr = kd.bos.dataentity.utils.StringUtils.join(vchIds.toArray(), ",");
            DB.execute(DBRoute.of("gl"),
                    String.format("delete from t_gl_acccurrent where fstatus = '0' and  fvoucherid in(%s)"
                            , idsStr));
        }
    }

    /**
     * Ids are queried first and then loaded as full objects. The result is grouped by voucher
     * entry id, because one entry can have several written-off records.
     */
    private static Map<Long, List<DynamicObject>> queryWriteoffedReciMap(Set<Long> voucherIds) {
        Map<Long, List<DynamicObject>> writeoffedReciMap = new HashMap<>();
        List<QFilter> reciFilters = new ArrayList<>(2);
        QFilter vchFilter = new QFilter("voucherid", "in", voucherIds);// 凭证id=
        QFilter statusFilter = new QFilter("status", "!=", "0");// 往来记录状态≠未核销
        reciFilters.add(vchFilter);
        reciFilters.add(statusFilter);
        List<Long> acctIds = new ArrayList<>(16);
        try (DataSet reciDs = QueryServiceHelper.queryDataSet(
                "ReciprocalVchTask.run.queryReciprocalVchentry", "gl_acccurrent",
                "id,voucherid,bizdate,voucherentry,status", reciFilters.toArray(new QFilter[0]), null)) {
            for (Row row : reciDs) {
                acctIds.add(row.getLong("id"));
            }
        }
        if (!acctIds.isEmpty()) {
            DynamicObject[] col = BusinessDataServiceHelper.load(acctIds.toArray(),
                    MetadataServiceHelper.getDataEntityType("gl_acccurrent"));
            for (DynamicObject obj : col) {
                long vchEnryId = obj.getLong("voucherentry");
                List<DynamicObject> records =
                        writeoffedReciMap.computeIfAbsent(vchEnryId, k -> new ArrayList<>(8));
                records.add(obj);
            }
        }

        return writeoffedReciMap;
    }

    /**
     * The map goes from book key to period to account master ids. The lists keep duplicates.
     */
    private static void putAcctMap(Map<String, Map<Long, List<Long>>> bookAndAcctMap, long periodId,
            long orgId, long bookTypeId, long acctTableId, long acctMasterId) {
        String key = BalanceTransferUtils.getBalTranferKey(orgId, bookTypeId, acctTableId);
        if (bookAndAcctMap.containsKey(key)) {
            Map<Long, List<Long>> map = bookAndAcctMap.get(key);
            List<Long> tmpAcctIds = map.computeIfAbsent(periodId, k -> new ArrayList<>(8));
            tmpAcctIds.add(acctMasterId);
        } else {
            Map<Long, List<Long>> map = bookAndAcctMap.computeIfAbsent(key, k -> new HashMap<>());
            List<Long> tmpAcctIds = new ArrayList<>(10);
            tmpAcctIds.add(acctMasterId);
            map.put(periodId, tmpAcctIds);
        }
    }


    /**
     * 核销人与往来记录中的不一致时，收集更新核销人的参数
     *
     * @param recordId 记录id
     * @param writerId 核销人id
     */
    public static void getUpdateWriterByLog(Long recordId, Long writerId, List<Object[]> params) {
        QFilter qFilter = new QFilter("id", "=", recordId);
        DynamicObject result = QueryServiceHelper.queryOne("gl_acccurrent", "id,writeoffperson",
                new QFilter[] {qFilter});
        if (result != null) {
            Long writeOffPerson = result.getLong("writeoffperson");
            if (!writerId.equals(writeOffPerson)) {
                params.add(new Object[] {writerId, recordId});
            }
        }
    }

    /**
     * 补齐核销人
     */
    public static void updateWriteoffPersonByLog(final List<Object[]> params) {
        if (!CollectionUtils.isEmpty(params)) {
            // Each parameter array must be ordered as {writeoff person id, record id}.
            DB.executeBatch(new DBRoute("fi"), "update t_gl_acccurrent set fwriteoffpersonid = ? where fid = ? ", params);
        }
    }
}
