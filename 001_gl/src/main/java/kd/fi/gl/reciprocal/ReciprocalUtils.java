package kd.fi.gl.reciprocal;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.util.GLUtil;

/**
 * Helpers that build reciprocal records from voucher entries and account assist-group data,
 * and that save those records.
 */
public class ReciprocalUtils {

    private static final String UPDATE_ACCCURRENT_SQL = "UPDATE T_GL_ACCCURRENT SET FAMOUNTBAL=?, FAMOUNTBALFOR=?, FSTATUS=?, FMODIFYTIME=?, FWRITEOFFPERSONID=? WHERE FMASTERID=?";
    private static final String MASTERID = "masterid";
    private static final String T_GL_ACCCURRENT = "T_GL_ACCCURRENT";
    private static final String STATUS_NOT_WRITEOFF = "0";
    private static final String BIZNUM = "biznum";
    private static final String SOURCETYPE = "sourcetype";
    private static final String DESCRIPTION = "description";
    private static final int INIT_RECORD_CAPACITY = 8;
    private static final String ID = "id";
    private static final int LEVEL_ONE = 1;
    private static final int LEVEL_TWO = 2;
    private static final int LEVEL_THREE = 3;
    private static final int LEVEL_FOUR = 4;
    private static final String CURRENCY_BASEDATAID = "currency.fbasedataid";
    private static final String WRITEOFFENTRY = "writeoffentry";
    private static final String BUYERENTRY = "buyerentry";
    private static final String VOUCHERID = "voucherid";
    private static final String VOUCHERENTRY = "voucherentry";
    private static final String MODIFYTIME = "modifytime";
    private static final String CREATETIME = "createtime";
    private static final String BIZDATE = "bizdate";
    private static final String AMOUNTBAL = "amountbal";
    private static final String AMOUNT = "amount";
    private static final String AMOUNTBALFOR = "amountbalfor";
    private static final String WRITEOFFDATE = "writeoffdate";
    private static final String LOCALCURRENCY = "localcurrency";
    private static final String AMOUNTFOR = "amountfor";
    private static final String RECIPROCAL_LOG = "gl_reciprocal_log";
    private static final String RECIPROCAL_SCHEME = "gl_reciprocal_scheme";
    private static final String EXPIREDATE = "expiredate";
    private static final String ORG = "org";
    private static final String BOOKTYPE = "booktype";
    private static final String PERIOD = "period";
    private static final String ACCOUNT = "account";
    private static final String ASSGRP = "assgrp";
    private static final String CURRENCY = "currency";
    private static final String BUSINESSNUM = "businessnum";
    private static final String STATUS = "status";
    private static final String ENTYRDC = "entrydc";
    private static final String ACCOUNTTABLE = "accounttable";
    private static final String BD_ACCOUNTTABLEREF = "bd_accounttableref";
    private static final String CREATOR = "creator";
    private static final String EDESCRIPTION = "edescription";
    private static final String BOOKEDDATE = "bookeddate";
    private static final String ACCCURRENTFIELD = "id,voucherid,bizdate,voucherentry,status";
    private static final String SELECTFIELDS = "id, masterid, org.id org, booktype.id booktype,accounttable.id accounttable, period.id period,account.id account, assgrp.id assgrp,currency.id currency,amountfor,amountbalfor,localcurrency,amount,amountbal,biznum,voucherid,voucherentry vchentryid,sourcetype,modifytime,status, effectivedate, uneffectivedate";

    private static final Log logger = LogFactory.getLog(ReciprocalUtils.class);

    private static final String DELACCCSQL = "delete from t_gl_acccurrent where fstatus = '0' and  fvoucherid in(%s)";

    private static final String select_fileds = "id,number,name,useorg,account,currency,verifiorder,verifidiffbusino,"
        + "reverordersamedire,equalamountpriority,noverifibusinoempty,moneyequacanverfi,excluunpostvoucher,enable,"
        + "voucherfilterjson,writeoffmode";

    private static final String REGEX = "_";

    private static final IReciprocalService reciprocalService = GLServiceFactory.getService(
        IReciprocalService.class);

    private static final String ENDINITPERIOD = "endinitperiod";
    private static final String ISENDINIT = "isendinit";

