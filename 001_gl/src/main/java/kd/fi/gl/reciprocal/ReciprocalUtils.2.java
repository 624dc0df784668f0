package kd.fi.gl.reciprocal;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.vo.reciprocal.AccountGroup;
import kd.fi.gl.common.Task;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.reciprocal.vo.AcccuQueryParam;
import kd.fi.gl.service.GLThreadService;

import org.apache.commons.lang3.tuple.Pair;

public class ReciprocalUtils {

    private static final IReciprocalService reciprocalService = GLServiceFactory.getService(IReciprocalService.class);

    /**
     * 查询科目id和核算维度字段的映射
     */
    public static Map<Long, List<String>> acctIdToFlexFields(Collection<Long> lstAcctIds) {
        Map<DynamicObject, List<String>> acctToAssgrpFlexFied = queryAccountAndAssgrpMap(lstAcctIds);
        // Only accounts returned by the cache appear as keys. Ids that are not found are absent
        // from the result.
        Map<Long, List<String>> map = new HashMap<>(lstAcctIds.size());
        acctToAssgrpFlexFied.forEach((account, v) -> {
            Long id = account.getLong("id");
            map.put(id, v);
        });
        return map;
    }

    public static Map<DynamicObject, List<String>> queryAccountAndAssgrpMap(Collection<Long> lstAcctIds) {
        Map<Object, DynamicObject> accounts = BusinessDataServiceHelper.loadFromCache(lstAcctIds.toArray(new Long[0]),
            EntityMetadataCache.getDataEntityType("bd_accountview"));
        Map<DynamicObject, List<String>> map = new HashMap<>(lstAcctIds.size());
        // Keys are the loaded account objects. An account with no enabled check items maps to an
        // empty list.
        for (DynamicObject account : accounts.values()) {
            DynamicObjectCollection assistEntry = account.getDynamicObjectCollection("checkitementry");
            List<String> lstFields = new ArrayList<>();
            for (DynamicObject assistRow : assistEntry) {
                Boolean enaccheck = assistRow.getBoolean("enaccheck");
                // Only check items enabled for accounting contribute their flex field names, in
                // entry order.
                if (enaccheck) {
                    String fieldName = assistRow.getString("asstactitem.flexfield");
                    lstFields.add(fieldName);
                }
            }
            map.put(account, lstFields);
        }
        return map;
    }

    /**
     * 入库，跳过已存在的凭证分录
     * 
     * @param records
     * @param existsVchentryIds
     */
    public static void saveReciprocalRecord(Set<ReciprocalRecord> records, Set<Long> existsVchentryIds) {
        Date modifyDate = TimeServiceHelper.now();
        Set<Long> lstAcctIds = new HashSet<>();
        records.forEach(p -> {
            lstAcctIds.add(p.getAccountPkId());
        });

        Map<Long, Tuple<Date,
            Date>> acctAndAcctRefDateMap = new HashMap<Long, Tuple<Date, Date>>(8);
        Map<Long, List<String>> acctAndAssgrpMap = queryAccountAndAssgrpMap(lstAcctIds, acctAndAcctRefDateMap);
        Map<Long, Map<String, Long>> assgrpValAndIdMap = queryReciprocalAssgrp(records, acctAndAssgrpMap);
        List<ReciprocalRecord> newReciprocalRecords = new ArrayList<ReciprocalRecord>(8);
        int size = 999;
        for (ReciprocalRecord record : records) {
            Long entryId = record.getVchEntryId();
            // Records whose voucher entry id is already stored are skipped, so each voucher entry
            // produces at most one new record through this path.
            if (!existsVchentryIds.contains(entryId)) {
                newReciprocalRecords.add(record);
            }
        }
        if (!newReciprocalRecords.isEmpty()) {
            List<DynamicObject> newData = new ArrayList<>(1024);
            DynamicObjectType recordType = EntityMetadataCache.getDataEntityType("gl_acccurrent");
            // 批量申请记录id
            long[] newRecordIds = DB.genLongIds("T_GL_ACCCURRENT", newReciprocalRecords.size());
            for (int i = 0; i < newReciprocalRecords.size(); i++) {
                ReciprocalRecord record = newReciprocalRecords.get(i);
                DynamicObject saveObj = new DynamicObject(recordType);
                long newRecordId = newRecordIds[i];
                saveObj.set("id", newRecordId);
                saveObj.set("masterid", newRecordId);
                List<DynamicObject> saveObjs = new ArrayList<DynamicObject>(8);
                saveObjs.add(saveObj);
                createSingleRecord(modifyDate, assgrpValAndIdMap, acctAndAcctRefDateMap, record, saveObjs, true);
                newData.add(saveObj);
                // Saves in batches of 999 to bound each save call. For example, 2500 new records
                // are saved as 999, 999 and then the remaining 502 after the loop.
                if (newData.size() >= size) {
                    persistentTODb(newData);
                    newData.clear();
                }
            }
            if (!newData.isEmpty()) {
                persistentTODb(newData);
                newData.clear();
            }
        }

    }

