/*
 * Turns voucher entries on reciprocal-check accounts into gl_acccurrent records, and writes
 * records off against each other or reverses that. Voucher paths delete unwritten-off rows or skip
 * entries that already have records, rebuild ReciprocalRecord values, resolve assist-group ids
 * through queryReciprocalAssgrp, then save entities in batches. Write-off paths lock vouchers,
 * reload records by id, change balances in memory, save or delete gl_reciprocal_log rows first,
 * rewrite balances by masterid last, then queue asynchronous recalculation for the collected
 * account groups. Other helpers pick schemes by priority, check end of initialization, build
 * filters and fill voucher-form rows, with a thread cache holding flex indexes and assist-group
 * mappings.
 */
package kd.fi.gl.reciprocal;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map.Entry;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.flex.FlexEntireData.FlexData;
import kd.bos.entity.flex.FlexEntireData.FlexFieldDataType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.flex.FlexService;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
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
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.assign.OpLogHelper;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.IRateCalculator;
import kd.fi.bd.rate.RateType;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.balcal.AbstractCalculatorVersionBal;
import kd.fi.gl.balcal.AcccurrentVersionBalCal;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.PeriodService;
import kd.fi.gl.business.service.reciprocal.UnAcccurrentUpdateUtil;
import kd.fi.gl.business.vo.reciprocal.AccountGroup;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.cache.ThreadCacheKey;
import kd.fi.gl.common.Task;
import kd.fi.gl.enums.WriteOffMode;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.flex.FlexValueJson;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.interfaces.service.voucher.IVoucherQueryService;
import kd.fi.gl.reciprocal.vo.AcccuQueryParam;
import kd.fi.gl.reciprocal.vo.ReciInitGroupKey;
import kd.fi.gl.service.GLThreadService;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.SpecialPermItemHelper;
import kd.fi.gl.util.SubsiDiaryHelper;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 往来业务财务处理服务类
 * Helpers that build reciprocal records from voucher entries and account assist-group data,
 * and that save those records.
 */
public class ReciprocalUtils {

    /**
     * Parameter order is amountbal, amountbalfor, status, modify time, write-off person, masterid;
     * reWriteReciprocalRecord builds its arrays in exactly this order. Matching on FMASTERID means
     * every row that shares one master id gets the same balance and status.
     */
    private static final String UPDATE_ACCCURRENT_SQL = "UPDATE T_GL_ACCCURRENT SET FAMOUNTBAL=?, FAMOUNTBALFOR=?, FSTATUS=?, FMODIFYTIME=?, FWRITEOFFPERSONID=? WHERE FMASTERID=?";
    private static final String MASTERID = "masterid";
    private static final String T_GL_ACCCURRENT = "T_GL_ACCCURRENT";
    /**
     * Status "0" means not written off. unWriteOffRecordAmount sets "1" when a balance differs
     * from its amount, and checkRecordValidate refuses pairs where either side is "2".
     */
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
    private static final String ENTRYDC = "entrydc";
    private static final String ACCOUNTTABLE = "accounttable";
    private static final String BD_ACCOUNTTABLEREF = "bd_accounttableref";
    private static final String CREATOR = "creator";
    private static final String EDESCRIPTION = "edescription";
    private static final String BOOKEDDATE = "bookeddate";
    /**
     * Used only by queryWriteoffedReciMap, which reads just the id column and then loads the full
     * entities.
     */
    private static final String ACCCURRENTFIELD = "id,voucherid,bizdate,voucherentry,status";
    /**
     * The aliases here are the names getRecord reads back; voucherentry is aliased to vchentryid,
     * so a column renamed here must also be renamed there.
     */
    private static final String SELECTFIELDS = "id, masterid, org.id org, booktype.id booktype,accounttable.id accounttable, period.id period,account.id account, assgrp.id assgrp,currency.id currency,amountfor,amountbalfor,localcurrency,amount,amountbal,biznum,voucherid,voucherentry vchentryid,sourcetype,modifytime,status, effectivedate, uneffectivedate";

    private static final Log logger = LogFactory.getLog(ReciprocalUtils.class);

    /**
     * The %s receives a comma-joined list of Long voucher ids; because of the fstatus filter, rows
     * that have been written off in part or in full survive the delete.
     */
    private static final String DELACCCSQL = "delete from t_gl_acccurrent where fstatus = '0' and  fvoucherid in(%s)";

    /**
     * Field list used only by querySchemes when it loads full scheme entities.
     */
    private static final String SCHEME_SELECT_FIELDS = "id,number,name,useorg,account,currency,verifiorder,verifidiffbusino,"
        + "reverordersamedire,equalamountpriority,noverifibusinoempty,moneyequacanverfi,excluunpostvoucher,enable,"
        + "voucherfilterjson,writeoffmode";

    /**
     * Separator that getReciInitMap splits on; it must stay equal to the "_" that buildInitKey
     * joins with.
     */
    private static final String REGEX = "_";

    /**
     * Shared service used by queryRecords and setAccount; isEndInit and getReciInitMap fetch their
     * own instance from the same factory.
     */
    private static final IReciprocalService reciprocalService = GLServiceFactory.getService(
        IReciprocalService.class);

    private static final String ENDINITPERIOD = "endinitperiod";
    private static final String ISENDINIT = "isendinit";

    /**
     * Builds an unsaved record from a voucher entry entity. The balances start equal to the
     * amounts because nothing has been written off yet. Unlike buildRecord, this version leaves
     * bookeddate unset and takes the source type from the caller.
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
        // account.dc and entrydc are parsed as integers (1 or -1 in the arithmetic below); a blank
        // or non-numeric value throws NumberFormatException.
        int accountDC = Integer.parseInt(entryRow.getString("account.dc"));
        BigDecimal debit = entryRow.getBigDecimal("debitori");
        BigDecimal credit = entryRow.getBigDecimal("creditori");
        BigDecimal debitlocal = entryRow.getBigDecimal("debitlocal");
        BigDecimal creditlocal = entryRow.getBigDecimal("creditlocal");
        int entryDC = Integer.parseInt(entryRow.getString(ENTRYDC));
        // The entry direction picks the column and then scales the sign: account dc -1 with a
        // credit entry (entrydc -1) of 100 gives 100 * -1 * -1 = 100, while the same credit on a
        // dc 1 account gives -100. The amount is positive when the entry runs the same way as the
        // account.
        BigDecimal amount = entryDC == 1 ? debit : credit;
        BigDecimal amountlocal = entryDC == 1 ? debitlocal : creditlocal;
        amountlocal = amountlocal.multiply(BigDecimal.valueOf(accountDC)).multiply(BigDecimal.valueOf(entryDC));
        amount = amount.multiply(BigDecimal.valueOf(accountDC)).multiply(BigDecimal.valueOf(entryDC));
        record.setAmountFor(amount);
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
        record.setEntryDc(entryRow.getString(ENTRYDC));

        return record;
    }


    /**
     * Builds voucher filters for org, book type and accounts with this master id, limited to bill
     * status B or C and to periods from endInitPeriodId up to, but not including,
     * versionEndPeriodId. A versionEndPeriodId of 0 removes the upper bound. A non-null
     * reciInitState narrows the result to vouchers modified at or after its modifydate.
     */
    public static List<QFilter> buildFilter(DynamicObject reciInitState, long org, long bookType, long endInitPeriodId,
        long versionEndPeriodId, Long acctMasterId) {
        List<QFilter> lstFilters = new ArrayList<>();
        lstFilters.add(new QFilter("org", "=", org));
        lstFilters.add(new QFilter("booktype", "=", bookType));
        lstFilters.add(new QFilter("period", ">=", endInitPeriodId));
        if(versionEndPeriodId != 0) {
            lstFilters.add(new QFilter("period", "<", versionEndPeriodId));
        }
        lstFilters.add(new QFilter("entries.account.masterid", "=", acctMasterId));
        Set<String> status = new HashSet<>();
        status.add("B");
        status.add("C");
        lstFilters.add(new QFilter("billstatus", "in", status));
        if(reciInitState != null) {
            lstFilters.add(new QFilter("modifytime", ">=", reciInitState.getDate("modifydate")));
        }
        return lstFilters;
    }