    /**
     * Builds a record that has not been written off yet from a voucher entry object. The caller
     * supplies the header values. The booked date is not set here, and the source type is taken as
     * given.
     */
    public static ReciprocalRecord buildReciprocalRecord(DynamicObject entryRow, Long orgId, Long bookType, Long period,
        Date bizDate, Long acctTable, Long localCurrency, Long voucherid, String sourceType, Long creatorId) {
        ReciprocalRecord record = new ReciprocalRecord();
        record.setOrg(orgId);
        record.setBookType(bookType);
        record.setPeriod(period);
        record.setAccountTable(acctTable);
        record.setCreatorId(creatorId);
        record.setAccount(entryRow.getLong("account.masterid"));
        record.setAccountPkId(entryRow.getLong("account.id"));
        record.setAssgrp(entryRow.getLong("assgrp.id"));
        String assgrpVal = entryRow.getString("assgrp.value");
        if(StringUtils.isNotEmpty(assgrpVal)) {
            record.setAssgrpVals(JSONObject.parseObject(assgrpVal));
        }
        record.setCurrency(entryRow.getLong("currency.id"));
        record.setLocalCurrency(localCurrency);
        // Both direction fields are parsed as integers, so a missing or non-numeric value throws
        // NumberFormatException.
        int accountDC = Integer.parseInt(entryRow.getString("account.dc"));
        BigDecimal debit = entryRow.getBigDecimal("debitori");
        BigDecimal credit = entryRow.getBigDecimal("creditori");
        BigDecimal debitlocal = entryRow.getBigDecimal("debitlocal");
        BigDecimal creditlocal = entryRow.getBigDecimal("creditlocal");
        int entryDC = Integer.parseInt(entryRow.getString(ENTYRDC));
        // Any entry direction other than 1 reads the credit columns.
        BigDecimal amount = entryDC == 1 ? debit : credit;
        BigDecimal amountlocal = entryDC == 1 ? debitlocal : creditlocal;
        // Amounts are signed by account direction times entry direction. For example, a credit
        // entry of 100 (direction -1) on an account with direction 1 gives -100, while the same
        // entry on an account with direction -1 gives 100.
        amountlocal = amountlocal.multiply(BigDecimal.valueOf(accountDC)).multiply(BigDecimal.valueOf(entryDC));
        amount = amount.multiply(BigDecimal.valueOf(accountDC)).multiply(BigDecimal.valueOf(entryDC));
        record.setAmountFor(amount);
        // A new record has no write-off yet, so each balance starts equal to its amount.
        record.setAmountBalFor(amount);
        record.setAmount(amountlocal);
        record.setAmountBal(amountlocal);
        record.setBizDate(bizDate);
        record.setExpireDate(entryRow.getDate("expiredate"));
        record.setBizNum(entryRow.getString("businessnum"));
        record.setDescription(entryRow.getString("edescription"));
        record.setVoucherId(voucherid);
        record.setVchEntryId(entryRow.getLong("id"));
        record.setSourceType(sourceType);
        record.setEntryDc(entryRow.getString(ENTYRDC));

        return record;
    }


    /**
     * Filters vouchers of the org and book type in periods from endInitPeriodId up to, but not
     * including, versionEndPeriodId. A voucher must carry the given account in some entry and be
     * in status B or C.
     */
    public static List<QFilter> buildFilter(DynamicObject reciInitState, long org, long bookType, long endInitPeriodId,
        long versionEndPeriodId, Long acctMasterId) {
        List<QFilter> lstFilters = new ArrayList<>();
        lstFilters.add(new QFilter("org", "=", org));
        lstFilters.add(new QFilter("booktype", "=", bookType));
        lstFilters.add(new QFilter("period", ">=", endInitPeriodId));
        // Zero means there is no upper period bound.
        if(versionEndPeriodId != 0) {
            lstFilters.add(new QFilter("period", "<", versionEndPeriodId));
        }
        lstFilters.add(new QFilter("entries.account.masterid", "=", acctMasterId));
        Set<String> status = new HashSet<>();
        status.add("B");
        status.add("C");
        lstFilters.add(new QFilter("billstatus", "in", status));
        // With an init state, only vouchers modified at or after its modify date are picked up.
        if(reciInitState != null) {
            lstFilters.add(new QFilter("modifytime", ">=", reciInitState.getDate("modifydate")));
        }
        return lstFilters;
    }

