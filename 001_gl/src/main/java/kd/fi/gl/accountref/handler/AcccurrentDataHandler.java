/*
 * Gathers the open reciprocal balance records that must be carried over when old accounts in an
 * account table are mapped to new ones, storing the results in the shared SingleAccountRefContext.
 * handle first keeps only the old accounts whose mapped new account has a different master or a
 * different set of enabled check items, and replaces the context's old account ids with that
 * subset. While doing so it also marks the old accounts whose voucher-entry assist groups must be
 * read. It then loads unsettled records valid at the switch date, records the voucher-entry to
 * assgrp pairs for the marked accounts, and adds to the context only the records whose masterid
 * has no record effective on or after the switch date. If no account qualifies, the context is
 * closed and nothing is queried.
 */
package kd.fi.gl.accountref.handler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accountref.constant.AcccurrentData;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.PeriodService;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.reciprocal.vo.AcccuQueryParam;

/**
 * <p> 
 * 往来余额数据处理
 */
public class AcccurrentDataHandler extends AbstractBalDataHandler {

    /**
     * Alias of assgrp.value in SELECT_FIELDS; buildAcccurrentData reads the assist value under
     * this name.
     */
    private static final String ASSVAL = "assval";
    private static final String ENTRIES_ASSGRP = "entries.assgrp";
    private static final String ENTRIES_ID = "entries.id";
    /**
     * Status value treated as fully written off; getOldAcccurrentFilter uses it with "not in" so
     * those records are never carried over.
     */
    private static final String WRITEOFF_STATUS_COMPLETE = "2";
    
    private static final String ASSTACTITEM_FLEXFIELD = "asstactitem.flexfield";
    /**
     * Columns passed to the reciprocal query; buildAcccurrentData reads each by these exact names
     * or aliases, so a change here must be matched there.
     */
    protected static final String SELECT_FIELDS = "id, period, account, assgrp, assgrp.value assval, bizdate, expiredate, biznum,currency,"
        + "amountfor, amountbalfor,"
        + "localcurrency, amount, amountbal, " + "description, voucherid, voucherentry, status, sourcetype,"
        + " masterid, entrydc, creator, writeoffperson, bookeddate";
    
    private final IReciprocalService reciprocalService = GLServiceFactory.getService(IReciprocalService.class);
    
    @Override
    public void handle(SingleAccountRefContext context) {
        
        // 1. 准备旧科目数据（过滤掉无需切换的科目）
        Set<Long> queryVoucherAccts = new HashSet<>(1024);
        // Besides the returned ids, this call fills queryVoucherAccts with the old account ids
        // whose voucher entries need their assist groups read.
        Set<Long> oldActIds = checkValidateAcccAccount(context, queryVoucherAccts);
        // With no account to switch, the context is marked closed and no balance query runs.
        if(oldActIds.isEmpty()) {
            context.setClosed(true);
            return;
        }
        // Must run before queryOldAcccurrentData, which reads the old account ids back from the
        // context to resolve their master ids.
        context.setOldAccountIds(oldActIds);
        
        // 2. 准备旧余额数据
        Set<Long> vchEntryIds = new HashSet<>(1024);
        Set<Long> vchIds = new HashSet<>(1024);
        Set<Long> masterIds = new HashSet<>(1024);
        List<AcccurrentData> acccurrentDatas = new ArrayList<>(1024);
        try (DataSet dSet = queryOldAcccurrentData(context)) {
            for (Row row : dSet) {
                AcccurrentData acccurrentData = buildAcccurrentData(context, row, true);
                acccurrentDatas.add(acccurrentData);
                masterIds.add(acccurrentData.getMasterId());
                // acctPKId comes from the context's account cache, so only records of accounts
                // flagged in step 1 collect voucher ids.
                if(queryVoucherAccts.contains(acccurrentData.getAcctPKId())) {
                    vchEntryIds.add(acccurrentData.getVchEntryId());
                    vchIds.add(acccurrentData.getVoucherId());
                }
            }
        }
        // 2.1 准备凭证分录的辅助核算
        if(!vchEntryIds.isEmpty()) {
            // Filters on both entry ids and voucher ids; the resulting pairs let later steps take
            // the assist group from the voucher entry instead of the balance record.
            try(DataSet dSet = QueryServiceHelper.queryDataSet(getClass().getName() + ".handle", "gl_voucher",
                    "entries.id,entries.assgrp", new QFilter[] {new QFilter(ENTRIES_ID, "in", vchEntryIds), new QFilter("id", "in", vchIds)}, null)) {
                for (Row row : dSet) {
                    context.addVchEntryAndAssgrpMap(row.getLong(ENTRIES_ID), row.getLong(ENTRIES_ASSGRP));
                }
            }
        }
        
        // 3. 过滤掉已生成数据的往来记录
        Set<Long> futureMasterIds = queryRefRecords(context, masterIds);
        for (AcccurrentData acccurrentData : acccurrentDatas) {
            // A masterid in this set already has a record effective on or after the switch date,
            // so re-adding it would duplicate the carried-over balance.
            if(futureMasterIds.contains(acccurrentData.getMasterId())) continue;
            context.addOldBalData(acccurrentData);
        }
    }