    /**
     * Creates records for the given vouchers after initialization ends, in its own transaction.
     * Entries are streamed, records are built, and every 1000 distinct entry ids the entries that
     * already have gl_acccurrent rows are looked up and skipped when saving. The return value
     * counts every entry read that was not skipped by the end-init rule, including entries that
     * already had records. Any failure rolls the transaction back and is rethrown as a
     * KDBizException carrying the printed error.
     */
    public static int saveReciprocalRecordEndInitOnce(AccountBookInfo accountBookInfo, Collection<QFilter> lstFilters,
        List<Long> voucherIds, Long endInitPeriod) {

        long orgId = accountBookInfo.getOrgId();
        long localCurrency = accountBookInfo.getBaseCurrencyId();
        long acctTable = accountBookInfo.getAccountTableId();
        int voucherEntryCount = 0;
        // TX.requiresNew keeps this work out of the caller's transaction, so a rollback here does
        // not undo the caller's own changes.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // The lock is taken before the query, so the entries are read only after the lock
                // call has returned.
                lockVoucher(voucherIds);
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
                // vchId keeps growing across batches while vchEntryId is cleared; the existence
                // query still filters on entry id, so each lookup returns only entries from the
                // current batch.
                Set<Long> vchId = new HashSet<>(1000);
                Set<Long> vchEntryId = new HashSet<>();
                Set<ReciprocalRecord> lstRecords = new HashSet<>();
                final int splitSize = 1000;
                try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalUtils.batchBuildReciprocalRecords",
                    "gl_voucher", selectFields, batchFilters.toArray(new QFilter[0]), null)) {
                    while(dSet.hasNext()) {
                        Row entryRow = dSet.next();
                        // Entries in the end-init period itself whose voucher source type is "c"
                        // are skipped and are not counted.
                        if(entryRow.getLong("period").equals(endInitPeriod) && "c"
                            .equals(entryRow.getString("sourcetype"))) {
                            continue;
                        }
                        voucherEntryCount++;
                        ReciprocalRecord record = buildRecord(entryRow, acctTable, localCurrency);
                        vchId.add(entryRow.getLong("id"));
                        vchEntryId.add(entryRow.getLong("entryid"));
                        lstRecords.add(record);
                        // Saving at 1000 entries keeps the "in" lists of the existence query and
                        // the save batch bounded.
                        if(vchEntryId.size() >= splitSize) {
                            Set<Long> existsVchentryIds = queryExistsVchentryIds(vchId, vchEntryId, orgId, acctTable);
                            saveReciprocalRecord(lstRecords, existsVchentryIds);
                            vchEntryId.clear();
                            lstRecords.clear();
                        }
                    }
                }
                // Flushes the last partial batch; with no matching entries nothing is saved and
                // the method returns 0.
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
     * Same sign rule as buildReciprocalRecord, but it reads from a flat query row using the
     * aliases of the select list in saveReciprocalRecordEndInitOnce. The voucher id, period, org
     * and creator come from the row itself, and the source type is derived through getSourceType.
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
        int entryDC = Integer.parseInt(entryRow.getString(ENTRYDC));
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
        record.setEntryDc(entryRow.getString(ENTRYDC));
        record.setBookeddate(entryRow.getDate("bookeddate"));
        return record;
    }

    /**
     * Returns account pk id mapped to (assist value string mapped to assist-group id). Records
     * whose value covers all enabled assist fields of the account keep their own assgrp id. The
     * others get a trimmed value that is saved as new flex data for each account, and their
     * original value string is then linked to the id of the saved trimmed value.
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
            // Ensures that accounts with only trimmed values still get an inner map that
            // addValAndIdMap can fill.
            Map<String, Long> assValAndIdMap = accIdAndAssValAndIdMap.computeIfAbsent(accountId, m -> new HashMap<>(8));
            Map<String, String> oldValAndNewValMap = accIdAndOldAndNewValMap.get(accountId);
            List<FlexEntireData> flexEntireDatas = flexEntireDataEntry.getValue();
            Map<String, Long> map = saveNewAssgrpVal(flexEntireDatas);
            // Accounts whose save returned nothing, or that have no old-to-new value pairs, keep
            // the inner map as it is.
            if(map != null && oldValAndNewValMap != null) {
                addValAndIdMap(assValAndIdMap, oldValAndNewValMap, map);
            }
        }

        return accIdAndAssValAndIdMap;
    }

    /**
     * Joins two maps: the original value string leads to the concatenated trimmed string, which
     * leads to the saved id. Example: "{f1=5,f2=7,f3=9}" maps to a concatenated string saved as id
     * 42, so the original string maps to 42. Originals whose concatenated string is missing from
     * the save result are not added.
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
     * Sorts one record into the reuse or the resave path. The test is only on size: an account
     * with enabled fields f1 and f2 and the value {f1:5, f2:7} reuses the record's assgrp id,
     * while {f1:5, f2:7, f3:9} has size 3, is trimmed to f1 and f2 and is queued for saving.
     * Records without enabled fields or without a value are left out and later get assgrp 0.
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
            if(valueMap.size() == lstAssgrps.size()) {
                // 辅助项数量一样，说明选中了所有辅助项
                Map<String, Long> assValAndIdMap =
                    accIdAndAssValAndIdMap.computeIfAbsent(lAcctId, m -> new HashMap<>());
                // The key is the map's toString; createSingleRecord looks it up with toString of
                // the same record's map, so both sides produce the same text.
                assValAndIdMap.put(valueMap.toString(), lAssgrpId);
                // assValAndIdMap key：辅助核算值，value：辅助核算id
                accIdAndAssValAndIdMap.put(lAcctId, assValAndIdMap);
            } else {
                Map<String, Object> newValueMap = createValueMap(valueMap, lstAssgrps);
                FlexEntireData flexEntireData = buildFlexEntireData(newValueMap);
                Map<String, String> oldAndNewValMap =
                    accIdAndOldAndNewValMap.computeIfAbsent(lAcctId, m -> new HashMap<>(8));
                oldAndNewValMap.put(valueMap.toString(), flexEntireData.concatFlexData());
                accIdAndOldAndNewValMap.put(lAcctId, oldAndNewValMap);
                List<FlexEntireData> flexEntireDatas =
                    accIdAndFlexEntireDataMap.computeIfAbsent(lAcctId, f -> new ArrayList<>(8));
                flexEntireDatas.add(flexEntireData);
                accIdAndFlexEntireDataMap.put(lAcctId, flexEntireDatas);
            }
        }
    }

    /**
     * Keeps only the enabled assist fields that have a non-null value; a field the account enables
     * but the value lacks is left out instead of being stored as null.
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
     * Loads account versions by pk id from cache and returns each id with the flex fields of its
     * enabled check items. As a side output, it stores each account's start and end dates in
     * acctAndAcctRefDateMap. Ids that the cache does not return are absent from both maps.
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

    /**
     * 查询科目id和核算维度字段的映射
     */
    public static Map<Long, List<String>> acctIdToFlexFields(Collection<Long> lstAcctIds) {
        // Delegates to the overload keyed by the account entity and rekeys each entry by the
        // account's id.
        Map<DynamicObject, List<String>> acctToAssgrpFlexFields = queryAccountAndAssgrpMap(lstAcctIds);
        Map<Long, List<String>> map = new HashMap<>(lstAcctIds.size());
        acctToAssgrpFlexFields.forEach((account, v) -> {
            Long id = account.getLong("id");
            map.put(id, v);
        });
        return map;
    }

    /**
     * Same flex-field collection as the overload above, without the date side output, keyed by the
     * loaded account entity.
     */
    public static Map<DynamicObject, List<String>> queryAccountAndAssgrpMap(Collection<Long> lstAcctIds) {
        Map<Object, DynamicObject> accounts = BusinessDataServiceHelper.loadFromCache(lstAcctIds.toArray(new Long[0]),
            EntityMetadataCache.getDataEntityType("bd_accountview"));
        Map<DynamicObject, List<String>> map = new HashMap<>(lstAcctIds.size());
        for (DynamicObject account : accounts.values()) {
            DynamicObjectCollection assistEntry = account.getDynamicObjectCollection("checkitementry");
            List<String> lstFields = new ArrayList<>();
            for (DynamicObject assistRow : assistEntry) {
                Boolean enaccheck = assistRow.getBoolean("enaccheck");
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
        // Every saved row gets the same modify and create time.
        Date modifyDate = TimeServiceHelper.now();
        Set<Long> lstAcctIds = new HashSet<>();
        records.forEach(p -> {
            lstAcctIds.add(p.getAccountPkId());
        });

        // Filled by queryAccountAndAssgrpMap; createSingleRecord uses it only to decide whether to
        // stamp effective dates.
        Map<Long, Tuple<Date,
            Date>> acctAndAcctRefDateMap = new HashMap<Long, Tuple<Date, Date>>(8);
        Map<Long, List<String>> acctAndAssgrpMap = queryAccountAndAssgrpMap(lstAcctIds, acctAndAcctRefDateMap);
        // Assist groups are resolved, and new ones saved, for every record before the existing
        // entries are filtered out, so trimmed values of records that are skipped are also saved.
        Map<Long, Map<String, Long>> assgrpValAndIdMap = queryReciprocalAssgrp(records, acctAndAssgrpMap);
        List<ReciprocalRecord> newReciprocalRecords = new ArrayList<ReciprocalRecord>(8);
        // Entities are flushed to the database in batches of 999.
        int size = 999;
        for (ReciprocalRecord record : records) {
            Long entryId = record.getVchEntryId();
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
                // Setting masterid equal to id marks the row as a master row, which is what makes
                // createSingleRecord fill account, assist group and effective dates.
                saveObj.set("masterid", newRecordId);
                List<DynamicObject> saveObjs = new ArrayList<DynamicObject>(8);
                saveObjs.add(saveObj);
                createSingleRecord(modifyDate, assgrpValAndIdMap, acctAndAcctRefDateMap, record, saveObjs, true);
                newData.add(saveObj);
                // Each flush goes through persistentTODb, so every batch commits in its own
                // transaction and earlier batches stay saved if a later one fails.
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
            // The value is read back from the entity after createSingleRecord, so it is the
            // resolved id (0 when nothing was found), not the voucher's own assgrp id.
            assgrpMap.put(Pair.of(record.getAccount(), record.getAssgrp()), saveObj.getLong("assgrp"));

            if (newData.size() >= size) {
                storeAcccurrent(newData);
                newData.clear();
            }
        }
        // The map is complete once the loop ends, so it can be stored in the thread cache before
        // the last batch is written.
        setAssgrpMap(assgrpMap);
        if (!newData.isEmpty()) {
            storeAcccurrent(newData);
            newData.clear();
        }
    }

    /**
     * Saves in whatever transaction is active, unlike persistentTODb.
     */
    private static void storeAcccurrent(List<DynamicObject> lstSaveDatas) {
        saveAcccurrent(lstSaveDatas);
    }

    /**
     * Wraps a save in its own transaction; on failure it marks a rollback and rethrows, so only
     * this batch is undone.
     */
    private static void persistentTODb(List<DynamicObject> lstSaveDatas) {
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

    /**
     * Queues an automatic write-off run. The id lists are serialised to Base64 and passed as
     * operation variables to the reciprocal_writeoff operation on a new gl_reci_autowriteoff
     * object. The task runs on a page-loading thread, so this method returns before any write-off
     * happens and reports no result. A null org, book type or account table throws when toString
     * is called.
     */
    public static void preciseWriteOff(Long orgId, Long bookTypeId, Long accountTable, List<Long> acctMasterIds,
        List<Long> acctIds, Set<Long> accCurIds) {
        String acctMasterIdsStr = SerializationUtils.serializeToBase64(acctMasterIds);
        String acctIdsStr = SerializationUtils.serializeToBase64(acctIds);
        String reciIdsStr = SerializationUtils.serializeToBase64(accCurIds);
        OperateOption option = OperateOption.create();
        option.setVariableValue("org", orgId.toString());
        option.setVariableValue("booktype", bookTypeId.toString());
        option.setVariableValue("accounttable", accountTable.toString());
        option.setVariableValue("autoByPage", "1");
        option.setVariableValue("accountmater", acctMasterIdsStr);
        option.setVariableValue("account", acctIdsStr);
        option.setVariableValue("reciIds", reciIdsStr);
        // 标识为手动核销
        option.setVariableValue("manualWriteoff", "true");
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("gl_reci_autowriteoff");
        Runnable writeOffTask = new Task(() -> {
                        OperationServiceHelper.executeOperate("reciprocal_writeoff", "gl_reci_autowriteoff",
                                        new DynamicObject[] {dynamicObject}, option);
        });
        // The Task wrapper is handed to GLThreadService together with this class's name.
        GLThreadService.asyncPageLoadingTask(ReciprocalUtils.class.getName(), writeOffTask);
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

        // A null status counts as "0". Unwritten-off rows get every field from the record. Rows
        // already written off get only period, dates, description, modify time and booked date, so
        // their amounts, balances and status stay as they were.
        for (DynamicObject saveObj : saveObjs) {
            String status = saveObj.getString("status") == null ? STATUS_NOT_WRITEOFF
                : saveObj.getString("status");
            if (STATUS_NOT_WRITEOFF.equals(status)) {
                saveObj.set("org", record.getOrg());
                saveObj.set("booktype", record.getBookType());
                saveObj.set("period", record.getPeriod());
                // Account table, account and assist group are written only on master rows (id
                // equal to masterid); other rows keep those fields.
                if (saveObj.getLong("id") == saveObj.getLong("masterid")) {
                    saveObj.set("accounttable", record.getAccountTable());
                    saveObj.set("account", record.getAccount());
                    Long newAssgrpId = 0L;
                    Map<String, Object> assgrpVal = record.getAssgrpVals();
                    if (assgrpVal != null) {
                        Map<String, Long> assValAndIdMap = assgrpValAndIdMap.get(record.getAccountPkId());
                        if (assValAndIdMap != null) {
                            // The lookup uses the account pk id and the value's toString, as
                            // queryReciprocalAssgrp stored it; a record with no matching entry is
                            // saved with assgrp 0.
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
            // Effective dates are stamped only on new master rows whose account was found in the
            // date map. They come from BalanceTransferUtils, not from the account's own start and
            // end dates.
            if (isCreateNew && saveObj.getLong("id") == saveObj.getLong("masterid")) {
                Tuple<Date, Date> dateTpl = acctAndAcctRefDateMap.get(record.getAccountPkId());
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
        // Only the voucher and entry filters reach the query; the result is the subset of
        // lstEntryId that already has gl_acccurrent rows.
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
        // Wraps the set-based query; returns null when no row has this id.
        Set<Long> ids = new HashSet<>(1);
        ids.add(id);
        Map<Long, ReciprocalRecord> map = queryRecordsById(ids, acctGroupMap);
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
        // Besides mapping id to record, this collects the assist-group ids of each account group
        // (org, book type, account table, account, currency) into the left set of the pair. The
        // right set is created empty, and the caller's map is changed in place. A null
        // acctGroupMap skips the grouping.
        List<QFilter> lstFilters = new ArrayList<>();
        lstFilters.add(new QFilter("id", "in", ids));
        Map<Long, ReciprocalRecord> records = new HashMap<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet("ReciprocalUtils.queryOneRecord",
            "gl_acccurrent",
            SELECTFIELDS,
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
        // Empty or null filters return an empty map instead of running an unfiltered query.
        Map<Long, ReciprocalRecord> map = new HashMap<>();
        if (customFilters == null || customFilters.isEmpty()) {
            return map;
        }
        List<QFilter> lstAllFilters = new ArrayList<>();
        lstAllFilters.addAll(customFilters);
        try (DataSet ds = reciprocalService.queryAcccuDataSet("ReciprocalUtils.queryRecords", acccuQueryParam,
            customFilters,
            SELECTFIELDS,
            orderByString)) {
            // rowSize counts down once per row and the loop stops when it reaches 0; with -1 it
            // only goes further below zero, so all rows are read. With rowSize 2 the loop stops
            // after the second row.
            while (ds.hasNext()) {
                Row row = ds.next();
                ReciprocalRecord record = getRecord(row);
                // Rows go into a HashMap, so orderByString decides only which rows are kept when
                // rowSize stops the loop; the map itself has no order. A repeated id overwrites
                // the earlier row.
                map.put(record.getId(), record);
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
        // The id filter is always applied; null customFilters add nothing, so the query then
        // selects by id alone.
        List<QFilter> lstFilters = new ArrayList<>();
        lstFilters.add(new QFilter("id", "in", ids));
        if (customFilters != null) {
            lstFilters.addAll(customFilters);
        }
        Map<Long, ReciprocalRecord> records = new HashMap<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet("ReciprocalUtils.queryOneRecord",
            "gl_acccurrent",
            SELECTFIELDS,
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
        // rowSize -1 means no row limit, and a null order leaves the query order to the data
        // source.
        return queryRecords(customFilters, acccuQueryParam, accountTableId, null, -1);
    }

	/**
	 * Reads the columns of SELECTFIELDS by their aliases. account holds the master id stored in
	 * gl_acccurrent; accountPkId and assist values are not set on records built here.
	 */
	private static ReciprocalRecord getRecord(Row row) {

		ReciprocalRecord record = new ReciprocalRecord();
		record.setId(row.getLong("id"));
		record.setOrg(row.getLong("org"));
		record.setAccountTable(row.getLong("accounttable"));
		record.setBookType(row.getLong("booktype"));
		record.setPeriod(row.getLong("period"));
		record.setAccount(row.getLong("account"));
		record.setAssgrp(row.getLong("assgrp"));
		record.setCurrency(row.getLong("currency"));
		record.setAmountFor(row.getBigDecimal("amountfor"));
		record.setAmountBalFor(row.getBigDecimal("amountbalfor"));
		record.setLocalCurrency(row.getLong("localcurrency"));
		record.setAmount(row.getBigDecimal("amount"));
		record.setAmountBal(row.getBigDecimal("amountbal"));
		record.setBizNum(row.getString("biznum"));
		record.setVoucherId(row.getLong("voucherid"));
		record.setVchEntryId(row.getLong("vchentryid"));
		record.setSourceType(row.getString("sourcetype"));
		record.setModifyTime(row.getDate("modifytime"));
		record.setStatus(row.getString("status"));
		record.setMasterId(row.getLong("masterid"));
		record.setEffectiveDate(row.getDate("effectivedate"));
		record.setUneffectiveDate(row.getDate("uneffectivedate"));
		return record;
	}

	public static Map<Long, List<ReciprocalLog>> queryOppReciprocalLog(ReciprocalRecord record) {

		// All rows sharing this master id are collected first, so logs written against any of them
		// are found.
		Long masterId = record.getMasterId();
		Set<Long> acctRefIds = new HashSet<Long>(8);
		try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalUtils.queryOppReciprocalLog",
				"gl_acccurrent", "id", new QFilter[] { new QFilter("masterid", "=", masterId) },
				"effectivedate")) {
			for (Row row : dSet) {
				acctRefIds.add(row.getLong("id"));
			}
		}
		// Two queries with the same columns, one per side of the log, joined with union.
		String selectFields = "id, buyerentry, writeoffentry, amountfor, amount, writeoffdate,writer";
		Map<Long, List<ReciprocalLog>> map = new HashMap<>();
		DataSet buyerDs = QueryServiceHelper.queryDataSet("ReciprocalUtils.queryOppReciprocalLog",
				"gl_reciprocal_log", selectFields, new QFilter[] { new QFilter("buyerentry", "in", acctRefIds) },
				null);
		DataSet writeOffDs = QueryServiceHelper.queryDataSet("ReciprocalUtils.queryOppReciprocalLog",
				"gl_reciprocal_log", selectFields, new QFilter[] { new QFilter("writeoffentry", "in", acctRefIds) },
				null);
		DataSet ds = buyerDs.union(writeOffDs);
		while (ds.hasNext()) {
			Row row = ds.next();
			ReciprocalLog rcpLog = new ReciprocalLog();
			rcpLog.setId(row.getLong("id"));
			rcpLog.setAmount(row.getBigDecimal("amount"));
			rcpLog.setAmountFor(row.getBigDecimal("amountfor"));
			rcpLog.setBuyerEntryId(row.getLong("buyerentry"));
			rcpLog.setWriteOffEntryId(row.getLong("writeoffentry"));
			rcpLog.setWriteOffDate(row.getDate("writeoffdate"));
			rcpLog.setWriter(row.getLong("writer"));
			// Logs are keyed by the counterpart entry. If no version of this record is the write-off
			// side, the write-off entry is the other party; otherwise the buyer entry is.
			if (!acctRefIds.contains(row.getLong("writeoffentry"))) {
				map.computeIfAbsent(row.getLong("writeoffentry"), v -> new ArrayList<>(2)).add(rcpLog);
			} else {
				map.computeIfAbsent(row.getLong("buyerentry"), v -> new ArrayList<>(2)).add(rcpLog);
			}

		}
		// The unioned set is closed first and then both source sets.
		ds.close();
		buyerDs.close();
		writeOffDs.close();
		return map;
	}

	public static String doUnWriteOff(ReciprocalRecord srcRecord, Map<Long, ReciprocalRecord> tgtRecords) {
		// All record ids and their voucher ids are collected; the records passed in supply only
		// ids and vouchers, because the balances are reloaded inside the transaction.
		List<Long> vchids = new ArrayList<>(tgtRecords.size() + 1);
		Set<Long> recordIds = new HashSet<>(tgtRecords.size() + 1);
		Long srcRecordId = srcRecord.getId();
		recordIds.add(srcRecordId);
		vchids.add(srcRecord.getVoucherId());
		for (ReciprocalRecord record : tgtRecords.values()) {
			recordIds.add(record.getId());
			vchids.add(record.getVoucherId());
		}
		List<String> operationMsgs = new ArrayList<>();
		Map<AccountGroup, Pair<Set<Long>, Set<Long>>> acctGroupMap = new HashMap<>(1);
		// A separate transaction. A missing source or an empty target set only adds a message,
		// while any exception is logged, rolled back and rethrown as a system-error
		// KDBizException.
		try (TXHandle handler = TX.requiresNew()) {
			try {
				lockVoucher(vchids);
				Map<Long, ReciprocalRecord> recordMap = queryRecordsById(recordIds, acctGroupMap);
				// Runs for the account groups that queryRecordsById just collected, inside the
				// transaction and before any balance changes.
				UnAcccurrentUpdateUtil.ongoingCalculateAccount(acctGroupMap);
				// Removing the source leaves only the targets in recordMap, which then replaces
				// the caller's map.
				srcRecord = recordMap.remove(srcRecordId);
				tgtRecords = recordMap;
				if (srcRecord != null && !tgtRecords.isEmpty()) {
					// Logs are keyed by counterpart id and doUnWriteOffLogic looks them up by
					// target id, so only logs between the source and the given targets are
					// reversed.
					Map<Long, List<ReciprocalLog>> map = queryOppReciprocalLog(srcRecord);
					List<Long> logIds = doUnWriteOffLogic(srcRecord, tgtRecords, map);
					String logMsg = delReciprocalLog(logIds);
					operationMsgs.add(logMsg);
					Map<Long, ReciprocalRecord> records = new HashMap<>();
					records.put(srcRecord.getId(), srcRecord);
					records.putAll(tgtRecords);
					// false writes 0 as the write-off person for every rewritten row.
					String recordMsg = reWriteReciprocalRecord(records, false);
					operationMsgs.add(recordMsg);
				} else {
					operationMsgs.add(ResManager.loadKDString("选择的核销记录不存在，可能已被删除。",
							"ReciprocalUtils_1", "fi-gl-common", new Object[0]));
				}
			} catch (Exception e) {
				handler.markRollback();
				logger.error(e.getMessage(), e);
				throw new KDBizException(e, BosErrorCode.systemError);
			}
		}
		// Reached only after the transaction has closed without an exception, because any failure
		// was rethrown above.
		UnAcccurrentUpdateUtil.asyncCalAndDeleteStatus(acctGroupMap);
		return String.join(",", operationMsgs.toArray(new String[] {}));
	}

	public static String doUnWriteOff(List<Long> logIdList) {
		// Partitions of 2000 log ids, each handled in its own transaction; earlier partitions stay
		// committed if a later one fails. The account-group map accumulates across partitions, and
		// the asynchronous step runs once at the end.
		List<List<Long>> logIdsPartition = Lists.partition(logIdList, 2000);
		List<String> operationMsgs = new ArrayList<>(8);
		Map<AccountGroup, Pair<Set<Long>, Set<Long>>> acctGroupMap = new HashMap<>(1);
		for (List<Long> logIds : logIdsPartition) {
			List<ReciprocalLog> logs = queryLogInfo(logIds);
			// Both sides of each log are gathered, so recordMap holds buyer and write-off records
			// under their ids.
			Set<Long> entryIds = new HashSet<>(logs.size() * 2);
			for (ReciprocalLog log : logs) {
				entryIds.add(log.getBuyerEntryId());
				entryIds.add(log.getWriteOffEntryId());
			}
			Set<Long> vchIds = new HashSet<>();
			// This first read happens outside the transaction only to find which vouchers to lock.
			Map<Long, ReciprocalRecord> recordMap = queryRecordsById(entryIds, acctGroupMap);
			UnAcccurrentUpdateUtil.ongoingCalculateAccount(acctGroupMap);
			recordMap.values().forEach(p -> vchIds.add(p.getVoucherId()));
			try (TXHandle handler = TX.requiresNew()) {
				try {
					lockVoucher(new ArrayList<>(vchIds));
					// Records and logs are read again after locking, so changes made between the
					// first read and the lock are used.
					recordMap = queryRecordsById(entryIds, acctGroupMap);
					logs = queryLogInfo(logIds);
					List<Long> delLogIds = new ArrayList<>();
					unWriteOffRecord(logs, recordMap, operationMsgs, delLogIds);
					String logMsg = delReciprocalLog(delLogIds);
					operationMsgs.add(logMsg);
					String recordMsg = reWriteReciprocalRecord(recordMap, false);
					operationMsgs.add(recordMsg);
				} catch (Exception e) {
					handler.markRollback();
					throw e;
				}
			}
		}
		UnAcccurrentUpdateUtil.asyncCalAndDeleteStatus(acctGroupMap);
		return String.join(",", operationMsgs.toArray(new String[] {}));
	}

	private static void unWriteOffRecord(List<ReciprocalLog> logs, Map<Long, ReciprocalRecord> recordMap,
			List<String> operationMsgs, List<Long> delLogIds) {
		// Bill numbers are fetched once for all vouchers of the records, for the operation-log
		// text.
		Map<Long, String> billnoMap = queryVchBillNoMap(recordMap);
		List<AppLogInfo> appLogInfos = new ArrayList<>(8);
		for (ReciprocalLog log : logs) {
			ReciprocalRecord srcRecord = recordMap.get(log.getBuyerEntryId());
			ReciprocalRecord tgtRecord = recordMap.get(log.getWriteOffEntryId());
			// If either side of a log is missing, a message is added and the log is left in place,
			// because only restored logs are added to delLogIds.
			if (srcRecord == null || tgtRecord == null) {
				// 不存在记录
				operationMsgs.add(ResManager.loadKDString("选择的核销记录不存在，可能已被删除。",
						"ReciprocalUtils_1", "fi-gl-common", new Object[0]));
			} else {

				unWriteOffRecordAmount(log, srcRecord, tgtRecord);
				delLogIds.add(log.getId());
				appLogInfos.add(getAppLogInfo(billnoMap, log, srcRecord, tgtRecord));
			}
		}
		// The operation-log batch is written even when no log was restored.
		OpLogHelper opLogHelper = new OpLogHelper();
		opLogHelper.addBatchOperateLog(appLogInfos);
	}

	private static List<ReciprocalLog> queryLogInfo(List<Long> logIds) {
		List<ReciprocalLog> logs = new ArrayList<>();
		// Ordered by id descending; the reversal itself does not depend on this order because each
		// log adds back a fixed amount.
		try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalUtils.doUnWriteOff", "gl_reciprocal_log",
				"id,buyerentry,writeoffentry,amount,amountfor",
				new QFilter[] { new QFilter("id", "in", logIds) }, "id desc")) {
			while (dSet.hasNext()) {
				Row row = dSet.next();
				ReciprocalLog log = new ReciprocalLog();
				log.setId(row.getLong("id"));
				log.setBuyerEntryId(row.getLong("buyerentry"));
				log.setWriteOffEntryId(row.getLong("writeoffentry"));
				log.setAmount(row.getBigDecimal("amount"));
				log.setAmountFor(row.getBigDecimal("amountfor"));
				logs.add(log);
			}
		}
		return logs;
	}

	private static List<Long> doUnWriteOffLogic(ReciprocalRecord srcRecord,
			Map<Long, ReciprocalRecord> tgtRecords, Map<Long, List<ReciprocalLog>> map) {
		// Returns the ids of every log that was reversed, for the caller to delete. A target with
		// no logs is skipped, and several logs for one pair are each reversed against the same two
		// records.
		Map<Long, String> billnoMap = queryVchBillNoMap(srcRecord, tgtRecords);
		List<AppLogInfo> appLogInfos = new ArrayList<>(8);
		List<Long> lstLogs = new ArrayList<>(tgtRecords.size());
		for (ReciprocalRecord targetRecord : tgtRecords.values()) {
			List<ReciprocalLog> logs = map.get(targetRecord.getId());
			if (logs == null || logs.isEmpty()) {
				continue;
			}

			for (ReciprocalLog log : logs) {
				unWriteOffRecordAmount(log, srcRecord, targetRecord);
				lstLogs.add(log.getId());
				appLogInfos.add(getAppLogInfo(billnoMap, log, srcRecord, targetRecord));
			}
		}
		OpLogHelper opLogHelper = new OpLogHelper();
		opLogHelper.addBatchOperateLog(appLogInfos);
		return lstLogs;
	}

	private static void unWriteOffRecordAmount(ReciprocalLog log, ReciprocalRecord srcRecord,
			ReciprocalRecord targetRecord) {
		// 回退核销金额
		BigDecimal writeOffAmt = log.getAmount();
		BigDecimal writeOffAmtFor = log.getAmountFor();
		srcRecord.addBalLocal(writeOffAmt);
		srcRecord.addBalFor(writeOffAmtFor);
		targetRecord.addBalLocal(writeOffAmt);
		targetRecord.addBalFor(writeOffAmtFor);
		// 设置核销状态
		if (srcRecord.getAmountBalFor().compareTo(srcRecord.getAmountFor()) == 0
				&& srcRecord.getAmountBal().compareTo(srcRecord.getAmount()) == 0) {
			srcRecord.setStatus(STATUS_NOT_WRITEOFF);
		} else {
			srcRecord.setStatus("1");
		}
		if (targetRecord.getAmountBalFor().compareTo(targetRecord.getAmountFor()) == 0
				&& targetRecord.getAmountBal().compareTo(targetRecord.getAmount()) == 0) {
			targetRecord.setStatus(STATUS_NOT_WRITEOFF);
		} else {
			targetRecord.setStatus("1");
		}
	}

	private static String delReciprocalLog(Collection<Long> logIds) {
		// Runs the delete operation on gl_reciprocal_log for the given ids and returns a localized
		// success message.
		OperationResult result = OperationServiceHelper.executeOperate("delete", "gl_reciprocal_log",
				logIds.toArray(new Long[0]), OperateOption.create());
		// A failed delete throws, so the caller rolls back the balances it has restored.
		if (result.isSuccess()) {
			return ResManager.loadKDString("核销日志删除成功。", "ReciprocalUtils_2", "fi-gl-common", new Object[0]);
		}
		throw new KDBizException(String.format(
				ResManager.loadKDString("删除核销日志失败：%s。", "ReciprocalUtils_3", "fi-gl-common", new Object[0]),
				result.getMessage()));
	}

	public static String doWriteOff(List<Long> vchids, Map<Long, Long> recordAndOppRecordMap) {
		// Every key and value of the map is a record id; the map pairs a source record with its
		// opposite record.
		Set<Long> recordIds = new HashSet<>(recordAndOppRecordMap.size() * 2);
		for (Map.Entry<Long, Long> entry : recordAndOppRecordMap.entrySet()) {
			recordIds.add(entry.getKey());
			recordIds.add(entry.getValue());
		}
		List<String> operationMsgs = new ArrayList<>();
		Map<AccountGroup, Pair<Set<Long>, Set<Long>>> acctGroupMap = new HashMap<>(1);
		// TX.required joins a transaction already open in the caller, whereas the reverse
		// write-off paths always open a new one. Failures mark a rollback and are rethrown
		// unchanged.
		try (TXHandle handler = TX.required()) {
			try {
				// The caller supplies the voucher ids to lock; they are not derived from the
				// records here.
				lockVoucher(vchids);
				Map<Long, ReciprocalRecord> recordMap = queryRecordsById(recordIds, acctGroupMap);
				UnAcccurrentUpdateUtil.ongoingCalculateAccount(acctGroupMap);
				ReciprocalContext context = new ReciprocalContext();
				for (Map.Entry<Long, Long> entry : recordAndOppRecordMap.entrySet()) {
					ReciprocalRecord srcRecord = recordMap.get(entry.getKey());
					ReciprocalRecord tgtRecord = recordMap.get(entry.getValue());
					// Invalid pairs are skipped, and the pairs that pass accumulate logs and
					// changed records in the shared context.
					if (!checkRecordValidate(srcRecord, tgtRecord, operationMsgs)) {
						continue;
					}
					RcpWriteOffUtils.generateWriteOffLog(srcRecord, tgtRecord, context, Boolean.FALSE);
				}
				List<ReciprocalLog> saveLogs = context.getReciprocalLogs();
				if (!saveLogs.isEmpty()) {
					// Logs are saved before balances are rewritten, so a failed log save leaves
					// the records unchanged.
					String logMsg = saveReciprocalLog(saveLogs);
					operationMsgs.add(logMsg);
				}

				// A record that appears in several pairs collapses to one entry, and the last
				// occurrence in the success list wins.
				Map<Long, ReciprocalRecord> reWriteRecords = context.getSuccessRecords().stream()
						.collect(Collectors.toMap(ReciprocalRecord::getId, x -> x, (oldVal, newVal) -> newVal));
				if (!reWriteRecords.isEmpty()) {
					// true stores the current user as the write-off person for each rewritten row.
					String recordMsg = reWriteReciprocalRecord(reWriteRecords, true);
					operationMsgs.add(recordMsg);
				}

			} catch (Exception e) {
				handler.markRollback();
				throw e;
			}
		}
		UnAcccurrentUpdateUtil.asyncCalAndDeleteStatus(acctGroupMap);
		return String.join(",", operationMsgs.toArray(new String[] {}));
	}

	private static Boolean checkRecordValidate(ReciprocalRecord srcRecord, ReciprocalRecord tgtRecord,
			List<String> operationMsgs) {
		if (srcRecord == null || tgtRecord == null) {
			return Boolean.FALSE;
		}
		if (srcRecord.getId().equals(tgtRecord.getId())) {
			return Boolean.FALSE;
		}
		if ("2".equals(srcRecord.getStatus())
				|| "2".equals(tgtRecord.getStatus())) {
			// 已核销、跳过
			operationMsgs
					.add(String.format(
							ResManager.loadKDString("核销记录%1$s，%2$s已存在完全核销，不允许核销。", "ReciprocalUtils_4",
									"fi-gl-common", new Object[0]),
							srcRecord.getId(), tgtRecord.getId()));
			return Boolean.FALSE;
		} else if (!srcRecord.getAccount().equals(tgtRecord.getAccount())
				|| !srcRecord.getAssgrp().equals(tgtRecord.getAssgrp())
				|| !srcRecord.getCurrency().equals(tgtRecord.getCurrency())
				|| !srcRecord.getBizNum().equals(tgtRecord.getBizNum())) {
			// 科目、币种、核算维度、业务编号存在不相同，不允许核销
			operationMsgs.add(String.format(
					ResManager.loadKDString("核销记录%1$s，%2$s科目、币种、核算维度、业务编号存在不相同，不允许核销。", "ReciprocalUtils_6",
							"fi-gl-common", new Object[0]),
					srcRecord.getId(), tgtRecord.getId()));
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	public static void lockVoucher(List<Long> vchids) {
		// Delegates to GLUtil.lockVouchers; every write-off path here calls it before reloading
		// records.
		GLUtil.lockVouchers(vchids);
	}

	/**
	 * 构建一条核销日志
	 */
	protected static ReciprocalLog buildReciprocalLog(ReciprocalRecord buyerRecord, ReciprocalRecord writeOffRecord,
													  BigDecimal writeOffAmount, BigDecimal writeOffAmountFor) {
		// Every dimension field comes from buyerRecord, and writeOffRecord contributes only its
		// id, so the caller decides which side counts as the buyer. The write-off date is the
		// current server time and the writer is the current user.
		ReciprocalLog rcpLog = new ReciprocalLog();
		rcpLog.setOrg(buyerRecord.getOrg());
		rcpLog.setBookType(buyerRecord.getBookType());
		rcpLog.setPeriod(buyerRecord.getPeriod());
		rcpLog.setWriteOffDate(TimeServiceHelper.now());
		rcpLog.setAcctTable(buyerRecord.getAccountTable());
		rcpLog.setAccount(buyerRecord.getAccount());
		rcpLog.setAssgrp(buyerRecord.getAssgrp());
		rcpLog.setCurrency(buyerRecord.getCurrency());
		rcpLog.setLocalCurrency(buyerRecord.getLocalCurrency());
		rcpLog.setAmount(writeOffAmount);
		rcpLog.setAmountFor(writeOffAmountFor);
		// 买方
		rcpLog.setBuyerEntryId(buyerRecord.getId());
		// 卖方
		rcpLog.setWriteOffEntryId(writeOffRecord.getId());
		rcpLog.setWriter(ContextUtil.getUserId());
		return rcpLog;
	}

	private static String saveReciprocalLog(List<ReciprocalLog> logs) {

		// Each log becomes a new gl_reciprocal_log entity with the same fields that
		// buildReciprocalLog filled.
		DynamicObjectType logType = EntityMetadataCache.getDataEntityType("gl_reciprocal_log");
		List<DynamicObject> lstSaveDatas = new ArrayList<>(logs.size());
		for (ReciprocalLog log : logs) {
			DynamicObject saveObj = (DynamicObject) logType.createInstance();
			saveObj.set("org", log.getOrg());
			saveObj.set("booktype", log.getBookType());
			saveObj.set("period", log.getPeriod());
			saveObj.set("writeoffdate", log.getWriteOffDate());
			saveObj.set("accounttable", log.getAcctTable());
			saveObj.set("account", log.getAccount());
			saveObj.set("assgrp", log.getAssgrp());
			saveObj.set("currency", log.getCurrency());
			saveObj.set("amountfor", log.getAmountFor());
			saveObj.set("localcurrency", log.getLocalCurrency());
			saveObj.set("amount", log.getAmount());
			// 买方
			saveObj.set("buyerentry", log.getBuyerEntryId());
			// 卖方
			saveObj.set("writeoffentry", log.getWriteOffEntryId());
			saveObj.set("writer", log.getWriter());
			// writeofftype is "0" for every log saved by this method.
			saveObj.set("writeofftype", "0");

			lstSaveDatas.add(saveObj);
		}
        
        // A failed save throws, so the caller rolls back the balances it would write off.
        OperationResult result = OperationServiceHelper.executeOperate("save", "gl_reciprocal_log", lstSaveDatas.toArray(new DynamicObject[0]), OperateOption.create());

        if (result.isSuccess()) {
            return ResManager.loadKDString("核销日志保存成功。", "ReciprocalUtils_8", "fi-gl-common");
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("核销日志保存失败：%s。", "ReciprocalUtils_9", "fi-gl-common"),
                    result.getMessage()));
        }
	}

	private static String reWriteReciprocalRecord(Map<Long, ReciprocalRecord> records, boolean isWriteOff) {
		// All rows updated in one call share the same modify time.
		Date modifyDate = TimeServiceHelper.now();
		List<Object[]> updateParams = new ArrayList<>(8);
		Long zeroId = Long.valueOf(0);
		for (ReciprocalRecord record : records.values()) {
			// Rows whose masterid is 0 are left out of the update, because the SQL selects rows by
			// FMASTERID.
			if (record.getMasterId().equals(zeroId)) {
				// masterid 为 0，忽略该行
				continue;
			}
			updateParams.add(new Object[] { record.getAmountBal(), record.getAmountBalFor(), record.getStatus(),
					modifyDate, isWriteOff ? ContextUtil.getUserId() : Long.valueOf(0), record.getMasterId() });
		}
		// The batch runs on the gl route; the success message is returned even when no row
		// qualified.
		if (!updateParams.isEmpty()) {
			DB.executeBatch(new DBRoute("gl"),
					UPDATE_ACCCURRENT_SQL,
					updateParams);
		}
		return ResManager.loadKDString("往来账记录反写成功。", "ReciprocalUtils_10", "fi-gl-common");
	}


	public static Map<String, Long> saveNewAssgrpVal(List<FlexEntireData> flexEntireDatas) {
		// A transient entity type points the flex save at table T_GL_ASSIST on the gl route.
		// queryReciprocalAssgrp reads the result keyed by the concatFlexData string of each saved
		// value.
		MainEntityType mainEntity = new MainEntityType();
		mainEntity.setAlias("T_GL_ASSIST");
		mainEntity.setDBRouteKey("gl");
		return FlexSaveService.batchSaveFlexData(mainEntity, flexEntireDatas);
	}

	public static FlexEntireData buildFlexEntireData(Map<String, Object> flexFieldValueMap) {
		// A String value is typed STRING and any other value is typed LONG. The index comes from
		// the cached flexfield map and stays unset for unknown fields, and null values are
		// dropped. For {f1: 5L, f2: "A"} the result holds f1 as LONG and f2 as STRING.
		Map<String, Integer> map = getFlexIndexCache();
		FlexEntireData flexEntireData = new FlexEntireData();
		List<FlexData> flexDatas = new ArrayList<>();
		for (Entry<String, Object> entry : flexFieldValueMap.entrySet()) {
			String flexField = entry.getKey();
			Object value = entry.getValue();
			FlexData flexData = flexEntireData.new FlexData();
			if (value instanceof String) {
				flexData.setDbType(FlexFieldDataType.STRING);
			} else {
				flexData.setDbType(FlexFieldDataType.LONG);
			}
			if (null != map.get(flexField)) {
				flexData.setIndex(map.get(flexField));
			}

			flexData.setPropId(flexField);
			flexData.setValue(value);
			if (value != null) {
				flexDatas.add(flexData);
			}
		}
		flexEntireData.setFlexDatas(flexDatas);
		return flexEntireData;
	}

	private static Map<String, Integer> getFlexIndexCache() {
		// One map per thread cache, loaded with every row of bd_asstacttype, since the query has
		// no filter; later calls reuse it without querying again.
		Map<String, Integer> map = ThreadCache.get("flexproperty-index");
		if (map == null) {
			map = new HashMap<>(50);
			DataSet ds = QueryServiceHelper.queryDataSet("kd.fi.gl.reciprocal.ReciprocalUtils.getFlexIndexCache", "bd_asstacttype", "flexfield,index", null, null);
			for (Row row : ds) {
				map.put(row.getString("flexfield"), row.getInteger("index"));
			}
			ds.close();
			ThreadCache.put("flexproperty-index", map);
		}
		return map;
	}

	public static Long rebuildAssgrpId(Map<String, Object> flexFieldValueMap) {
		// Unlike buildFlexEntireData, only Long or Integer values are typed LONG and String values
		// STRING; any other type is left without a type. The single value is saved directly
		// through FlexService.saveFlexData and its id is returned.
		Map<String, Integer> map = getFlexIndexCache();
		List<FlexData> flexDatas = new ArrayList<>();
		FlexEntireData flexEntireData = new FlexEntireData();
		for (Entry<String, Object> entry : flexFieldValueMap.entrySet()) {
			String flexField = entry.getKey();
			Object value = entry.getValue();
			FlexData flexData = flexEntireData.new FlexData();
			if (value instanceof Long || value instanceof Integer) {
				flexData.setDbType(FlexFieldDataType.LONG);
			} else if (value instanceof String) {
				flexData.setDbType(FlexFieldDataType.STRING);
			}
			if (null != map.get(flexField)) {
				flexData.setIndex(map.get(flexField));
			}

			flexData.setPropId(flexField);
			flexData.setValue(value);
			if (value != null) {
				flexDatas.add(flexData);
			}
		}
		flexEntireData.setFlexDatas(flexDatas);

		MainEntityType mainEntity = new MainEntityType();
		mainEntity.setAlias("T_GL_ASSIST");
		mainEntity.setDBRouteKey("gl");
		return FlexService.saveFlexData(mainEntity, flexEntireData);
	}

	/**
	 * 加载方案
	 */
	public static List<ReciprocalScheme> loadRcpSchemes(FilterInfo filterInfo) {
		// The org stays 0 when the filter has no parentOrg condition.
		long orgId = 0;
		QFilter pOrgF = filterInfo.getCommFilter().get("parentOrg");
		if (pOrgF != null) {
			orgId = Long.parseLong(pOrgF.getValue().toString());
		}

		Long actTableId = filterInfo.getLong("accounttable");
		Long currencyId = Long.valueOf(0);
		String curStr = filterInfo.getString("currency");
		// "allcurrency" and "basecurrency" map to currency 0, which loadReciScheme treats as
		// matching any currency; any other text is parsed as an id and throws if it is not
		// numeric.
		if (!"allcurrency".equals(curStr) && !"basecurrency".equals(curStr)) {
			currencyId = Long.valueOf(curStr);
		}

		List<Long> accountids = new ArrayList<>();
		FilterItemInfo itemInfo = filterInfo.getFilterItem("account");
		// If the account item is missing, the list stays empty and no scheme is loaded. An item
		// with a null value falls back to every leaf reciprocal-check account of the account
		// table.
		if (itemInfo != null) {
			List<DynamicObject> value = (List<DynamicObject>) itemInfo.getValue();
			if (value != null) {// 选择了科目属性
				for (DynamicObject dyn : value) {
					accountids.add(Long.valueOf(dyn.getLong("masterid")));
				}
			} else {// 未选择科目属性则取核算类型为 [往来核算] 的所有末级科目
				List<QFilter> filters = new ArrayList<>();
				filters.add(new QFilter("accounttable", "=", actTableId));
				filters.add(new QFilter("isleaf", "=", Boolean.TRUE));
				// 往来核算
				filters.add(new QFilter("accheck", "=", "1"));
				try (DataSet dSet = QueryServiceHelper.queryDataSet(ReciprocalUtils.class.getName(),
						"bd_accountview", "masterid", filters.toArray(new QFilter[0]), null)) {
					while (dSet.hasNext()) {
						accountids.add(dSet.next().getLong("masterid"));
					}
				}
			}
		}

		return loadRcpSchemes(Long.valueOf(orgId), actTableId, accountids, currencyId);
	}

	/**
	 * 加载方案
	 */
	public static List<ReciprocalScheme> loadRcpSchemes(Long orgId, Long acctTableId, Iterable<Long> accountids,
			Long currencyId) {
		// Enabled schemes for the org and account table, limited to write-off way "2" or "0", are
		// loaded once. The best match for each account is then merged by scheme id, so several
		// accounts can share one scheme object.
		Map<Long, ReciprocalScheme> schemes = new HashMap<>();
		ReciprocalScheme scheme;
		DynamicObjectCollection schemeCollection = getScheDynamicObjects(orgId, acctTableId);
		for (Long account : accountids) {
			ReciprocalScheme curScheme = loadReciScheme(account, currencyId, schemeCollection);
			if (curScheme == null) {
				continue;
			}
			scheme = schemes.get(curScheme.getId());
			if (scheme == null) {
				scheme = curScheme;
				schemes.put(scheme.getId(), scheme);
			}
			// The scheme's org is overwritten with the requested org, not the org stored on the
			// scheme row.
			scheme.setOrg(orgId);
			// Account 0 and currency 0 are never added to the lists, and a value already in a list
			// is not added twice.
			if (account != 0L && !scheme.getAccountList().contains(account)) {
				scheme.getAccountList().add(account);
			}
			if (currencyId != 0L && !scheme.getCurrencyList().contains(currencyId)) {
				scheme.getCurrencyList().add(currencyId);
			}
		}

		List<ReciprocalScheme> schemesList = new ArrayList<>(schemes.size());
		for (ReciprocalScheme reScheme : schemes.values()) {
			schemesList.add(reScheme);
		}
		return schemesList;
	}

	private static DynamicObjectCollection getScheDynamicObjects(Long orgId, Long acctTableId) {
		String selectFields = "id,number,name,useorg org,writeoffmode,verifiorder,reverordersamedire,verifidiffbusino,noverifibusinoempty,moneyequacanverfi,excluunpostvoucher, account.fbasedataid.masterid account, currency.fbasedataid currency,voucherfilterjson,equalamountpriority";
		List<QFilter> filters = new ArrayList<>(8);
		QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("gl_reciprocal_scheme", orgId);
		if (orgFilter != null) {
			filters.add(orgFilter);
		}

		filters.add(new QFilter("accounttable", "=", acctTableId));
		filters.add(new QFilter("enable", "=", "1"));
		filters.add(ReciprocalUtils.getWriteOffWayFilter("2"));

		// Each returned row is one scheme and account and currency combination, because the select
		// flattens the account and currency base-data entries.
		DynamicObjectCollection schemeCollection = QueryServiceHelper.query("gl_reciprocal_scheme", selectFields, filters.toArray(new QFilter[0]), null);
		return schemeCollection;
	}

	/**
	 * 加载方案
	 */
	public static ReciprocalScheme loadRcpScheme(Long orgId, Long acctTableId, Long accountid, Long currencyId) {
		ReciprocalScheme rstScheme = null;
		String selectFields = "id,number,name,useorg org,verifiorder,reverordersamedire,equalamountpriority,verifidiffbusino,noverifibusinoempty,moneyequacanverfi,excluunpostvoucher, account.fbasedataid.masterid account, currency.fbasedataid currency,voucherfilterjson,writeoffmode";
		List<QFilter> filters = getSchemeFilter(orgId, acctTableId, accountid, currencyId);
		// The filter already admits schemes without an account or currency, and the loop keeps the
		// highest level. A tie keeps the first row read, because only a strictly higher level
		// replaces the current choice.
		try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalUtils.loadRcpScheme", "gl_reciprocal_scheme", selectFields, filters.toArray(new QFilter[0]), null)) {
			int matchLevel = 0;
			while (dSet.hasNext()) {
				Row row = dSet.next();
				long account = row.getLong("account");
				long currency = row.getLong("currency");
				Integer level = getSchemePriorityLevel(account, currency);
				if (level.intValue() > matchLevel) {
					matchLevel = level.intValue();
					rstScheme = buildScheme(row);
				}
			}
		}
		return rstScheme;
	}

	/**
	 * 获取方案
	 */
	public static ReciprocalScheme loadReciScheme(Long accountid, Long currencyId,
			DynamicObjectCollection schemeCollection) {
		ReciprocalScheme rstScheme = null;
		int matchLevel = 0;
		for (DynamicObject schDynamicObj : schemeCollection) {
			long account = schDynamicObj.getLong("account");
			long currency = schDynamicObj.getLong("currency");
			boolean matched = false;
			// Four ways to match: account and currency (currencyId 0 accepts any currency),
			// account only, currency only (again with 0 as any), or neither set. Example: for
			// account 100 and currencyId 0, rows (100, 7) at level 4 and (0, 0) at level 1 both
			// match, and (100, 7) is chosen.
			if (account != 0L && account == accountid.longValue() && currency != 0L
					&& (currency == currencyId.longValue() || currencyId.longValue() == 0L)) {
				matched = true;
			} else if (account != 0L && account == accountid.longValue() && currency == 0L) {
				matched = true;
			} else if (account == 0L && currency != 0L
					&& (currency == currencyId.longValue() || currencyId.longValue() == 0L)) {
				matched = true;
			} else if (account == 0L && currency == 0L) {
				matched = true;
			}
			if (!matched) {
				continue;
			}
			Integer level = getSchemePriorityLevel(account, currency);
			if (level.intValue() > matchLevel) {
				matchLevel = level.intValue();
				rstScheme = buildSchemeByDynamicObject(schDynamicObj);
			}
		}

		return rstScheme;
	}

	private static Integer getSchemePriorityLevel(long account, long currency) {
		// Account plus currency scores 4, account alone 3, currency alone 2, and neither 1. A
		// negative id scores 0, which the loaders never choose because they need a level above 0.
		Integer level = Integer.valueOf(0);
		if (account > 0 && currency > 0) {// 科目+币别
			level = Integer.valueOf(LEVEL_FOUR);
		} else if (account > 0 && currency == 0) {// 科目
			level = Integer.valueOf(LEVEL_THREE);
		} else if (account == 0 && currency > 0) {// 币别
			level = Integer.valueOf(LEVEL_TWO);
		} else if (account == 0 && currency == 0) {// 默认方案
			level = Integer.valueOf(LEVEL_ONE);
		}
		return level;
	}

	private static List<QFilter> getSchemeFilter(Long orgId, Long acctTableId, Long accountid, Long currencyId) {
		// A concrete account or currency also admits schemes that leave that field empty, while 0
		// admits only the empty ones. Only enabled schemes for write-off way "1" or "0" pass.
		List<QFilter> filters = new ArrayList<>();
		QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("gl_reciprocal_scheme", orgId);
		if (orgFilter != null) {
			filters.add(orgFilter);
		}

		filters.add(new QFilter("accounttable", "=", acctTableId));
		if (accountid.longValue() != 0) {
			filters.add(new QFilter("account.fbasedataid.masterid", "=", accountid)
					.or(new QFilter("account.fbasedataid", "is null", null)));
		} else {
			filters.add(new QFilter("account.fbasedataid", "is null", null));
		}

		if (currencyId.longValue() != 0) {
			filters.add(new QFilter("currency.fbasedataid", "=", currencyId)
					.or(new QFilter("currency.fbasedataid", "is null", null)));
		} else {
			filters.add(new QFilter("currency.fbasedataid", "is null", null));
		}

		filters.add(new QFilter("enable", "=", "1"));
		filters.add(ReciprocalUtils.getWriteOffWayFilter("1"));
		return filters;
	}

	/**
	 * 查询核销方案
	 * 
	 * @param orgId 组织 ID
	 * @param acctTableId 科目表 ID
	 * @param accountMasterIdList 科目 masterid 列表，为空时只取未指定科目的方案
	 * @param currencyIdList 币别 ID 列表，为 null 时不按币别过滤，为空时只取未指定币别的方案
	 * @param writeOffWay 适用核销方式，传 null 不过滤；传 1 或 2 时同时包含适用方式为 0 的方案
	 * @return {@linkplain DynamicObject[]} 核销方案数组
	 */
	public static DynamicObject[] querySchemes(long orgId, long acctTableId, List<Long> accountMasterIdList,
			List<Long> currencyIdList, String writeOffWay) {
		List<QFilter> qFilterList = new ArrayList<>(16);
		qFilterList.add(BaseDataServiceHelper.getBaseDataFilter("gl_reciprocal_scheme", orgId));
		qFilterList.add(new QFilter("accounttable", "=", acctTableId));
		qFilterList.add(new QFilter("enable", "=", "1"));
		// 科目
		if (accountMasterIdList != null && !accountMasterIdList.isEmpty()) {
			qFilterList.add(new QFilter("account.fbasedataid.masterid", "in", accountMasterIdList)
			.or(new QFilter("account.fbasedataid", "is null", null)));
		} else {
			qFilterList.add(new QFilter("account.fbasedataid", "is null", null));
		}
		// 币别
		if (currencyIdList != null && !currencyIdList.isEmpty()) {
			qFilterList.add(new QFilter("currency.fbasedataid", "in", currencyIdList)
			.or(new QFilter("currency.fbasedataid", "is null", null)));
		} else if (currencyIdList != null && currencyIdList.isEmpty()) {
			qFilterList.add(new QFilter("currency.fbasedataid", "is null", null));
		}
		// 核销方式
		if ("1".equals(writeOffWay)) {
			qFilterList.add(ReciprocalUtils.getWriteOffWayFilter("1"));
		} else if ("2".equals(writeOffWay)) {
			qFilterList.add(ReciprocalUtils.getWriteOffWayFilter("2"));
		}
		return BusinessDataServiceHelper
				.load("gl_reciprocal_scheme",
						SCHEME_SELECT_FIELDS,
						qFilterList.toArray(new QFilter[0]));
	}

	/**
	 * 获取适用不同核销方式的核销方案的过滤器
	 * 
	 * @param writeoffWay 核销方式，只允许 1 或 2
	 * @return {@linkplain QFilter} 核销方案过滤器
	 */
	public static QFilter getWriteOffWayFilter(String writeoffWay) {
		// Any value other than "1" or "2" throws. For "1" the filter is writeoffway in ("1", "0").
		if (!"1".equals(writeoffWay) && !"2".equals(writeoffWay)) {
			throw new KDBizException(
					ResManager.loadKDString("适用核销方式有误。", "ReciprocalUtils_17", "fi-gl-common"));
		}
		List<String> writeOffWayTypes = new ArrayList<>(2);
		writeOffWayTypes.add(writeoffWay);
		// 0：适用于全部核销方式
		writeOffWayTypes.add("0");
		return new QFilter("writeoffway", "in", writeOffWayTypes);
	}

    private static ReciprocalScheme buildScheme(Row row) {
        // Only the ORDER write-off mode copies the ordering options from the row; other modes keep
        // the defaults of a new ReciprocalScheme. setWriteOffMode takes the stored text and
        // getWriteOffMode is compared with the enum constant.
        ReciprocalScheme scheme = new ReciprocalScheme();
        scheme.setId(row.getLong("id"));
        scheme.setNumber(row.getString("number"));
        scheme.setOrg(row.getLong("org"));
        scheme.setAccountList(new ArrayList<>());
        scheme.setCurrencyList(new ArrayList<>());
        scheme.setWriteOffMode(row.getString("writeoffmode"));
        if(scheme.getWriteOffMode() == WriteOffMode.ORDER) {
            scheme.setVerifiOrder(row.getString("verifiorder"));
            scheme.setReverOrderSameDire(row.getBoolean("reverordersamedire"));

            scheme.setEqualamountpriority(row.getBoolean("equalamountpriority"));
            scheme.setVerifiDiffBusiNo(row.getBoolean("verifidiffbusino"));
            scheme.setNoVerifiBusiNoEmpty(row.getBoolean("noverifibusinoempty"));
            scheme.setEquaCanVerfi(row.getBoolean("moneyequacanverfi"));
            scheme.setExcludeUnPostVoucher(row.getBoolean("excluunpostvoucher"));
            scheme.setVoucherFilterJson(row.getString("voucherfilterjson"));
        }

        return scheme;

    }

    private static ReciprocalScheme buildSchemeByDynamicObject(DynamicObject row) {
        // Same mapping as buildScheme, but read from a queried DynamicObject, with lists pre-sized
        // to 8.
        ReciprocalScheme scheme = new ReciprocalScheme();
        scheme.setId(row.getLong("id"));
        scheme.setNumber(row.getString("number"));
        scheme.setOrg(row.getLong("org"));
        scheme.setAccountList(new ArrayList<>(8));
        scheme.setCurrencyList(new ArrayList<>(8));
        scheme.setWriteOffMode(row.getString("writeoffmode"));
        if(scheme.getWriteOffMode() == WriteOffMode.ORDER) {
            scheme.setVerifiOrder(row.getString("verifiorder"));
            scheme.setReverOrderSameDire(row.getBoolean("reverordersamedire"));
            scheme.setVerifiDiffBusiNo(row.getBoolean("verifidiffbusino"));
            scheme.setNoVerifiBusiNoEmpty(row.getBoolean("noverifibusinoempty"));
            scheme.setEquaCanVerfi(row.getBoolean("moneyequacanverfi"));
            scheme.setExcludeUnPostVoucher(row.getBoolean("excluunpostvoucher"));
            scheme.setVoucherFilterJson(row.getString("voucherfilterjson"));
            scheme.setEqualamountpriority(row.getBoolean("equalamountpriority"));
        }
        return scheme;

    }

    public static Set<Long> queryEndInitOrgs(Set<Long> orgs, Long bookType, Set<Long> accountids) {
        // Returns the orgs that have an ended-init state for at least one of the given accounts
        // under this book type.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", orgs));
        filters.add(new QFilter("booktype", "=", bookType));
        filters.add(new QFilter("isendinit", "=", "1"));
        filters.add(new QFilter("account.masterid", "in", accountids));
        Set<Long> orgSet = new HashSet<>();
        try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalInitUtil.queryIsEndInitReciprocalInit", "gl_reci_init_state", "org", filters.toArray(new QFilter[0]), null)) {
            while (dSet.hasNext()) {
                Row row = dSet.next();
                orgSet.add(row.getLong("org"));
            }
        }
        return orgSet;
    }

    /**
     * 查询已结束初始化的对账科目的过滤条件
     *
     * @param orgs      组织
     * @param bookType  核算账薄类型
     * @return 按科目masterid过滤的条件
     */
    @Deprecated
    public static QFilter queryEndInitActFilter(Set<Long> orgs, Long bookType) {
        // The master ids are collected across all given orgs, and the returned filter tests the
        // queried entity's masterid against them.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", orgs));
        filters.add(new QFilter("booktype", "=", bookType));
        filters.add(new QFilter("isendinit", "=", "1"));
        Set<Long> masterIds = new HashSet<>();
        try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalInitUtil.queryIsEndInitReciprocalInit",
                "gl_reci_init_state", "account.masterid masterid", filters.toArray(new QFilter[0]), null)) {
            while (dSet.hasNext()) {
                Row row = dSet.next();
                masterIds.add(row.getLong("masterid"));
            }
        }
        return new QFilter("masterid", "in", masterIds);

    }


    /**
     * 获取账务引用科目之核算科目F7的过滤条件
     *
     * @param orgId           核算账簿组织ID
     * @param bookTypeId      核算账薄类型
     * @param accountTableId  科目表ID
     * @return F7的过滤条件
     */
    @Deprecated
    public static List<QFilter> getAccAccountFilter(Long orgId, Long bookTypeId, Long accountTableId) {
        // Starts from the reciprocal account F7 filter and returns it alone when the book or its
        // current period cannot be found. The current period's end date is the reference date for
        // every version check below.
        List<QFilter> acctFilters = new ArrayList<>(8);

        ReciprocalInitUtils.addReciprocalAccountF7Filter(acctFilters,orgId,accountTableId,true);

        Set<Long> acctIds = new HashSet<>(8);

        QFilter oldAcctFilter = null;
        Map<String, Long> masterAndIdMap = new HashMap<>(8);
        Map<Long, Set<Long>> parentAndIdMap = new HashMap<>(8);

        AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        if (Objects.isNull(accountBookInfo)) {
            return acctFilters;
        }

        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(accountBookInfo.getCurPeriodId(), "bd_period");
        if (period == null) {
            return acctFilters;
        }
        Date curPeriodDate = period.getDate("enddate");

        // 获取核算科目构成新的过滤
        try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalUtils.getAccAccountFilter", "bd_accountview", "id,masterid,startdate,enddate,parent,createtime", acctFilters.toArray(new QFilter[0]),"parent,createtime")) {
            Long preParentId = 0L;
            Date initBeginDate = BalanceTransferUtils.getInitBeginDate();
            for (Row row : dSet) {
                Long masterId = row.getLong("masterid");
                Long acctId = row.getLong("id");
                Date startDate = row.getDate("startdate");
                Long parentId = row.getLong("parent");
                if (startDate == null) {
                    continue;
                }

                // 生效日期等于初始化日期
                if (startDate.compareTo(initBeginDate) == 0) {
                    acctIds.add(acctId);
                }
                // 版本为当前版本
                else if (masterId.compareTo(acctId) == 0) {
                    // 顶层科目
                    if (parentId.compareTo(0L) == 0) {
                        acctIds.add(acctId);
                    } else {
                        if (preParentId.compareTo(parentId) == 0)
                            acctIds.add(acctId);
                        else {
                            Set<Long> accts = parentAndIdMap.computeIfAbsent(parentId, k -> new HashSet<>(8));
                            accts.add(acctId);
                        }
                    }
                }
                // 生效日期不晚于当前期间日期,并且失效日期不早于当前期间日期
                else {
                    Date endDate = row.getDate("enddate");
                    if (startDate.compareTo(curPeriodDate) <= 0 && endDate.compareTo(curPeriodDate) >= 0) {
                        // For an older version that is valid on the reference date, a condition
                        // for the preceding version is built (same master, enddate equal to this
                        // start date), keyed by master and start date.
                        QFilter tmpFilter = new QFilter("masterid", "=", masterId).and(new QFilter("enddate", "=", startDate));
                        if (oldAcctFilter == null)
                            oldAcctFilter = tmpFilter;
                        else
                            oldAcctFilter = oldAcctFilter.or(tmpFilter);
                        masterAndIdMap.put(masterId + "-" + startDate, acctId);
                        acctIds.add(acctId);
                    }
                }
                preParentId = parentId;
            }
        }

        // 获取过滤条件匹配的旧版本科目，跳过 accheck 为真的科目
        if (oldAcctFilter != null) {
            List<QFilter> filters = new ArrayList<>(10);
            filters.add(oldAcctFilter);

            try (DataSet dSet = AccountUtils.queryAccountDataSet(orgId, accountTableId, "accheck,masterid,enddate", filters)) {
                for (Row row : dSet) {
                    if (row.getBoolean("accheck"))
                        continue;

                    Long acctId = masterAndIdMap.get(row.get("masterid") + "-" + row.get("enddate"));
                    if (acctId != null)
                        acctIds.add(acctId);
                }
            }
        }

        // Held-back children are accepted only if their parent is found with accheck false.
        if (!parentAndIdMap.isEmpty()) {
            QFilter parentFilter = new QFilter("id", "in", parentAndIdMap.keySet());
            QFilter isAccFilter = new QFilter("accheck", "=", false);
            List<QFilter> filters = new ArrayList<>(10);
            filters.add(parentFilter);
            filters.add(isAccFilter);
            try (DataSet dSet = AccountUtils.queryAccountDataSet(orgId, accountTableId, "id", filters)) {
                for (Row row : dSet) {
                    Long pAcctId = row.getLong("id");
                    Set<Long> cAcctIds = parentAndIdMap.get(pAcctId);
                    if (cAcctIds != null)
                        acctIds.addAll(cAcctIds);
                }
            }
        }

        // 查询科目表映射中旧科目与新科目的对应关系
        QFilter baseDataFilter =  BaseDataServiceHelper.getBaseDataFilter("bd_accounttableref", orgId);
        Map<Long, Long> oldAcctAndNewAcctMap = new HashMap<>(8);
        // Links each old account master in the account-table mapping to the new account id,
        // limited to the accounts collected so far.
        try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalUtils.getAccAccountFilter", "bd_accounttableref", "mappingentry.oldaccount.masterid oldaccount, mappingentry.newaccount newaccount", new QFilter[]{new QFilter("mappingentry.newaccount", "in", acctIds),baseDataFilter}, null)) {
            for (Row row : dSet) {
                oldAcctAndNewAcctMap.put(row.getLong("oldaccount"), row.getLong("newaccount"));
            }
        }

        // 旧科目已有初始化状态记录的，排除对应的新科目
        QFilter filter = new QFilter("account.masterid", "in", oldAcctAndNewAcctMap.keySet());
        filter.and(new QFilter("booktype", "=", bookTypeId));
        filter.and(new QFilter("org", "=", orgId));

        try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalUtils.getAccAccountFilter", "gl_reci_init_state", "account.masterid account", new QFilter[]{filter}, null)) {
            for (Row row : dSet) {
                Long newAcct = oldAcctAndNewAcctMap.get(row.getLong("account"));
                if (newAcct != null)
                    acctIds.remove(newAcct);
            }
        }

        // The final filter keeps accounts of the table that are valid on the reference date and
        // whose ids survived the steps above.
        List<QFilter> lstFilters = new ArrayList<>(8);
        lstFilters.add(new QFilter("accounttable", "=", accountTableId));
        lstFilters.add(new QFilter("startdate", "<=", curPeriodDate));
        lstFilters.add(new QFilter("enddate", ">=", curPeriodDate));
        lstFilters.add(new QFilter("id", "in", acctIds));

        return lstFilters;
    }

    /**
     * 是否已经结束初始化
     * 1.获取期间内有效、启用且 accheck 为真的科目
     * 2.获取当前账簿的所有对账科目是否都结束初始化
     * 3.剩余科目在本年至当前期间内无余额记录
     *
     * @param orgId       组织
     * @param bookTypeId  核算账薄类型
     * @param periodId    期间
     * @return 是否已结束初始化
     */
    public static boolean isEndInit(long orgId, long bookTypeId, long periodId) {
        long curPeriodAccountTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "=", periodId);
        DynamicObject periodDO = BusinessDataServiceHelper.loadSingleFromCache("bd_period", String.join(",",
                "begindate", "enddate"), qfBuilder.toArray());
        if (Objects.isNull(periodDO)) {
            throw new GLException(GLErrorCode.common, String.format(ResManager.loadKDString("ID“%s”对应的期间数据不存在，已被删除。", "ReciprocalUtils_11", "fi-gl-common", new Object[0]), periodId));
        }

        List<QFilter> filters = new ArrayList<>(10);
        // Accounts overlap the period: ending on or after its begin date and starting on or before
        // its end date. Null period dates fall back to the global init begin and end dates.
        filters.add(new QFilter("accheck", "=", true));
        if (Objects.isNull(periodDO.getDate("begindate"))) {
            filters.add(new QFilter("enddate", ">=", GLUtil.getInitBeginDate()));
        } else {
            filters.add(new QFilter("enddate", ">=", periodDO.getDate("begindate")));
        }
        if (Objects.isNull(periodDO.getDate("enddate"))) {
            filters.add(new QFilter("startdate", "<=", GLUtil.getEndDate()));
        } else {
            filters.add(new QFilter("startdate", "<=", periodDO.getDate("enddate")));
        }
        filters.add(new QFilter("enable", "=", "1"));
        try (DataSet accountDataSet = AccountUtils.queryAccountDataSet(orgId, curPeriodAccountTableId, "masterid", filters, null)) {
            Set<Long> acAccountIds = new HashSet<>(10);
            for (Row row : accountDataSet) {
                acAccountIds.add(row.getLong("masterid"));
            }
            //科目全部删除了，不管有没有期初，都算结束初始化
            if (CollectionUtils.isEmpty(acAccountIds)) {
                return true;
            }

            IReciprocalService reciprocalService = GLServiceFactory.getService(IReciprocalService.class);

            AcccuQueryParam acccuQueryParam = new AcccuQueryParam().setOrgId(orgId).setAccountTableId(curPeriodAccountTableId).setAccountMIdList(acAccountIds).setPeriodId(periodId);
            List<QFilter> initStateFilters = new ArrayList<>(8);
            initStateFilters.add(new QFilter("org", "=", orgId));
            initStateFilters.add(new QFilter("booktype", "=", bookTypeId));

            try (DataSet reciprocalInitStates = reciprocalService.queryReciInitState(
                    "ReciprocalUtils_queryEndInitState", acccuQueryParam, initStateFilters,
                    String.join(",", "account.masterid", "isendinit", "endinitperiod"), null)) {
                for (Row row : reciprocalInitStates) {
                    long endInitPeriod = row.getLong("endinitperiod");
                    // 未结束初始化且结束初始化期间不晚于当前期间，或结束初始化期间不早于当前期间，均视为未结束初始化
                    if (!row.getBoolean("isendinit") && endInitPeriod <= periodId
                            || endInitPeriod >= periodId) {
                        return false;
                    } else {
                        acAccountIds.remove(row.getLong("account.masterid"));
                    }
                }
            }
            if (CollectionUtils.isEmpty(acAccountIds)) {
                return true;
            }
            qfBuilder.clear();
            qfBuilder.add("org", "=", orgId);
            qfBuilder.add("booktype", "=", bookTypeId);
            qfBuilder.add("account", "in", acAccountIds);
            qfBuilder.add("period", "<=", periodId);
            // 按年判断是否有期初余额
            qfBuilder.add("period", ">=", periodId / GLUtil.TYPE_PERIOD_L * GLUtil.TYPE_PERIOD_L);
            return !QueryServiceHelper.exists("gl_balance", qfBuilder.toArray());
        }
    }

	public static String checkSpecialPerm(boolean isWrite) {
        // isWrite chooses between two special-permission items. The result is the active
        // controller's operationrule id, or null when no controller is active.
        DynamicObject permCon;
        if (isWrite) {
            permCon = SpecialPermItemHelper.getInstance().getActivePermController("1ZXGXDQW=R57", "id,operationrule");
        }else {
            permCon = SpecialPermItemHelper.getInstance().getActivePermController("1ZXHPDFDC/4C", "id,operationrule");
        }
		if (permCon != null){
			return permCon.getString("operationrule");
		}
		return null;
	}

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
        qFilter.or("voucherid", "=", 0);
        return qFilter;
    }


    public static boolean checkPermForUnWriteOff(Long recordId, ITimeService timeService,
                                                 IUserService userService) {
        // The default is true, so with no active controller or an empty rule id the reverse
        // write-off is allowed. Otherwise it is allowed only if at least one log with the record
        // on either side passes the rule filter.
        boolean result = true;
        DynamicObject permCon = SpecialPermItemHelper.getInstance()
                .getActivePermController("1ZCUN6OZ1TWD", "id,operationrule");
        if (permCon != null) {
            String ruleId = permCon.getString("operationrule");
            if (StringUtils.isNotEmpty(ruleId)) {
                QFilter qFilter = getSpecialPermFilter(ruleId, timeService, userService);
                QFilter recordLogFilter = new QFilter("buyerentry", "=", recordId).or("writeoffentry",
                        "=", recordId);
                DynamicObject[] dyn = BusinessDataServiceHelper.load("gl_reciprocal_log", "id",
                        new QFilter[]{qFilter, recordLogFilter});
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

        // Empty or null ids return before any query or delete.
        if (voucherIds == null || voucherIds.isEmpty()) {
            return;
        }

        Date modifyDate = TimeServiceHelper.now();

        Set<ReciprocalRecord> newReciRecordList = new HashSet<>(32);
        Map<String, Map<Long, List<Long>>> bookAndAcctMap = new HashMap<>(voucherIds.size());


        // Only entries on reciprocal-check accounts are queried, ordered by voucher id. The
        // aliases here (currency, masterid, entrydc and so on) are what buildReciprocalRecord and
        // getReciInitMap read.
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
        try (DataSet vchdataSet = GLServiceFactory.getService(IVoucherQueryService.class).queryByIds(voucherIds,
                new QFilter("entries.account.accheck", "=", "1").toArray(), VCHFIELD, "id")) {
            // Written-off records are loaded as full entities before anything is deleted, so their
            // entity data is still in memory when they are rewritten below.
            Map<Long, List<DynamicObject>> writeoffedReciMap = queryWriteoffedReciMap(voucherIds);

            // 先删除源数据非核销的往来记录
            deleteNotWriteoffRecord(voucherIds);

            Map<ReciInitGroupKey, Long> reciInitMap;
            // The copy is used up by getReciInitMap, which leaves vchdataSet unread for the main
            // loop.
            try (DataSet vchCopy = vchdataSet.copy()) {
                reciInitMap = getReciInitMap(vchCopy);
            }
            // 重新生成往来记录，源数据是核销的往来记录，不生成新的往来记录
            deleteNotWriteoffRecord(voucherIds);
            List<DynamicObject> lstSaveDatas = new ArrayList<>(32);
            for (Row row : vchdataSet) {
                long periodId = row.getLong("period.id");
                long orgId = row.getLong("org.id");
                long bookTypeId = row.getLong("booktype.id");
                Long acctTableId = row.getLong("accounttable");

                // An entry that already has written-off records keeps them, with dates refreshed,
                // and no new record is built for it.
                if (writeoffedReciMap.containsKey(row.getLong("entries.id"))) {
                    buildWriteoffedReci(writeoffedReciMap, lstSaveDatas, row, modifyDate);
                } else {
                    Long acctMasterId = row.getLong("masterid");
                    ReciInitGroupKey reciInitGroupKey = new ReciInitGroupKey(orgId, bookTypeId, acctTableId,
                            periodId, acctMasterId);
                    // An entry whose account has no end-init state for this voucher's period gets
                    // no record, though its account still goes into the balance map.
                    Long initPeriod = reciInitMap.get(reciInitGroupKey);
                    if (initPeriod != null) {
                        // A voucher in a period before the account's end-init period is rejected,
                        // which aborts the whole call.
                        if (periodId < initPeriod) {
                            throw new KDBizException(
                                    ResManager.loadKDString("科目结束往来初始化期间大于凭证当前期间，不允许提交凭证。",
                                            "ReciprocalUtils_16", "fi-gl-common", new Object[] {}));
                        }
                        newReciRecordList.add(buildReciprocalRecord(row, orgId, bookTypeId, acctTableId));
                        // Records are flushed after more than 10000 have built up, through the
                        // overload that saves without an existence check.
                        if (newReciRecordList.size() > 10000) {
                            saveReciprocalRecord(newReciRecordList);
                            newReciRecordList.clear();
                        }
                    }

                }

                // Every queried row, written off or not, adds its account master to the per-book,
                // per-period map used for the balance recalculation.
                putAcctMap(bookAndAcctMap, periodId, orgId, bookTypeId, acctTableId,
                        row.getLong("masterid"));
            }

            if (!lstSaveDatas.isEmpty()) {
                storeAcccurrent(lstSaveDatas);
                lstSaveDatas.clear();
            }

            if (!newReciRecordList.isEmpty()) {
                saveReciprocalRecord(newReciRecordList);
            }

            if (!bookAndAcctMap.isEmpty()) {
                // The balances are recalculated only after all records have been saved, for each
                // book and period touched.
                AbstractCalculatorVersionBal bal = new AcccurrentVersionBalCal();
                bal.updateBal(bookAndAcctMap, false);
            }
        }
    }

    private static String getSourceType(Row row) {
        // Reversal wins: a reversed voucher gets "1" even when its source type is "4". Source type
        // "4" gives "3", and anything else "0".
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

        // Only the dates, description, modify time and booked date change, so the amounts,
        // balances and status of these written-off rows stay as they were.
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
        // Saved with saveAcccurrent in the caller's transaction once 999 or more entities have
        // built up; the rest are saved by processReciprocalRecord after its loop.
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
        amount = amount.multiply(BigDecimal.valueOf(accountDC)).multiply(BigDecimal.valueOf(entryDC));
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
        // Collects end-init periods from two sources. First, the distributed cache for each
        // account book holds JSON mapping an account master id string to a period id; its entries
        // are keyed by that end-init period. Then the service is queried once per org, book, table
        // and period, and its keys use the voucher's period. Only reciprocal-check rows take part,
        // and a cache failure is logged and rethrown as a system error.
        Map<ReciInitGroupKey, Long> reciInitMap = new HashMap<>(8);
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.reciEndInit);
        Map<String, Set<Long>> acctGroupMap = new HashMap<>(8);
        for (Row vch : vchDataSet) {
            Long orgId = vch.getLong("org.id");
            Long bookTypeId = vch.getLong("booktype.id");
            Long accountTableId = vch.getLong("accounttable");
            Long periodId = vch.getLong("period.id");
            if (vch.getBoolean("accheck")) {
                Long acctMasterId = vch.getLong("masterid");
                String initKey = buildInitKey(orgId, bookTypeId, accountTableId, periodId);
                acctGroupMap.computeIfAbsent(initKey, k -> new HashSet<>(32)).add(acctMasterId);
                try {
                    String cacheValue = cache.get(getAccountBookKey(orgId, bookTypeId, accountTableId));
                    if (Objects.nonNull(cacheValue)) {
                        @SuppressWarnings("unchecked")
                        Map<String, Long> acctMstIdMapPeriod =
                                SerializationUtils.fromJsonString(cacheValue, Map.class);
                        String acctMstIdStr = String.valueOf(acctMasterId);
                        if (Objects.nonNull(acctMstIdMapPeriod) && Objects.nonNull(acctMstIdMapPeriod.get(acctMstIdStr))) {
                            Long endInitPeriodId = acctMstIdMapPeriod.get(acctMstIdStr);
                            ReciInitGroupKey reciInitGroupKey = new ReciInitGroupKey(orgId, bookTypeId, accountTableId,
                                    endInitPeriodId, acctMasterId);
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
            // The key has exactly four parts because buildInitKey joins four numeric ids with the
            // same separator.
            String[] split = entry.getKey().split(REGEX);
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

    private static void deleteNotWriteoffRecord(Set<Long> voucherIds) {
        List<Long> voucherIdList = new ArrayList<>(voucherIds);
        // 999 ids per statement; the ids are Longs, so the formatted SQL holds only digits and
        // commas. The statements run in whatever transaction is active.
        List<List<Long>> vchIdList = Lists.partition(voucherIdList, 999);
        for (List<Long> vchIds : vchIdList) {
            String idsStr = kd.bos.dataentity.utils.StringUtils.join(vchIds.toArray(), ",");
            DB.execute(DBRoute.of("gl"),
                    String.format(DELACCCSQL, idsStr));
        }
    }

    private static Map<Long, List<DynamicObject>> queryWriteoffedReciMap(Set<Long> voucherIds) {
        // Two steps: the ids of records not in status "0" are queried, and the full entities are
        // loaded by id. One voucher entry can map to several records.
        Map<Long, List<DynamicObject>> writeoffedReciMap = new HashMap<>();
        List<QFilter> reciFilters = new ArrayList<>(2);
        QFilter vchFilter = new QFilter("voucherid", "in", voucherIds);// 凭证id=
        QFilter statusFilter = new QFilter("status", "!=", STATUS_NOT_WRITEOFF);// 往来记录状态≠未核销
        reciFilters.add(vchFilter);
        reciFilters.add(statusFilter);
        List<Long> acctIds = new ArrayList<>(16);
        try (DataSet reciDs = QueryServiceHelper.queryDataSet(
                "ReciprocalVchTask.run.queryReciprocalVchentry", "gl_acccurrent",
                ACCCURRENTFIELD, reciFilters.toArray(new QFilter[0]), null)) {
            for (Row row : reciDs) {
                acctIds.add(row.getLong("id"));
            }
        }
        if (!acctIds.isEmpty()) {
            DynamicObject[] col = BusinessDataServiceHelper.load(acctIds.toArray(),
                    MetadataServiceHelper.getDataEntityType("gl_acccurrent"));
            for (DynamicObject obj : col) {
                long vchEntryId = obj.getLong("voucherentry");
                List<DynamicObject> records =
                        writeoffedReciMap.computeIfAbsent(vchEntryId, k -> new ArrayList<>(8));
                records.add(obj);
            }
        }

        return writeoffedReciMap;
    }

    private static void putAcctMap(Map<String, Map<Long, List<Long>>> bookAndAcctMap, long periodId,
            long orgId, long bookTypeId, long acctTableId, long acctMasterId) {
        // The book key comes from BalanceTransferUtils. Masters are appended to a list for each
        // period, so an account seen on several rows appears several times; both branches give the
        // same result.
        String key = BalanceTransferUtils.getBalTransferKey(orgId, bookTypeId, acctTableId);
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
        // Adds a pair only when the stored write-off person differs; a record that cannot be found
        // adds nothing. The pair order, writer then record id, matches the update SQL in
        // updateWriteoffPersonByLog.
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
        // Null or empty parameters skip the database call.
        if (!CollectionUtils.isEmpty(params)) {
            DB.executeBatch(new DBRoute("fi"), "update t_gl_acccurrent set fwriteoffpersonid = ? where fid = ? ", params);
        }
    }

    /**
     * 删除往来初始化开始日期之前的往来数据
     *
     * @param orgId
     * @param bookTypeId
     * @param acctMasterId 账户主文id
     * @param endInitPeriodId
     */
    public static void delAcccBeforePeroid(Long orgId, Long bookTypeId, Long acctMasterId, Long startPeriod,Long endInitPeriodId) {
        // Null org, book type, account or end-init period throws before anything is deleted;
        // startPeriod is passed through unchecked.
        if (orgId == null || bookTypeId == null || acctMasterId == null||endInitPeriodId==null) {
            throw new KDBizException(ResManager.loadKDString("删除往来结束初始化期间之前往来账记录失败。",
                "ReciprocalInitEndInitPlugin_10", "fi-gl-formplugin", new Object[0]));
        } else {

           //得到期初期间到结束最新期间的期间Id,只删除这些期间里的往来数据
            List<Long> periodIds = PeriodService.getAvailablePeriodIds(orgId, bookTypeId, startPeriod, endInitPeriodId, acctMasterId);
            // One delete per period, each in its own transaction through executeSqlDelete, so
            // periods already deleted stay deleted if a later one fails. Rows of every status are
            // removed.
            for (Long pid : periodIds) {
                SqlBuilder sqlBuilder = new SqlBuilder();
                sqlBuilder.append("delete from t_gl_acccurrent where ", new Object[0]);
                sqlBuilder.append(" forgid = ?", new Object[]{orgId});
                sqlBuilder.append(" and fbooktypeid = ?", new Object[]{bookTypeId});
                sqlBuilder.append(" and faccountid = ?", new Object[]{acctMasterId});
                sqlBuilder.append(" and fperiodid = ? ", new Object[]{pid});
                executeSqlDelete(sqlBuilder);
            }

        }
    }

    private static void executeSqlDelete(SqlBuilder sqlBuilder) {
        // The handle is closed in finally; a failure marks a rollback before it is rethrown.
        TXHandle txHandle = TX.requiresNew("delAcccBeforePeroid");
        try {
            DB.execute(DBRoute.of("fi"), sqlBuilder);
        } catch (Exception e) {
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }

    }


    /**
     * 获取辅助核算项的属性值
     *
     * @param assgrp
     * @param acct
     * @return Map<String, Set   <   Object>>
     */
    public static Map<String, Set<Object>> getPropValues(DynamicObject assgrp, DynamicObject acct) {
        // Each enabled assist field of the account appears in the result: with a one-element set
        // when the assgrp value has it, or an empty set otherwise. Example: fields f1 and f2 with
        // value {f1:3} give {f1:[3], f2:[]}.
        DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(acct.getLong("id")), EntityMetadataCache.getDataEntityType("bd_accountview"));

        DynamicObjectCollection assistEntry = account.getDynamicObjectCollection("checkitementry");
        List<String> lstFields = new ArrayList<>(8);
        for (DynamicObject assistRow : assistEntry) {
            if (assistRow.getBoolean("enaccheck")) {
                String fieldName = assistRow.getString("asstactitem.flexfield");
                lstFields.add(fieldName);
            }
        }
        String flexValue = assgrp.getString("value");
        Map<String, Object> valueMap = SerializationUtils.fromJsonString(flexValue, Map.class);
        Map<String, Object> flexFieldToValue = new HashMap(8);
        for (String lstField : lstFields) {
            Object value = valueMap.get(lstField);
            if (value != null) {
                flexFieldToValue.put(lstField, value);
            }
        }
        Map<String, Set<Object>> propValues = new HashMap(8);
        for (String propName : lstFields) {
            Object value = flexFieldToValue.get(propName);
            if (null != value) {
                propValues.computeIfAbsent(propName, (v) -> {
                    return new HashSet(1);
                }).add(value);
            } else {
                propValues.computeIfAbsent(propName, (v) -> {
                    return new HashSet(1);
                });
            }
        }

        return propValues;
    }

    /**
     * 分录序时簿录入凭证需要判断是否删除之前的核销记录
     *
     * @param data
     * @return
     */
    public static boolean needClearBizNumRecord(ChangeData data, IDataModel m) {
        // Returns true only when the row has a business number, the old and new assgrp are both
        // set with non-zero ids, the account is a reciprocal-check account, and some enabled
        // assist field is missing on either side or holds different values. Example: f1 going from
        // 5 to 6 gives true. Every other case gives false, including an account with no enabled
        // fields.
        int index = data.getRowIndex();
        DynamicObject currentEntryRow = m.getEntryRowEntity("entries", index);
        String currentBusinessNum = currentEntryRow.getString("businessnum");
        if (!StringUtils.isBlank(currentBusinessNum)) {
            if (data.getOldValue() != null && data.getNewValue() != null) {
                long oldId = ((DynamicObject) data.getOldValue()).getLong("id");
                long newId = ((DynamicObject) data.getNewValue()).getLong("id");
                if (oldId != 0L && newId != 0L) {
                    DynamicObject currentRowAccount = currentEntryRow.getDynamicObject("account");
                    boolean accheck = currentRowAccount.getBoolean("accheck");
                    long accountId = currentRowAccount.getLong("id");
                    // 账号不属于往来账时无需清除
                    if (accheck) {
                        DynamicObject accountDyn = BusinessDataServiceHelper.loadSingleFromCache(accountId, "bd_accountview");
                        DynamicObjectCollection col = accountDyn.getDynamicObjectCollection("checkitementry");
                        List<String> accheckFlexFields = new ArrayList(6);
                        for (DynamicObject obj : col) {
                            if (obj.getBoolean("enaccheck")) {
                                DynamicObject asstactitem = (DynamicObject) obj.get("asstactitem");
                                if (asstactitem != null) {
                                    accheckFlexFields.add(asstactitem.getString("flexfield"));
                                }
                            }
                        }
                        //历史的核算项目
                        String oldFlexValue = ((DynamicObject) data.getOldValue()).getString("value");
                        Map<String, Object> oldFlexMap = SerializationUtils.fromJsonString(oldFlexValue, Map.class);
                        // 当前实际录入的核算项目
                        String newFlexValue = ((DynamicObject) data.getNewValue()).getString("value");
                        Map<String, Object> newFlexMap = SerializationUtils.fromJsonString(newFlexValue, Map.class);
                        // 判断核算项目是否有变化
                        if (!accheckFlexFields.isEmpty()) {
                            for (String flexField : accheckFlexFields) {
                                if ((oldFlexMap.get(flexField) == null || newFlexMap.get(flexField) == null ||
                                        !(oldFlexMap.get(flexField)).equals(newFlexMap.get(flexField)))) {
                                    return true;
                                }
                            }
                        }
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }

        }
        return false;
    }

    public static FlexEntireData getflexValueMap(DynamicObject acccurrent, DynamicObject vchEntryAssgrp, Long vchEntryAccount, DynamicObject vchEntryRefAcccu) {
        // Values are merged in a set order: the record's own values first, then the current
        // entry's values overwriting them, then values from the referenced voucher entry filling
        // only keys still missing. When the referenced entry's account id differs from the current
        // account, only fields among the current account's check items are taken from it.
        String accheckFlexValue = acccurrent.getString("assgrpvalue");
        FlexValueJson accheckFlexValueJson = new FlexValueJson(accheckFlexValue);
        Map<String, Object> flexValueMap = accheckFlexValueJson.getValueMap();
        // 借/贷方的核算项目
        if (vchEntryAssgrp != null) {
            String entryFlexValue = vchEntryAssgrp.getString("value");
            FlexValueJson entryFlexValueJson = new FlexValueJson(entryFlexValue);
            Map<String, Object> entryFlexValueMap = entryFlexValueJson.getValueMap();
            flexValueMap.putAll(entryFlexValueMap);
        }
        // 被核销凭证上的核算项目
        if (vchEntryRefAcccu != null) {
            long vchEntryAcctIdRefAcccu = vchEntryRefAcccu.getLong("accountid");
            boolean isVersionAccount = vchEntryAccount.longValue() != vchEntryAcctIdRefAcccu;
            List<String> vchEntryAsstactitems = null;
            if (isVersionAccount) {
                DynamicObject vchEntryAccountObj = BusinessDataServiceHelper.loadSingleFromCache(vchEntryAccount, "bd_accountview", "id,checkitementry.id,checkitementry.asstactitem");
                DynamicObjectCollection checkitementry = vchEntryAccountObj.getDynamicObjectCollection("checkitementry");
                vchEntryAsstactitems = checkitementry.stream().map(c -> c.getString("asstactitem.flexfield")).collect(Collectors.toList());
            }
            String entryRefAcccuFlexValue = vchEntryRefAcccu.getString("assgrpvalue");
            FlexValueJson entryRefAcccuFlexValueJson = new FlexValueJson(entryRefAcccuFlexValue);
            Map<String, Object> entryRefAcccuFlexValueMap = entryRefAcccuFlexValueJson.getValueMap();
            for (Map.Entry<String, Object> entry : entryRefAcccuFlexValueMap.entrySet()) {
                String vchEntryFlex = entry.getKey();
                if (vchEntryAsstactitems != null && !vchEntryAsstactitems.contains(vchEntryFlex)) {
                    continue;
                }
                flexValueMap.computeIfAbsent(vchEntryFlex, k -> entry.getValue());
            }
        }
        return buildFlexEntireData(flexValueMap);
    }

    /**
     * 根据过滤信息构建辅助核算
     *
     * @param reportFilter
     * @param obj
     */
    public static Collection<FlexUtils.AssistFilterEntry> buildAssistFilterInfo(FilterInfo reportFilter, Object obj) {
        // For an export, the values come from each flex filter item's set; otherwise they come
        // from the id of the matching property on the row object. One entry is returned for each
        // flex filter item, in filter order, with an empty set when no value was found; no flex
        // items means an empty result.
        Map<String, Set<Object>> propValues = new HashMap<>(8);
        List<String> props = reportFilter.getFlexFilterItems().stream().map(FilterItemInfo::getPropName).collect(Collectors.toList());
        /*核算项目需要过滤*/
        if (SubsiDiaryHelper.isExport(reportFilter)) {
            for (FilterItemInfo itemInfo : reportFilter.getFlexFilterItems()) {
                String assType = itemInfo.getPropName();
                HashSet valSet = (HashSet) itemInfo.getValue();
                if (valSet.isEmpty()) {
                    propValues.computeIfAbsent(assType, (v) -> {
                        return new HashSet<>();
                    });
                    continue;
                }
                propValues.computeIfAbsent(assType, (v) -> {
                    return new HashSet<>(1);
                }).addAll(valSet);
            }
        } else {
            for (FilterItemInfo itemInfo : reportFilter.getFlexFilterItems()) {
                String assType = itemInfo.getPropName();
                if (((DynamicObject) obj).containsProperty(assType)) {
                    DynamicObject valueDyn = ((DynamicObject) obj).getDynamicObject(assType);
                    propValues.computeIfAbsent(assType, (v) -> {
                        return new HashSet(1);
                    }).add(valueDyn.get("id"));
                }
            }
        }
        if (props.isEmpty()) {
            return Collections.emptySet();
        }
        Map<String, FlexProperty> propInfos = FlexUtils.batchGetFlexProperty(props.toArray(new String[0]));

        return props.stream().map((k) -> {
            return new FlexUtils.AssistFilterEntry(k, propValues.get(k) == null ? new HashSet(0) : propValues.get(k), propInfos.get(k));
        }).collect(Collectors.toList());
    }

    /**
     * 根据过滤信息构建辅助核算
     *
     * @param propValues
     */
    public static Collection<FlexUtils.AssistFilterEntry> buildAssistFilterInfo(Map<String, Set<Object>> propValues) {
        // 过滤核算项目
        Set<String> props = propValues.keySet();
        if (props.isEmpty()) {
            return Collections.emptySet();
        }
        Map<String, FlexProperty> propInfos = FlexUtils.batchGetFlexProperty(props.toArray(new String[0]));
        List<FlexUtils.AssistFilterEntry> result = new ArrayList<>(2);
        for (Map.Entry<String, Set<Object>> entry : propValues.entrySet()) {
            FlexProperty flexProperty = propInfos.get(entry.getKey());
            Set<Object> vals = new HashSet<>(8);
            vals.addAll(entry.getValue());
            result.add(new FlexUtils.AssistFilterEntry(entry.getKey(), vals, flexProperty));
        }
        return result;
    }

    /**
     * 获取所有明细科目
     *
     * @param accountId: 科目ids
     * @return : 所有的叶子科目
     */
    public static Set<Long> getAllLeafAccount(Set<Long> accountId) {
        // Walks down by parent master id: leaf children are collected and non-leaf children are
        // searched recursively until a level has no non-leaf children. The query does not filter
        // by account table or version.
        Set<Long> masterIds = new HashSet();
        Set<Long> pmIds = new HashSet();
        DataSet dSet = QueryServiceHelper.queryDataSet(ReciprocalUtils.class.getName() + ".account", "bd_accountview", "id, masterid,isleaf", new QFilter[]{new QFilter("parent.masterid", "in", accountId)}, null);
        Throwable error = null;

        try {
            for (Row row : dSet) {
                Long masterId = row.getLong("masterid");
                Boolean isLeaf = row.getBoolean("isleaf");
                if (isLeaf) {
                    masterIds.add(masterId);
                } else {
                    pmIds.add(masterId);
                }
            }
        } catch (Throwable t) {
            error = t;
            throw t;
        } finally {
            // The data set is closed in every case; if the loop already failed, a close failure is
            // attached to that error as suppressed instead of replacing it.
            if (dSet != null) {
                if (error != null) {
                    try {
                        dSet.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    dSet.close();
                }
            }

        }

        if (!pmIds.isEmpty()) {
            masterIds.addAll(getAllLeafAccount(pmIds));
        }

        return masterIds;
    }


    /**
     * 获取所有叶子科目
     * @param accountId 科目ID
     * @param acctTableId 体系
     * @return 所有叶子科目集合
     */
    public static Set<Long> getAllLeafAccount(Long accountId, long acctTableId) {
        Set<Long> masterIds = new HashSet();
        QFilter facctId = new QFilter("id", "=", accountId);
        QFilter facctTable = new QFilter("accounttable", "=", acctTableId);

        // 查找当前科目
        DynamicObject dynAcct = QueryServiceHelper.queryOne("bd_accountview", "longnumber", new QFilter[]{facctId, facctTable});
        // An account not found in this account table returns an empty set. Leaf accounts are
        // matched with an ftlike condition on the account's longnumber followed by "_".
        if (Objects.isNull(dynAcct)) {
            return masterIds;
        }
        // 查找当前科目下的所有叶子科目
        QFilter filter = new QFilter("longnumber", "ftlike", dynAcct.getString("longnumber") + "_");
        filter.and(new QFilter("isleaf", "=", true));
        filter.and(facctTable);
        DataSet dataSet = QueryServiceHelper.queryDataSet(ReciprocalUtils.class.getName() + "#getAllLeafAccount", "bd_accountview",
                "masterid", filter.toArray(), null);
        try {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                masterIds.add(next.getLong("masterid"));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return masterIds;
    }

    /**
     * 获取所有叶子科目
     * @param orgId 核算组织ID
     * @param acctMasterId 科目主文
     * @param acctTableId 体系
     * @param date 科目版本的有效日期
     * @return 所有叶子科目集合
     */
    public static Set<Long> getAllLeafAccount(Long orgId, Long acctMasterId, long acctTableId, Date date) {
        // 查找科目对应的长编码
        QFilter acctFilter = new QFilter("masterid", "=", acctMasterId);
        // A null date selects the current version (enddate equal to the version end date);
        // otherwise the version valid on that date, with start on or before it and end after it.
        if(Objects.isNull(date)) {
            // 默认查询当前有效版本
            acctFilter.and(new QFilter("enddate", "=", AccountVersionUtil.getEndDate()));
        }else{
            //查找该日期有效的科目版本
            acctFilter.and(new QFilter("startdate", "<=", date));
            acctFilter.and(new QFilter("enddate", ">", date));
        }

        QFilter filter = null;
        DataSet dataSet = AccountUtils.queryAccountDataSet(orgId, acctTableId, "longnumber", Collections.singletonList(acctFilter));
        try {
            // If several versions match, the last row read sets the prefix; with no match an empty
            // set is returned.
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                filter = new QFilter("longnumber", "ftlike", next.getString("longnumber") + "_");
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        Set<Long> masterIds = new HashSet();
        if (Objects.isNull(filter)) {
            return masterIds;
        }
        filter.and(new QFilter("isleaf", "=", true));
        dataSet = AccountUtils.queryAccountDataSet(orgId, acctTableId, "masterid,longnumber", Collections.singletonList(filter));
        try {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                masterIds.add(next.getLong("masterid"));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return masterIds;
    }


    /**
     * 判断分录是否存在核销记录
     *
     * @param model
     * @param row
     * @return false:未被核销,true：被核销
     */
    public static boolean existsWriteOffRecord(IDataModel model, int row) {
        DynamicObject entryRow = model.getEntryRowEntity("entries", row);
        // An entry id of 0 stands for no check, either because the account is not a
        // reciprocal-check account or because the entry has not been saved, and gives false.
        long entryId = 0L;
        DynamicObject account = entryRow.getDynamicObject("account");
        if (account != null && account.getBoolean("accheck")) {
            entryId = entryRow.getLong("id");
        }

        if (entryId != 0L) {
            QFilter entryIdFilter = new QFilter("voucherentry", "=", entryId);
            QFilter voucherIdFilter = new QFilter("voucherid", "=", model.getDataEntity().getPkValue());
            QFilter statusFilter = new QFilter("status", "!=", STATUS_NOT_WRITEOFF);
            return QueryServiceHelper.exists("gl_acccurrent", new QFilter[]{voucherIdFilter, entryIdFilter, statusFilter});
        }
        return false;
    }

    /**
     * 获取账簿key
     *
     * @param orgId         组织
     * @param bookTypeId    账簿类型
     * @param accountTableId 会计科目表id
     * @return
     */

    public static String getAccountBookKey(Object orgId, Object bookTypeId,Object accountTableId) {
        // Read by getReciInitMap from the distributed cache; org 1, book type 2 and table 3 give
        // "CurrentAcctEndInit-1-2-3".
        return "CurrentAcctEndInit-" + orgId + "-" + bookTypeId+  "-" + accountTableId;
    }

    /**
     * 获取当前金额的方向[借=1，贷=-1，平=0]
     *
     * @param amount
     * @return
     */
    public static int getAmountSignType(final BigDecimal amount) {
        // Example: 5 gives 1, -0.01 gives -1, and 0.00 gives 0, since compareTo ignores scale.
        if (amount.compareTo(BigDecimal.ZERO) > 0) {
            return 1;
        } else {
            return amount.compareTo(BigDecimal.ZERO) < 0 ? -1 : 0;
        }
    }

    /**
     * 查询凭证id与凭证号的对应关系
     *
     * @param recordMap
     * @return
     */
    private static Map<Long, String> queryVchBillNoMap(Map<Long, ReciprocalRecord> recordMap) {

        // Distinct voucher ids are queried 999 at a time. Records whose voucher is not found, such
        // as those with voucher id 0, are missing from the map, and getAppLogInfo shows them as
        // initialization records.
        Map<Long, String> billnoMap = new HashMap<>(16);

        Set<Long> vchIdSet = new HashSet<>(8);
        recordMap.values().forEach((p)->vchIdSet.add(p.getVoucherId()));

        List<Long> vchIds = new ArrayList(vchIdSet);
        List<List<Long>> vchIdlists = Lists.partition(vchIds, 999);
        for(List<Long> vchIdlist:vchIdlists){
            QFilter vchFilter = new QFilter("id", "in", vchIdlist);

                DataSet voucherDt = VoucherQueryUtils.queryDataSet("id,billno",
                        new QFilter[]{vchFilter}, null, -1);
                try{
                    voucherDt.forEach((vch)-> billnoMap.put(vch.getLong("id"),vch.getString("billno")));
                }finally {
                    if(voucherDt!=null){
                        voucherDt.close();
                    }
                }

        }
        return billnoMap;
    }

	private static Map<Long, String> queryVchBillNoMap(ReciprocalRecord srcRecord, Map<Long, ReciprocalRecord> tgtRecords) {
		// Same lookup as the map-based overload, with the source record's voucher added to the
		// targets' vouchers.
		Map<Long, String> billnoMap = new HashMap<>(16);
		Set<Long> vchIdSet = new HashSet<>(8);
		vchIdSet.add(srcRecord.getVoucherId());
		tgtRecords.values().forEach(r -> vchIdSet.add(r.getVoucherId()));
		List<Long> vchIds = new ArrayList<>(vchIdSet);
		List<List<Long>> vchIdlists = Lists.partition(vchIds, 999);
		for (List<Long> vchIdlist : vchIdlists) {
			QFilter vchFilter = new QFilter("id", "in", vchIdlist);
			try (DataSet voucherDt = VoucherQueryUtils.queryDataSet("id,billno", new QFilter[] { vchFilter }, null, -1)) {
				voucherDt.forEach(vch -> billnoMap.put(vch.getLong("id"), vch.getString("billno")));
			}
		}
		return billnoMap;
	}
	private static AppLogInfo getAppLogInfo(Map<Long, String> billnoMap, ReciprocalLog log, ReciprocalRecord srcRecord, ReciprocalRecord tgtRecord) {
		// Builds one reverse-write-off log entry; the amount in the description is the log's
		// original-currency amount, and a missing bill number becomes the localized
		// initialization-record text.
		String initOpDesc = ResManager.loadKDString("初始化记录", "ReciprocalUtils_15", "fi-gl-common");
		String appId = AppMetadataCache.getAppInfo("gl").getId();
		MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("反核销", "ReciprocalUtils_13", "fi-gl-common");
		MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("挂账凭证号：%1$s，对应核销凭证号：%2$s，反核销金额%3$s。", "ReciprocalUtils_14", "fi-gl-common");
		OpLogAppInfo info = new OpLogAppInfo();
		info.setBizAppID(appId);
		info.setBizObjID("gl_reciprocal_log");
		info.setOpTime(TimeServiceHelper.now());
		info.setKeyWord("antiWriteOff");
		info.setOpName("antiWriteOff", opNameBridge);
		info.setOpDesc(opDescBridge, new String[] { 
				billnoMap.get(srcRecord.getVoucherId()) == null ? initOpDesc : billnoMap.get(srcRecord.getVoucherId()), 
				billnoMap.get(tgtRecord.getVoucherId()) == null ? initOpDesc : billnoMap.get(tgtRecord.getVoucherId()), 
				log.getAmountFor().toString() });
		return info;

	}
	
	public static Map<Long, DynamicObject> getAcccurrentMap(ListSelectedRowCollection rows) {
		// Rows are keyed by id, and a repeated id keeps the last row.
		Set<Object> acccuIds = new HashSet<>(6);
		rows.forEach(row -> acccuIds.add(row.getPrimaryKeyValue()));
		QFilter acccuIdsFilter = new QFilter("id", "in", acccuIds);
		DynamicObjectCollection acccuDyns = QueryServiceHelper.query("gl_acccurrent",
					"id, currency, currency.amtprecision amtprecision, assgrp.value assgrpvalue, amountbalfor, amountbal, biznum, voucherentry, voucherid, entrydc, amount", 
					new QFilter[] { acccuIdsFilter });
		return acccuDyns.stream().collect(Collectors.toMap(x -> x.getLong("id"), x -> x, (oldVal, newVal) -> newVal));
	}

	public static Map<Long, DynamicObject> getVchEntryMap(Map<Long, DynamicObject> acccurrentMap) {
		// Both the entry and the voucher filters apply, so only entries that belong to the listed
		// vouchers come back, keyed by entry id.
		Set<Long> voucherIds = new HashSet<>(6);
		Set<Long> vchentryIds = new HashSet<>(6);
		acccurrentMap.entrySet().forEach(x -> {
			voucherIds.add(x.getValue().getLong("voucherid"));
			vchentryIds.add(x.getValue().getLong("voucherentry"));
		});
		List<QFilter> voucherFilters = new ArrayList<>(2);
		voucherFilters.add(new QFilter("entries.id", "in", vchentryIds));
		voucherFilters.add(new QFilter("id", "in", voucherIds));
		DynamicObjectCollection vchEntryDyns = QueryServiceHelper.query("gl_voucher",
					"entries.id id,entries.account.id accountid, entries.assgrp.value assgrpvalue", 
					voucherFilters.toArray(new QFilter[0]));
		return vchEntryDyns.stream().collect(Collectors.toMap(x -> x.getLong("id"), x -> x, (oldVal, newVal) -> newVal));
	}
	
	public static void updateAcccurrentAmount(IDataModel m, int curIndex, DynamicObject acccurrent, RateType rateType, Map<Long, ExchangeRate> exchangeRateMap) {
		int accountDC = ((DynamicObject) m.getValue("account", curIndex)).getInt("dc");
		// A blank entrydc is derived from the sign of the amount: negative gives the opposite of
		// the account direction, anything else the account direction itself.
		String entryDCStr = acccurrent.getString("entrydc").trim();
		if (StringUtils.isEmpty(entryDCStr)) {
			BigDecimal amount = acccurrent.getBigDecimal("amount");
			if (BigDecimal.ZERO.compareTo(amount) > 0) {
				entryDCStr = String.valueOf(((accountDC)*-1));
			} else {
				entryDCStr = String.valueOf(accountDC);
			}
		}
		int entryDC = Integer.parseInt(entryDCStr);
		BigDecimal amountBal = acccurrent.getBigDecimal("amountbal"); // 账簿本位币金额
		BigDecimal amountbalfor = acccurrent.getBigDecimal("amountbalfor");
		// 借方和贷方余额
		BigDecimal debitBal = BigDecimal.ZERO;
		BigDecimal creditBal = BigDecimal.ZERO;
		BigDecimal debitori = BigDecimal.ZERO;
		BigDecimal creditori = BigDecimal.ZERO;
		BigDecimal accountDcBigDecimal = new BigDecimal(accountDC);
		BigDecimal entryDcBigDecimal = new BigDecimal(entryDC);
		// The remaining balance, times account and entry direction, goes on the side opposite the
		// record. Example: account dc 1, entrydc 1, amountbal 80 and amountbalfor 10 set
		// creditlocal 80, creditori 10 and both debits 0.
		BigDecimal creditOrDebitAmountBal = amountBal.multiply(accountDcBigDecimal).multiply(entryDcBigDecimal); // 往来余额乘科目方向乘凭证方向
		BigDecimal creditOrDebitAmountFor = amountbalfor.multiply(accountDcBigDecimal).multiply(entryDcBigDecimal); // 往来余额乘科目方向乘凭证方向
		if (entryDC == 1) { 
			// 贷方金额
			creditBal = creditOrDebitAmountBal; // 账簿本位币
			creditori = creditOrDebitAmountFor; // 原币
		} else {
			// 借方金额
			debitBal = creditOrDebitAmountBal; // 账簿本位币
			debitori = creditOrDebitAmountFor; // 原币
		}
		m.setValue("debitlocal", debitBal, curIndex);
		m.setValue("creditlocal", creditBal, curIndex);
		m.setValue("debitori", debitori, curIndex);
		m.setValue("creditori", creditori, curIndex);
		// 原币金额取往来原币余额的绝对值
		m.setValue("oriamount", amountbalfor.abs(), curIndex);

		// 汇率
		// 获取币别精度，用于计算汇率
		if (amountBal.compareTo(BigDecimal.ZERO) == 0 || amountbalfor.compareTo(BigDecimal.ZERO) == 0) {
			m.setValue("localrate", "", curIndex);
		} else {
			long currencyId = acccurrent.getLong("currency");
			ExchangeRate exchangeRate = exchangeRateMap.get(currencyId);
			int precision = (exchangeRate == null) ? 8 : exchangeRate.getPrecision();
			IRateCalculator rateCalculator = rateType.getRateCalculator();
			BigDecimal localRate = rateCalculator.calRate(amountbalfor, amountBal, precision);
			m.setValue("localrate", localRate.stripTrailingZeros(), curIndex);
		}

	}
	
	public static List<Long> getAssgrpIds(ListSelectedRowCollection rows, IDataModel m, Map<Long, DynamicObject> acccurrentMap, Map<Long, DynamicObject> voucherEntryMap) {
		// Uses the account and assist group of the form's current entry row for every selected
		// record, merges the values through getflexValueMap, and saves all of them in one batch. A
		// referenced voucher entry that cannot be found throws with the 1-based row number;
		// records with voucher entry 0 merge without one.
		int curIndex = m.getEntryCurrentRowIndex("entries");
		Long vchEntryAccount = ((DynamicObject)m.getValue("account", curIndex)).getLong("id");
		List<FlexEntireData> flexEntireDatas = new ArrayList<>(8);
		for (int i=0; i<rows.size(); i++) {
			ListSelectedRow seldata = rows.get(i);
			Object id = seldata.getPrimaryKeyValue();
			DynamicObject acccurrent = acccurrentMap.get(id);
			Long vchentryId = acccurrent.getLong("voucherentry");
			DynamicObject vchEntryRefAcccu = null;
			if (vchentryId != 0) {
				vchEntryRefAcccu = voucherEntryMap.get(vchentryId);
				if (vchEntryRefAcccu == null) {
					throw new KDBizException(ResManager.loadKDString("所选往来账第%s行，对应的凭证不存在。", "VoucherEdit_77",
							"fi-gl-formplugin", new Object[] { i + 1}));
				}
			}
			DynamicObject vchEntryAssgrp = (DynamicObject) m.getValue("assgrp", curIndex);
			flexEntireDatas.add(getflexValueMap(acccurrent, vchEntryAssgrp, vchEntryAccount, vchEntryRefAcccu));
		}
		return FlexUtils.batchSaveFlexData(flexEntireDatas);
	}

	// 按页面凭证过滤条件查询凭证分录，return 可能值为NULL
	public static DataSet getFilterVoucherDt(ReciprocalScheme scheme) {
		// Only when the scheme has no explicit reciprocal id list and the page supplied a voucher
		// filter is a data set returned; the caller then has to close it.
		DataSet filterVoucherDt = null;
		QFilter vchFromPageQFilter = scheme.getVchQFilterFromPage();
		if (CollectionUtils.isEmpty(scheme.getReciprocalIdList()) && vchFromPageQFilter != null) {
			List<QFilter> vchFilters = new ArrayList<>(8);
			vchFilters.add(new QFilter("org", "=", scheme.getOrg()));
			vchFilters.add(new QFilter("booktype", "=", scheme.getBookType()));
			vchFilters.add(new QFilter("period", ">=", scheme.getStartPeriod()));
			vchFilters.add(new QFilter("period", "<=", scheme.getEndPeriod()));
			List<Long> accountListFromPage =  scheme.getAccountListFromPage();
			if (!CollectionUtils.isEmpty(accountListFromPage)) {
				vchFilters.add(new QFilter("entries.account.masterid", "in", accountListFromPage));
			}
			vchFilters.add(vchFromPageQFilter);
			filterVoucherDt = VoucherQueryUtils.queryDataSet("id fvoucherid, entries.id vchentryid", vchFilters.toArray(new QFilter[0]), null, -1);
		}
		return filterVoucherDt;
	}
	
	
	// 获取往来科目多辅助项映射
	public static Map<Pair<Long, Long>, Long> getAssgrpMap() {
		// When the thread cache holds nothing, a new map is returned without being stored; callers
		// must pass it to setAssgrpMap to keep it, as saveReciprocalRecord does.
		Map<Pair<Long, Long>, Long> assgrpMap  = ThreadCache.get(ThreadCacheKey.buildAcctAssgrpToAccAssgrpKey());
		if (Objects.isNull(assgrpMap)) {
			assgrpMap = new HashMap<>(1);
		}
		return assgrpMap;
	}
	
	public static void setAssgrpMap(Map<Pair<Long, Long>, Long> assgrpMap) {
		// Stores the map under the same thread-cache key that getAssgrpMap reads.
		ThreadCache.put(ThreadCacheKey.buildAcctAssgrpToAccAssgrpKey(), assgrpMap);
	}
	
	public static Set<Long> writeOffEndtryIds(Long vchId, List<Long> ids) {
		Set<Long> idset = new HashSet<>();
		// A null voucher id or an empty id list gives an empty set; otherwise the subset of the
		// entry ids that has records not in status "0".
		if (vchId != null && ids.isEmpty() == false) {
			// 判断该分录是否已核销
			QFilter fvchId = new QFilter("voucherid", "=", vchId);
			QFilter fentryId = new QFilter("voucherentry", "in", ids);
			QFilter fstatus = new QFilter("status", "!=", STATUS_NOT_WRITEOFF);
			try (DataSet ds = QueryServiceHelper.queryDataSet("queryReciprocal", "gl_acccurrent", "voucherentry",
					new QFilter[]{fvchId, fentryId, fstatus}, null)) {
				for (Row row : ds) {
					idset.add(row.getLong("voucherentry"));
				}
			}
			return idset;
		}
		return idset;
	}

	/**
	 * 往来科目：只保留已结束初始化的科目；所选科目都不匹配时取第一个，无可用科目时清空
	 */
	public static void setAccount(IDataModel model, Set<Long> childOrgSet, Long accountTableId, Long bookTypeId, Long periodId) {
		// With no book type, no child orgs or period 0, the account field is cleared.
		if (bookTypeId == null || childOrgSet.isEmpty() || periodId.longValue() == 0) {
			model.setValue("account", null);
			return;
		}
		QFilter acctFilter = reciprocalService.getEndInitAcctMIdFilter(childOrgSet, Collections.singleton(bookTypeId),
				accountTableId, periodId, null);
		List<QFilter> acctIdFilters = new ArrayList<>(1);
		acctIdFilters.add(acctFilter);
		Set<Long> accountIds = new HashSet<>(8);
		QFilter dateFilter = AccountUtils.buildAccountBaseFilter(periodId, accountTableId);
		acctFilter.and(dateFilter);
		try (DataSet accountDt = AccountUtils.queryAccountDataSet(childOrgSet, accountTableId.longValue(), "id", acctIdFilters, null)) {
			accountDt.forEach(row -> accountIds.add(row.getLong("id")));
		}
		DynamicObject[] accountObjs = BusinessDataServiceHelper.load("bd_accountview", "id,masterid", new QFilter[] { new QFilter("id", "in", accountIds) });
		
		DynamicObjectCollection selectedCollection = (DynamicObjectCollection) model.getValue("account");
		// The selected accounts are read through their fbasedataid_id and mapped to master ids, so
		// they can be compared with the end-init accounts by master.
		List<Long> selectedAcctIds = selectedCollection.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toList());
		DataSet selectedAcctDt =  QueryServiceHelper.queryDataSet("ReciprocalUtils_queryAccountById", "bd_accountview", "id,masterid", new QFilter[] { new QFilter("id", "in", selectedAcctIds) }, null, -1);
		Map<Long, Long> acctId2MIdMap = new HashMap<>(8);
		selectedAcctDt.forEach(row -> acctId2MIdMap.put(row.getLong("id"), row.getLong("masterid")));
		selectedAcctDt.close();
		
		// Selected accounts whose master matches an end-init account are kept as that end-init
		// version. If none match, the first end-init account is used, and with no end-init
		// accounts the field is cleared.
		if (accountObjs.length > 0) {
			DynamicObjectCollection accountColls = new DynamicObjectCollection(
					((DynamicObjectCollection) model.getValue("account")).getDynamicObjectType(), null);
			boolean hasValue = false;
			for (Long selectedAcctId : selectedAcctIds) {
				if (!acctId2MIdMap.containsKey(selectedAcctId)) {
					continue;
				}
				Long selectedAcctMId = acctId2MIdMap.get(selectedAcctId);
				for (DynamicObject accountObj : accountObjs) {
					long endInitAcctMId = accountObj.getLong("masterid");
					if (selectedAcctMId.longValue() == endInitAcctMId) {
						DynamicObject dynamicObject = accountColls.addNew();
						dynamicObject.set("fbasedataid_id", accountObj.getPkValue());
						dynamicObject.set("fbasedataid", accountObj);
						model.setValue("account", accountColls);
						hasValue = true;
					}
				}
			}
			if (!hasValue) {
				DynamicObject dynamicObject = accountColls.addNew();
				dynamicObject.set("fbasedataid_id", accountObjs[0].getPkValue());
				dynamicObject.set("fbasedataid", accountObjs[0]);
				model.setValue("account", accountColls);
			}
		} else {
			model.setValue("account", null);
		}
	}
	
	private static String buildInitKey(Long orgId, Long bookTypeId, Long accountTableId, Long periodId) {
		// Example: org 1, book type 2, table 3, period 4 give "1_2_3_4", which getReciInitMap
		// splits back into four ids.
		return orgId + "_" + bookTypeId + "_" + accountTableId + "_" +  periodId;
	}
}