    /**
     * 入库
     * 
     * @param records
     */
    public static void saveReciprocalRecord(Set<ReciprocalRecord> records) {
        Date modifyDate = TimeServiceHelper.now();
        Set<Long> lstAcctIds = new HashSet<>(32);
        records.forEach(p -> {
            lstAcctIds.add(p.getAccountPkId());
        });

        Map<Long, Tuple<Date,
            Date>> acctAndAcctRefDateMap = new HashMap<Long, Tuple<Date, Date>>(8);
        Map<Long, List<String>> acctAndAssgrpMap = queryAccountAndAssgrpMap(lstAcctIds, acctAndAcctRefDateMap);
        Map<Long, Map<String, Long>> assgrpValAndIdMap = queryReciprocalAssgrp(records, acctAndAssgrpMap);
        // All records are saved here, with no check against existing voucher entries.
        List<ReciprocalRecord> newReciprocalRecords = new ArrayList<ReciprocalRecord>(records);
        int size = 999;
        List<DynamicObject> newData = new ArrayList<>(1024);
        DynamicObjectType recordType = EntityMetadataCache.getDataEntityType("gl_acccurrent");
        // 批量申请记录id
        long[] newRecordIds = DB.genLongIds("T_GL_ACCCURRENT", newReciprocalRecords.size());
        Map<Pair<Long, Long>, Long> assgrpMap = getAssgrpMap();
        for (int i = 0; i < newReciprocalRecords.size(); i++) {
            ReciprocalRecord record = newReciprocalRecords.get(i);
            DynamicObject saveObj = new DynamicObject(recordType);
            long newRecordId = newRecordIds[i];
            saveObj.set("id", newRecordId);
            saveObj.set("masterid", newRecordId);
            List<DynamicObject> saveObjs = new ArrayList<DynamicObject>(8);
            saveObjs.add(saveObj);
            createSingleRecord(modifyDate, assgrpValAndIdMap, acctAndAcctRefDateMap, record, saveObjs, true);
            newData.add(saveObj);
            // Remembers the resolved assgrp id for each account and original assgrp pair. It is
            // read after createSingleRecord, because that call sets the id.
            assgrpMap.put(Pair.of(record.getAccount(), record.getAssgrp()), saveObj.getLong("assgrp"));

            if (newData.size() >= size) {
                storeAcccurrent(newData);
                newData.clear();
            }
        }
        // The collected mapping is stored before the last partial batch is saved.
        setAssgrpMap(assgrpMap);
        if (!newData.isEmpty()) {
            storeAcccurrent(newData);
            newData.clear();
        }
    }

    /**
     * Unlike persistentTODb, this saves inside whatever transaction the caller already has, so all
     * batches commit or roll back together with it.
     */
    private static void storeAcccurrent(List<DynamicObject> lstSaveDatas) {
        saveAcccurrent(lstSaveDatas);
    }