    /**
     * Finds records whose effectivedate is on or after the switch date; getOldAcccurrentFilter
     * requires effectivedate before it, so the two queries split records on the same date.
     */
    private Set<Long> queryRefRecords(SingleAccountRefContext context, Set<Long> masterIds) {

        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("masterid", "in", masterIds));
        filters.add(new QFilter("effectivedate", ">=", context.getDate()));
        Set<Long> futureMasterIds = new HashSet<>(1024);
        try(DataSet dSet = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_acccurrent", "masterid",
            filters.toArray(new QFilter[0]), null);){
            for (Row row : dSet) {
                futureMasterIds.add(row.getLong("masterid"));
            }
        }
        return futureMasterIds;
    }
    
    /**
     * <p> 校验往来科目是否发生变更，或核算辅助项是否发生变更
     * @param context
     * @param queryVoucherAccts 需要查询凭证分录辅助核算的旧科目id
     * @return 需要切换余额的旧科目id
     */
    protected Set<Long> checkValidateAcccAccount(SingleAccountRefContext context, Set<Long> queryVoucherAccts) {
        
        Set<Long> newAccountIds = new HashSet<>(1024);
        AccountTableRef accountTableRef = context.getAcctTblRef();
        // 需要切换余额的科目id
        Set<Long> oldAccountIds = context.getOldAccountIds();
        // Account details keyed by account id; later lookups by old id return null for accounts
        // absent from this map.
        Map<Long, DynamicObject> accCheckOldAcctIds = BalanceTransferUtils.queryAccountInfos(oldAccountIds, true);
        for (Long accCheckOldAcctId : accCheckOldAcctIds.keySet()) {
            Long newAccountId = accountTableRef.getNewAccountId(accCheckOldAcctId);
            // Old accounts with no mapping in the account table reference are left out of the
            // new-account lookup.
            if(null == newAccountId)continue;
            newAccountIds.add(newAccountId);
        }
        Map<Long, DynamicObject> accCheckNewAcctIds = BalanceTransferUtils.queryAccountInfos(newAccountIds, true);
        
        Set<Long> oldActIds = new HashSet<>(1024);
        for (Map.Entry<Long, DynamicObject> entry : accCheckNewAcctIds.entrySet()) {
            
            Long newAccountId = entry.getKey();
            DynamicObject newAccount = entry.getValue();
            
            // An old id mapped to this new account but not loaded in the old-account map is
            // skipped below.
            Set<Long> oldIds = accountTableRef.getOldAccountIds(newAccountId);
            for (Long oldId : oldIds) {
                DynamicObject oldAccount = accCheckOldAcctIds.get(oldId);
                if(null == oldAccount)continue;
                // The voucher-entry check below runs whether or not the balance needs switching,
                // so an account can land in queryVoucherAccts without being in the result.
                if(checkNeedBalTrans(newAccount, oldAccount)) {
                    oldActIds.add(oldId);
                }
                // 新科目核算的辅助项在旧科目中未启用核算时，需要查询凭证分录的辅助核算
                List<String> newAssists = getAccCheckFlexFields(newAccount);
                DynamicObjectCollection oldAssistEntry = oldAccount.getDynamicObjectCollection("checkitementry");
                for (DynamicObject assistRow : oldAssistEntry) {
                    String fieldName = assistRow.getString(ASSTACTITEM_FLEXFIELD);
                    // Only check items enabled on the new account matter; rows for items the new
                    // account does not check are ignored.
                    if(!newAssists.contains(fieldName)) {
                        continue;
                    }
                    Boolean enaccheck = assistRow.getBoolean("enaccheck");
                    if(!enaccheck){
                        // 旧科目未启用该辅助项核算
                        queryVoucherAccts.add(oldAccount.getLong("id"));
                    }
                }
            }
        }
        
        return oldActIds;
    }
    
    /**
     * Returns true when the master id differs or the enabled check item lists differ. Example: new
     * [a, b] and old [a, c] have equal sizes, retainAll leaves [a], 1 differs from 2, so true.
     */
    private boolean checkNeedBalTrans(DynamicObject newAccount, DynamicObject oldAccount) {

        // 1. 检验科目是否更换
        long newMasterId = newAccount.getLong("masterid");
        long oldMasterId = oldAccount.getLong("masterid");
        if(newMasterId != oldMasterId) {
            return true;
        }
        
        // 2. 校验核算的辅助项是否完全一致
        List<String> newAssists = getAccCheckFlexFields(newAccount);
        List<String> oldAssists = getAccCheckFlexFields(oldAccount);
        int newSize = newAssists.size();
        if(newSize != oldAssists.size()) {
            return true;
        }
        
        // newAssists is a list built fresh by getAccCheckFlexFields, so trimming it here does not
        // touch the account object.
        newAssists.retainAll(oldAssists);
        int retainSize = newAssists.size();
        if(newSize != retainSize) {
            return true;
        }

        return false;
    }
    
    /**
     * Returns the flexfield names of checkitementry rows with enaccheck set, in entry order; an
     * account with no enabled rows yields an empty list.
     */
    private List<String> getAccCheckFlexFields(DynamicObject account) {
        
        DynamicObjectCollection assistEntry = account.getDynamicObjectCollection("checkitementry");
        List<String> lstFields = new ArrayList<>(assistEntry.size());
        for (DynamicObject assistRow : assistEntry) {
            String fieldName = assistRow.getString(ASSTACTITEM_FLEXFIELD);
            Boolean enaccheck = assistRow.getBoolean("enaccheck");
            if(enaccheck) {
                lstFields.add(fieldName);
            }
        }
        return lstFields;
    }

    /**
     * Only old data gets acctPKId, resolved from the account master id through the context's
     * account cache; otherwise it stays unset.
     */
    protected AcccurrentData buildAcccurrentData(SingleAccountRefContext context, Row row, boolean isOldData) {

        AcccurrentData acccurrentData = new AcccurrentData();
        acccurrentData.setId(row.getLong("id"));
        Long acctMasterId = row.getLong("account");
        acccurrentData.setAcctMasterId(acctMasterId);
        if(isOldData) {
            acccurrentData.setAcctPKId(context.getAccountCache().getOldAccountId(acctMasterId));
        }
        acccurrentData.setAssgrpId(row.getLong("assgrp"));
        acccurrentData.setAssval(row.getString(ASSVAL));
        acccurrentData.setCurrencyId(row.getLong("currency"));
        acccurrentData.setLocalCurrency(row.getLong("localcurrency"));
        acccurrentData.setPeriodId(row.getLong("period"));
        acccurrentData.setAmount(row.getBigDecimal("amount"));
        acccurrentData.setAmountFor(row.getBigDecimal("amountfor"));
        acccurrentData.setAmountBal(row.getBigDecimal("amountbal"));
        acccurrentData.setAmountBalFor(row.getBigDecimal("amountbalfor"));
        acccurrentData.setBizDate(row.getDate("bizdate"));
        acccurrentData.setBizNum(row.getString("biznum"));
        acccurrentData.setDescription(row.getString("description"));
        acccurrentData.setExpireDate(row.getDate("expiredate"));
        acccurrentData.setSourceType(row.getString("sourcetype"));
        acccurrentData.setStatus(row.getString("status"));
        acccurrentData.setVchEntryId(row.getLong("voucherentry"));
        acccurrentData.setVoucherId(row.getLong("voucherid"));
        acccurrentData.setMasterId(row.getLong("masterid"));
        acccurrentData.setEntryDc(row.getString("entrydc"));
        acccurrentData.setCreator(row.getLong("creator"));
        acccurrentData.setWriteOffPerson(row.getLong("writeoffperson"));
        acccurrentData.setBookedDate(row.getDate("bookeddate"));
        return acccurrentData;
    }

    /**
     * Old account ids are turned into master ids through bd_accountview, because the reciprocal
     * query is restricted by account master id and the previous period.
     */
    private DataSet queryOldAcccurrentData(SingleAccountRefContext context) {

        // 0. 准备参数
        List<QFilter> filters = getOldAcccurrentFilter(context);
        // 0.1 旧科目masterId
        Set<Long> acctMasterIdSet = new HashSet<>(1024);
        try(DataSet acctSet = QueryServiceHelper.queryDataSet(getClass().getName() + ".account", "bd_accountview",
                "id,masterid", new QFilter[] {new QFilter("id", "in", context.getOldAccountIds())}, null);){
            for (Row row : acctSet) {
                acctMasterIdSet.add(row.getLong("masterid"));
            }
        }
        AcccuQueryParam acccuQueryParam = new AcccuQueryParam().setOrgId(context.getOrgId())
            .setAccountTableId(context.getAcctTblRef().getOldAccountTableId())
            .setPeriodId(context.getPrePeriodId())
            .setAccountMIdList(acctMasterIdSet);
            
        
        // 1. 余额查询
        return reciprocalService.queryAcccuDataSet(getClass().getName(), acccuQueryParam, filters, SELECT_FIELDS, null);
    }
    
    private List<QFilter> getOldAcccurrentFilter(SingleAccountRefContext context) {
        /*
         * 历史数据：
         * 1、旧科目表下、切换前期间及之前的数据；
         * 2、登账日期不晚于切换前期间的结束日期；
         * 3、未完成核销；
         * 4、在切换日期时有效的数据。
         */
        Long prePeriodId = context.getPrePeriodId();
        // Selects records of the old account table up to the previous period, booked by its end
        // date, not fully written off and valid at the switch date.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", context.getOrgId()));
        filters.add(new QFilter("booktype", "=", context.getBookTypeId()));
        filters.add(new QFilter("accounttable", "=", context.getAcctTblRef().getOldAccountTableId()));
        filters.add(new QFilter("period", "<=", prePeriodId));
        // 登账日期不晚于切换前期间的结束日期
        Date endDate = PeriodService.getEndDate(prePeriodId);
        // A record in an earlier period but booked after the previous period's end date is
        // excluded.
        filters.add(new QFilter("bookeddate", "<=", endDate));

        
        filters.add(new QFilter("status", "not in", WRITEOFF_STATUS_COMPLETE)); // 不包括已核销单据
        // 生效日期早于切换日期，失效日期不早于切换日期
        filters.add(new QFilter("effectivedate", "<", context.getDate()));
        filters.add(new QFilter("uneffectivedate", ">=", context.getDate()));
        return filters;
    }

    /**
     * <p>获取原始数据key
     */
    protected String getBalKey(Row row) {
        // The key depends only on masterid, so records sharing a master id map to the same key.
        return BalanceTransferUtils.getAcccurrentKey(row.getLong("masterid"));
    }
}