    /**
     * Creates records for the given vouchers in a new transaction and returns the number of entry
     * rows processed. That count is taken before already existing entries are filtered out. Any
     * failure rolls the whole transaction back and is rethrown as KDBizException.
     */
    public static int saveReciprocalRecordEndInitOnce(AccountBookInfo accountBookInfo, Collection<QFilter> lstFilters,
        List<Long> voucherIds, Long endInitPeriod) {

        long orgId = accountBookInfo.getOrgId();
        long localCurrency = accountBookInfo.getBaseCurrencyId();
        long acctTable = accountBookInfo.getAccountTableId();
        int voucherEntryCount = 0;
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // The vouchers are locked before they are read, inside the same transaction.
                lockVoucher(voucherIds);
                // Copies the filters so that adding the id filter does not change the caller's
                // collection.
                List<QFilter> batchFilters = new ArrayList<>(lstFilters);
                batchFilters.add(new QFilter("id", "in", voucherIds));
                String selectFields =
                    "id,org.id org, booktype.id booktype, period.id period," + "bizDate,bookeddate,isreverse,sourcetype, "
                        + "entries.id entryid, entries.account.masterid account, entries.account.id actpkid, "
                        + "entries.assgrp.id assgrp, entries.assgrp.value assgrpVal, entries.currency.id currency, "
                        + "entries.account.dc accountdc, entries.debitori debitori,"
                        + "entries.creditori creditori, entries.debitlocal debitlocal, "
                        + "entries.creditlocal creditlocal,entries.entrydc entrydc, "
                        + "entries.businessnum businessnum,entries.edescription edescription, "
                        + "entries.expiredate expiredate,creator";
                Set<Long> vchId = new HashSet<>(1000);
                Set<Long> vchEntryId = new HashSet<>();
                Set<ReciprocalRecord> lstRecords = new HashSet<>();
                final int splitSize = 1000;
                try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalUtils.batchBuildReciprocalRecords",
                    "gl_voucher", selectFields, batchFilters.toArray(new QFilter[0]), null)) {
                    while(dSet.hasNext()) {
                        Row entryRow = dSet.next();
                        // Rows in the end-init period with source type "c" are skipped and not
                        // counted.
                        if(entryRow.getLong("period").equals(endInitPeriod) && "c"
                            .equals(entryRow.getString("sourcetype"))) {
                            continue;
                        }
                        voucherEntryCount++;
                        ReciprocalRecord record = buildRecord(entryRow, acctTable, localCurrency);
                        vchId.add(entryRow.getLong("id"));
                        vchEntryId.add(entryRow.getLong("entryid"));
                        lstRecords.add(record);
                        // Records are flushed every 1000 distinct entry ids. vchId is not cleared,
                        // so each existence check covers every voucher read so far, while only the
                        // current batch of entry ids is checked.
                        if(vchEntryId.size() >= splitSize) {
                            Set<Long> existsVchentryIds = queryExistsVchentryIds(vchId, vchEntryId, orgId, acctTable);
                            saveReciprocalRecord(lstRecords, existsVchentryIds);
                            vchEntryId.clear();
                            lstRecords.clear();
                        }
                    }
                }
                // Flushes the last partial batch. Nothing is saved when no rows were read.
                if(vchEntryId.size() > 0) {
                    Set<Long> existsVchentryIds = queryExistsVchentryIds(vchId, vchEntryId, orgId, acctTable);
                    saveReciprocalRecord(lstRecords, existsVchentryIds);
                }
                return voucherEntryCount;
            } catch(Exception e) {
                tx.markRollback();
                throw new KDBizException(String.format(
                    ResManager.loadKDString("往来初始化增量新增往来账出错：%s。", "ReciprocalUtils_0", "fi-gl-common", new Object[0]),
                    GLUtil.printError(e)));
            }
        }
    }

    /**
     * Row-based counterpart of buildReciprocalRecord. All header values except account table and
     * local currency come from the query row, and the booked date is also set.
     */
    private static ReciprocalRecord buildRecord(Row entryRow, long acctTable, long localCurrency) {
        ReciprocalRecord record = new ReciprocalRecord();
        record.setOrg(entryRow.getLong("org"));
        record.setBookType(entryRow.getLong("booktype"));
        record.setPeriod(entryRow.getLong("period"));
        record.setAccountTable(acctTable);
        record.setAccount(entryRow.getLong("account"));
        record.setAccountPkId(entryRow.getLong("actpkid"));
        record.setAssgrp(entryRow.getLong("assgrp"));
        String assgrpVal = entryRow.getString("assgrpVal");
        if(StringUtils.isNotEmpty(assgrpVal)) {
            record.setAssgrpVals(JSONObject.parseObject(assgrpVal));
        }
        record.setCurrency(entryRow.getLong("currency"));
        record.setLocalCurrency(localCurrency);
        int accountDC = Integer.parseInt(entryRow.getString("accountdc"));
        BigDecimal debit = entryRow.getBigDecimal("debitori");
        BigDecimal credit = entryRow.getBigDecimal("creditori");
        BigDecimal debitlocal = entryRow.getBigDecimal("debitlocal");
        BigDecimal creditlocal = entryRow.getBigDecimal("creditlocal");
        int entryDC = Integer.parseInt(entryRow.getString(ENTYRDC));
        // Same sign rule as buildReciprocalRecord: the chosen side times account direction times
        // entry direction.
        BigDecimal amount = entryDC == 1 ? debit : credit;
        BigDecimal amountlocal = entryDC == 1 ? debitlocal : creditlocal;
        amountlocal = amountlocal.multiply(BigDecimal.valueOf(accountDC)).multiply(BigDecimal.valueOf(entryDC));
        amount = amount.multiply(BigDecimal.valueOf(accountDC)).multiply(BigDecimal.valueOf(entryDC));
        record.setAmountFor(amount);
        // 新增的往来记录尚未核销，余额即为金额
        record.setAmountBalFor(amount);
        record.setAmount(amountlocal);
        record.setAmountBal(amountlocal);
        record.setBizDate(entryRow.getDate("bizDate"));
        record.setExpireDate(entryRow.getDate("expiredate"));
        record.setBizNum(entryRow.getString("businessnum"));
        record.setDescription(entryRow.getString("edescription"));
        record.setVoucherId(entryRow.getLong("id"));
        long entryId = entryRow.getLong("entryid");
        record.setVchEntryId(entryId);
        // 传递凭证来源类型
        record.setSourceType(getSourceType(entryRow));
        record.setCreatorId(entryRow.getLong("creator"));
        record.setEntryDc(entryRow.getString(ENTYRDC));
        record.setBookeddate(entryRow.getDate("bookeddate"));
        return record;
    }

    /**
     * Returns, per account primary key, a map from the string form of a record's original assist
     * values to the assist-group id to use. Records whose values cover the account's enabled
     * fields keep their own id. The others have their trimmed values saved as new assist groups.
     */
    private static Map<Long, Map<String, Long>> queryReciprocalAssgrp(Set<ReciprocalRecord> records,
        Map<Long, List<String>> acctAndFieldMap) {
        // key 科目主键id，value 集合（key 辅助核算值，value 插入后的id）
        Map<Long, Map<String, Long>> accIdAndAssValAndIdMap = new HashMap<>(8);
        Map<Long, List<FlexEntireData>> accIdAndFlexEntireDataMap = new HashMap<>(8);
        Map<Long, Map<String, String>> accIdAndOldAndNewValMap = new HashMap<>(8);
        for(ReciprocalRecord record : records) {
            addRecordAssgrpToMap(acctAndFieldMap, accIdAndAssValAndIdMap, accIdAndFlexEntireDataMap,
                accIdAndOldAndNewValMap, record);
        }
        for(Map.Entry<Long, List<FlexEntireData>> flexEntireDataEntry : accIdAndFlexEntireDataMap.entrySet()) {
            // 每个科目去插入
            Long accountId = flexEntireDataEntry.getKey();
            // Ensures every account with new values gets an entry in the result, even if saving
            // returns nothing.
            Map<String, Long> assValAndIdMap = accIdAndAssValAndIdMap.computeIfAbsent(accountId, m -> new HashMap<>(8));
            Map<String, String> oldValAndNewValMap = accIdAndOldAndNewValMap.get(accountId);
            List<FlexEntireData> flexEntireDatas = flexEntireDataEntry.getValue();
            Map<String, Long> map = saveNewAssgrpVal(flexEntireDatas);
            // If saving returns null, none of that account's trimmed values get an id.
            if(map != null && oldValAndNewValMap != null) {
                addValAndIdMap(assValAndIdMap, oldValAndNewValMap, map);
            }
        }

        return accIdAndAssValAndIdMap;
    }

    /**
     * Maps each original value string to the id saved for its trimmed value. Original values whose
     * trimmed value got no id are left out.
     */
    private static void addValAndIdMap(Map<String, Long> valAndIdMap, Map<String, String> oldAndNewValMap,
        Map<String, Long> map) {
        for(Map.Entry<String, String> entry : oldAndNewValMap.entrySet()) {
            String oriVal = entry.getKey();
            String newVal = entry.getValue();
            Long id = map.get(newVal);
            if(id != null) {
                valAndIdMap.put(oriVal, id);
            }
        }
    }

    /**
     * Records are skipped when their account has no enabled field list or when they have no assist
     * values.
     */
    private static void addRecordAssgrpToMap(Map<Long, List<String>> acctAndFieldMap,
        Map<Long, Map<String, Long>> accIdAndAssValAndIdMap,
        Map<Long, List<FlexEntireData>> accIdAndFlexEntireDataMap,
        Map<Long, Map<String, String>> accIdAndOldAndNewValMap, ReciprocalRecord record) {
        Long lAssgrpId = record.getAssgrp();
        Map<String, Object> valueMap = record.getAssgrpVals();
        Long lAcctId = record.getAccountPkId();
        // 取科目的辅助核算项
        List<String> lstAssgrps = acctAndFieldMap.get(lAcctId);
        //辅助核算不为空且辅助核算值不为空时存储
        if(lstAssgrps != null && valueMap != null) {
            // Only the counts are compared, not the field names.
            if(valueMap.size() == lstAssgrps.size()) {
                // 辅助项数量一样，说明选中了所有辅助项
                Map<String, Long> assValAndIdMap =
                    accIdAndAssValAndIdMap.computeIfAbsent(lAcctId, m -> new HashMap<>());
                // The key is the map's toString, so the trimmed branch and later lookups must use
                // the same string form for a given value set.
                assValAndIdMap.put(valueMap.toString(), lAssgrpId);
                // assValAndIdMap key：辅助核算值，value：辅助核算id
                accIdAndAssValAndIdMap.put(lAcctId, assValAndIdMap);
            } else {
                Map<String, Object> newValueMap = createValueMap(valueMap, lstAssgrps);
                FlexEntireData flexEntireData = buildFlexEntireData(newValueMap);
                Map<String, String> oldAssValAndIdMap =
                    accIdAndOldAndNewValMap.computeIfAbsent(lAcctId, m -> new HashMap<>(8));
                // Links the original value string to the concatenated form of the trimmed data,
                // which is the key looked up in what saveNewAssgrpVal returns.
                oldAssValAndIdMap.put(valueMap.toString(), flexEntireData.concatFlexData());
                accIdAndOldAndNewValMap.put(lAcctId, oldAssValAndIdMap);
                List<FlexEntireData> flexEntireDatas =
                    accIdAndFlexEntireDataMap.computeIfAbsent(lAcctId, f -> new ArrayList<>(8));
                flexEntireDatas.add(flexEntireData);
                accIdAndFlexEntireDataMap.put(lAcctId, flexEntireDatas);
            }
        }
    }

    /**
     * Keeps only the account's enabled fields, in list order, and drops those whose value is
     * absent or null.
     */
    private static Map<String, Object> createValueMap(Map<String, Object> valueMap, List<String> lstAssgrps) {
        Map<String, Object> newValueMap = new JSONObject();
        for(String assgrpField : lstAssgrps) {
            Object value = valueMap.get(assgrpField);
            if(value != null) {
                newValueMap.put(assgrpField, value);
            }
        }
        return newValueMap;
    }

    /**
     * Returns, per loaded account id, the flex fields of assist items with accounting enabled.
     * Also fills acctAndAcctRefDateMap with each account's start and end dates. Ids for which no
     * account is loaded are absent from both maps.
     */
    public static Map<Long, List<String>> queryAccountAndAssgrpMap(Collection<Long> lstAcctIds,
        Map<Long, Tuple<Date, Date>> acctAndAcctRefDateMap) {
        Map<Object, DynamicObject> accounts = BusinessDataServiceHelper.loadFromCache(lstAcctIds.toArray(new Long[0]),
            EntityMetadataCache.getDataEntityType("bd_accountview"));
        Map<Long, List<String>> map = new HashMap<>(lstAcctIds.size());
        for(DynamicObject account : accounts.values()) {
            Long id = account.getLong("id");
            DynamicObjectCollection assistEntry = account.getDynamicObjectCollection("checkitementry");
            // 只收集启用核算的辅助项弹性域字段
            List<String> lstFields = new ArrayList<>();
            for(DynamicObject assistRow : assistEntry) {
                Boolean enaccheck = assistRow.getBoolean("enaccheck");
                if(enaccheck) {
                    String fieldName = assistRow.getString("asstactitem.flexfield");
                    lstFields.add(fieldName);
                }
            }
            map.put(id, lstFields);
            Date startDate = account.getDate("startdate");
            Date endDate = account.getDate("enddate");
            acctAndAcctRefDateMap.put(id, new Tuple<>(startDate, endDate));
        }
        return map;
    }

}