    private static void persistentTODb(List<DynamicObject> lstSaveDatas) {
        // Each batch runs in its own new transaction, so batches already saved stay committed if a
        // later batch fails. The failing batch is marked for rollback and the exception is
        // rethrown to the caller.
        try (TXHandle tx = TX.requiresNew("kd.fi.gl.reciprocal.ReciprocalUtils.persistentTODb")) {
            try {
                saveAcccurrent(lstSaveDatas);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private static void saveAcccurrent(List<DynamicObject> lstSaveDatas) {
        SaveServiceHelper.save(lstSaveDatas.toArray(new DynamicObject[0]));
    }

    public static void preciseWriteOff(Long orgId, Long bookTypeId, Long accountTable, List<Long> acctMasterIds,
        List<Long> acctIds, Set<Long> accCurIds) {
        // Option variables are strings, so the id collections are passed as Base64-serialized
        // text.
        String acctMasterIdsStr = SerializationUtils.serializeToBase64(acctMasterIds);
        String acctIdsStr = SerializationUtils.serializeToBase64(acctIds);
        String reciIdsStr = SerializationUtils.serializeToBase64(accCurIds);
        OperateOption option = OperateOption.create();
        option.setVariableValue("org", orgId.toString());
        option.setVariableValue("booktype", bookTypeId.toString());
        option.setVariableValue("accounttable", accountTable.toString());
        option.setVariableValue("autoByPage", String.valueOf("1"));
        option.setVariableValue("accountmater", acctMasterIdsStr);
        option.setVariableValue("account", acctIdsStr);
        option.setVariableValue("reciIds", reciIdsStr);
        // 标识为手动核销
        option.setVariableValue("manualWriteoff", "true");
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("gl_reci_autowriteoff");
        // The write-off runs as an asynchronous page-loading task on a new, empty
        // gl_reci_autowriteoff object. This method returns before the operation finishes, and its
        // result is not reported back here.
        Runnable writeOffTask = new Task(() -> {
                        OperationServiceHelper.executeOperate("reciprocal_writeoff", "gl_reci_autowriteoff",
                                        new DynamicObject[] {dynamicObject}, option);
        });
        GLThreadService.ayncPageLoadingTask(ReciprocalUtils.class.getName(), writeOffTask);
    }

    /**
     * 按往来记录填充待保存对象的字段
     * 
     * @param modifyDate
     * @param assgrpValAndIdMap
     * @param acctAndAcctRefDateMap
     * @param record
     * @param saveObjs
     * @param isCreateNew
     */
    private static void createSingleRecord(Date modifyDate, Map<Long, Map<String, Long>> assgrpValAndIdMap,
        Map<Long, Tuple<Date, Date>> acctAndAcctRefDateMap, ReciprocalRecord record, List<DynamicObject> saveObjs,
        boolean isCreateNew) {

        for (DynamicObject saveObj : saveObjs) {
            // A null status is treated as "0". Only rows with status "0" get every field. Any
            // other status only refreshes period, dates, description and modify time.
            String status = saveObj.getString("status") == null ? "0"
                : saveObj.getString("status");
            if ("0".equals(status)) {
                saveObj.set("org", record.getOrg());
                saveObj.set("booktype", record.getBookType());
                saveObj.set("period", record.getPeriod());
                // getLong returns a primitive, so this compares values. Only master rows, where id
                // equals masterid, get account, account table and assgrp. Both save paths set id
                // and masterid to the same value, so their rows always take this branch.
                if (saveObj.getLong("id") == saveObj.getLong("masterid")) {
                    saveObj.set("accounttable", record.getAccountTable());
                    saveObj.set("account", record.getAccount());
                    Long newAssgrpId = 0L;
                    Map<String, Object> assgrpVal = record.getAssgrpVals();
                    if (assgrpVal != null) {
                        Map<String, Long> assValAndIdMap = assgrpValAndIdMap.get(record.getAccountPkId());
                        if (assValAndIdMap != null) {
                            // The lookup key is the assgrp value map's toString(), so it must
                            // match the key format built by queryReciprocalAssgrp. If the account
                            // or value is not found, assgrp falls back to 0.
                            Long tmpId = assValAndIdMap.get(assgrpVal.toString());
                            if (tmpId != null) {
                                newAssgrpId = tmpId;
                            }
                        }
                    }
                    saveObj.set("assgrp", newAssgrpId);
                }
                saveObj.set("currency", record.getCurrency());
                saveObj.set("amountfor", record.getAmountFor());
                saveObj.set("amountbalfor", record.getAmountBalFor());
                saveObj.set("localcurrency", record.getLocalCurrency());
                saveObj.set("amount", record.getAmount());
                saveObj.set("amountbal", record.getAmountBal());
                saveObj.set("bizdate", record.getBizDate());
                saveObj.set("expiredate", record.getExpireDate());
                saveObj.set("biznum", record.getBizNum());
                saveObj.set("description", record.getDescription());
                saveObj.set("voucherentry", record.getVchEntryId());
                saveObj.set("voucherid", record.getVoucherId());
                saveObj.set("status", status);
                saveObj.set("sourcetype", record.getSourceType());
                saveObj.set("modifytime", modifyDate);
                // Creation and modify time share one timestamp per save call.
                saveObj.set("createtime", modifyDate);
                saveObj.set("creator", record.getCreatorId());
                saveObj.set("entrydc", record.getEntryDc());
                saveObj.set("bookeddate", record.getBookeddate());
            } else {
                saveObj.set("period", record.getPeriod());
                saveObj.set("bizdate", record.getBizDate());
                saveObj.set("expiredate", record.getExpireDate());
                saveObj.set("description", record.getDescription());
                saveObj.set("modifytime", modifyDate);
                saveObj.set("bookeddate", record.getBookeddate());
            }
            // The effective dates are filled only when isCreateNew is true and the row is a master
            // row.
            if (isCreateNew && saveObj.getLong("id") == saveObj.getLong("masterid")) {
                Tuple<Date, Date> dateTpl = acctAndAcctRefDateMap.get(record.getAccountPkId());
                // Effective dates are set only for accounts that have an entry in the date map.
                // The values come from BalanceTransferUtils, not from the tuple's own dates.
                if (dateTpl != null) {
                    saveObj.set("effectivedate", BalanceTransferUtils.getInitBeginDate());
                    saveObj.set("uneffectivedate", BalanceTransferUtils.getEndDate());
                }
            }
        }
    }

    /**
     * 查询已入库的凭证分录id
     * 
     * @param vchId
     * @param lstEntryId
     * @param orgId
     * @param acctTable
     * @return
     */
    private static Set<Long> queryExistsVchentryIds(Set<Long> vchId, Set<Long> lstEntryId, long orgId,
        long acctTable) {
        // Matches existing rows on voucher id and voucher entry id.
        QFilter vchIdFilter = new QFilter("voucherid", "in", vchId);
        QFilter vchentryFilter = new QFilter("voucherentry", "in", lstEntryId);
        new QFilter("accounttable", "=", Long.valueOf(acctTable));
        Set<Long> accVchentryIds = new HashSet<Long>(16);
        try (DataSet reciDs = QueryServiceHelper.queryDataSet(ReciprocalUtils.class.getName(),
            "gl_acccurrent", "voucherentry", new QFilter[] {vchIdFilter, vchentryFilter},
            null)) {
            for (Row row : reciDs) {
                accVchentryIds.add(row.getLong("voucherentry"));
            }
        }
        return accVchentryIds;
    }

    /**
     * 根据id查询对象
     * 
     * @param id
     * @return
     */
    public static ReciprocalRecord queryOneRecordById(Long id,
        Map<AccountGroup, Pair<Set<Long>, Set<Long>>> acctGroupMap) {
        Set<Long> ids = new HashSet<>(1);
        ids.add(id);
        Map<Long, ReciprocalRecord> map = queryRecordsById(ids, acctGroupMap);
        // Returns null when nothing matches. If several rows match, which one is returned is not
        // defined.
        return map.isEmpty() ? null : map.values().iterator().next();
    }

    /**
     * 根据id查询记录，并按科目组收集核算维度
     * 
     * @param ids
     * @return
     */
    private static Map<Long, ReciprocalRecord> queryRecordsById(Set<Long> ids,
        Map<AccountGroup, Pair<Set<Long>, Set<Long>>> acctGroupMap) {
        List<QFilter> lstFilters = new ArrayList<>();
        lstFilters.add(new QFilter("id", "in", ids));
        Map<Long, ReciprocalRecord> records = new HashMap<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet("ReciprocalUtils.queryOneRecord",
            "gl_acccurrent",
            "id, masterid, org.id org, booktype.id booktype,accounttable.id accounttable, period.id period,account.id account, assgrp.id assgrp,"
                + "currency.id currency,amountfor,amountbalfor,localcurrency,amount,amountbal,biznum,voucherid,voucherentry vchentryid,"
                + "sourcetype,modifytime,status, effectivedate, uneffectivedate",
            lstFilters.toArray(new QFilter[0]), null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                ReciprocalRecord record = getRecord(row);
                records.put(record.getId(), record);
                // 顺带整理出科目组
                if (Objects.nonNull(acctGroupMap)) {
                    AccountGroup acctGroup = AccountGroup.of(record.getOrg(), record.getBookType(),
                        record.getAccountTable(), record.getAccount(), record.getCurrency());
                    Pair<Set<Long>, Set<Long>> pair = acctGroupMap.get(acctGroup);
                    if (Objects.isNull(pair)) {
                        pair = Pair.of(Sets.newHashSet(record.getAssgrp()), Sets.newHashSet());
                        acctGroupMap.put(acctGroup, pair);
                    } else {
                        pair.getLeft().add(record.getAssgrp());
                    }
                }
            }
        }
        return records;
    }

    /**
     * 根据条件组合
     * 
     * @param customFilters
     * @param acccuQueryParam
     * @param accountTableId
     * @param orderByString
     * @param rowSize
     * @return
     */
    public static Map<Long, ReciprocalRecord> queryRecords(Collection<QFilter> customFilters,
        AcccuQueryParam acccuQueryParam, Long accountTableId, String orderByString, int rowSize) {
        Map<Long, ReciprocalRecord> map = new HashMap<>();
        // With no filters, no query is made and an empty map is returned.
        if (customFilters == null || customFilters.isEmpty()) {
            return map;
        }
        List<QFilter> lstAllFilters = new ArrayList<>();
        lstAllFilters.addAll(customFilters);
        try (DataSet ds = reciprocalService.queryAcccuDataSet("ReciprocalUtils.queryRecords", acccuQueryParam,
            customFilters,
            "id, masterid, org.id org, booktype.id booktype,accounttable.id accounttable, period.id period,account.id account, assgrp.id assgrp,"
                + "currency.id currency,amountfor,amountbalfor,localcurrency,amount,amountbal,biznum,voucherid,voucherentry vchentryid,"
                + "sourcetype,modifytime,status, effectivedate, uneffectivedate",
            orderByString)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                ReciprocalRecord record = getRecord(row);
                map.put(record.getId(), record);
                // The limit counts down per row read and stops when it reaches zero. A limit of 3
                // returns after the third row. -1 or 0 never reaches zero, so every row is read.
                // Rows that share an id overwrite each other, so the map can hold fewer entries
                // than rows read.
                if (--rowSize == 0) {
                    break;
                }
            }
        }
        return map;
    }

    /**
     * 根据条件组合
     * 
     * @param ids
     * @param customFilters
     * @param accountTableId
     * @return
     */
    public static Map<Long, ReciprocalRecord> queryRecordsById(Collection<Long> ids,
        Collection<QFilter> customFilters, Long accountTableId) {
        List<QFilter> lstFilters = new ArrayList<>();
        // A null customFilters narrows by id only.
        lstFilters.add(new QFilter("id", "in", ids));
        if (customFilters != null) {
            lstFilters.addAll(customFilters);
        }
        Map<Long, ReciprocalRecord> records = new HashMap<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet("ReciprocalUtils.queryOneRecord",
            "gl_acccurrent",
            "id, masterid, org.id org, booktype.id booktype,accounttable.id accounttable, period.id period,account.id account, assgrp.id assgrp,"
                + "currency.id currency,amountfor,amountbalfor,localcurrency,amount,amountbal,biznum,voucherid,voucherentry vchentryid,"
                + "sourcetype,modifytime,status, effectivedate, uneffectivedate",
            lstFilters.toArray(new QFilter[0]), null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                ReciprocalRecord record = getRecord(row);
                records.put(record.getId(), record);
            }

        }
        return records;
    }

    /**
     * 根据条件组合
     * 
     * @param customFilters
     * @param acccuQueryParam
     * @param accountTableId
     * @return
     */
    public static Map<Long, ReciprocalRecord> queryRecords(Collection<QFilter> customFilters,
        AcccuQueryParam acccuQueryParam, Long accountTableId) {
        // -1 means no row limit.
        return queryRecords(customFilters, acccuQueryParam, accountTableId, null, -1);
    }

}
