/*
 * Remaps reciprocal (other current account) balance rows from an old account table to a new one,
 * following the imported account mapping held in the context. handle first closes the old
 * T_GL_ACCCURRENT rows by writing their uneffective date, then inserts the mapped rows under the
 * new account table. After the inserts it copies the reciprocal initialization-end state to the
 * new accounts. Last, it asks for an asynchronous recalculation for each mapped new account. All
 * row writes go through the inherited patchExecute in chunks of SPLIT_EXECUTE_COUNT.
 */
package kd.fi.gl.accountref.handler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.accountref.constant.AbstractBalData;
import kd.fi.gl.accountref.constant.AcccurrentData;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.reciprocal.UnAcccurrentUpdateUtil;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.reciprocal.vo.AcccuQueryParam;

/**
 * <h1>往来余额归并映射处理</h1>
 * <pre>
 *     根据导入的科目映射关系，完成数据的归并映射处理
 * </pre>
 */
public class SaveAcccurrentDataHandler extends AbstractSaveDataHandler {

    private static final String ACCOUNT_MASTERID = "account.masterid";
    private static final String ENDINITPERIOD = "endinitperiod";
    private static final String ISENDINIT = "isendinit";
    private static final String MODIFYDATE = "modifydate";
    private static final String MODIFIER_ID = "modifier_id";

    private static final String T_GL_ACCCURRENT = "T_GL_ACCCURRENT";
    /**
     * Row threshold for each patchExecute call. Both the update and insert loops flush once this
     * many parameter arrays have built up, and then clear the list.
     */
    protected static final int SPLIT_EXECUTE_COUNT = 5000;


    /**
     * Has thirty placeholders, matched by position to the thirty-slot array filled in
     * insertBalData. A column added here needs a slot at the same index there.
     */
    private static final String INSERT_BAL_SQL = "INSERT INTO T_GL_ACCCURRENT(FID,FORGID,FBOOKTYPEID,FPERIODID,FACCTABLEID"
            + ",FACCOUNTID,FASSGRPID,FCURRENCYID,FAMOUNTFOR,FAMOUNTBALFOR,FLOCALCURRENCYID,FAMOUNT,FAMOUNTBAL,FBIZDATE,"
            + "FEXPIREDATE,FBIZNUM,FDESCRIPTION,FSTATUS,FVCHENTRYID,FSOURCETYPE,FVOUCHERID,FMODIFYTIME,FCREATETIME, "
            + "FMASTERID, FEFFECTIVEDATE, FUNEFFECTIVEDATE, FENTRYDC, FCREATORID, FWRITEOFFPERSONID, FBOOKEDDATE) "
            + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Parameter order is modify time, uneffective date, row id, as built in updateOldBalData.
     */
    protected static final String UPDATE_OLDACCT_SQL = "UPDATE T_GL_ACCCURRENT SET FMODIFYTIME=?, FUNEFFECTIVEDATE=?" + " WHERE FID=?";

    private final IReciprocalService reciprocalService = GLServiceFactory.getService(IReciprocalService.class);

    /**
     * Order matters: the recalculation loop runs only after the old rows are closed and the new
     * rows and init states are written.
     */
    @Override
    public void handle(SingleAccountRefContext context) {

        // 处理旧的其他往来余额
        updateOldBalData(context);

        // 处理新的其他往来余额
        insertBalData(context);

        // The values of the old-to-new mapping are the new account ids. A new account that several
        // old accounts map to appears more than once, so it is queued once per mapping entry.
        Collection<Long> newAcctIds = context.getAcctTblRef().getAccountRef().getOldAndNewAccountRef().values();
        for (Long newAcctId : newAcctIds) {
            UnAcccurrentUpdateUtil.asyncReCalUnAcccurrent(context.getOrgId(), context.getBookTypeId(), context.getAcctTblRef().getNewAccountTableId(), newAcctId);
        }

    }

    private void updateOldBalData(SingleAccountRefContext context) {

        // Each parameter array is {modify time, uneffective date, id} for UPDATE_OLDACCT_SQL. The
        // whole call shares one timestamp.
        List<Object[]> updateParams = new ArrayList<>(1024);
        Collection<AbstractBalData> oldBalDatas = context.getOldBalDatas();

        Date date = TimeServiceHelper.now();
        for (AbstractBalData oldBalData : oldBalDatas) {
            // Every old balance is cast to AcccurrentData. A different subtype in the context
            // fails here with a ClassCastException.
            AcccurrentData balData = (AcccurrentData) oldBalData;
            Object[] updateParam = new Object[] {date, balData.getUneffectivedate(), balData.getId()};
            updateParams.add(updateParam);

            // Example: 12,000 old rows are flushed as 5,000 and 5,000 inside the loop. The
            // remaining 2,000 are flushed by the check after it.
            if (updateParams.size() >= SPLIT_EXECUTE_COUNT) {
                patchExecute(UPDATE_OLDACCT_SQL, updateParams);
                updateParams.clear();
            }
        }

        if (updateParams.size() > 0) {
            patchExecute(UPDATE_OLDACCT_SQL, updateParams);
        }
    }

    private void insertBalData(SingleAccountRefContext context) {

        List<Object[]> insertParams = new ArrayList<>(1024);

        Collection<AbstractBalData> newBalDatas = context.getInsertBalDatas();
        // One id is reserved per new row in a single call. pkIdx walks this array in step with the
        // loop, so its length must equal the collection size.
        long[] pkIds = DB.genLongIds(T_GL_ACCCURRENT, newBalDatas.size());
        int pkIdx = 0;
        Long orgId = context.getOrgId();
        Long bookTypeId = context.getBookTypeId();
        // Every inserted row is stamped with the new account table. Only the org and book type
        // carry over from the context unchanged.
        Long acctTblId = context.getAcctTblRef().getNewAccountTableId();
        Date date = TimeServiceHelper.now();

        for (AbstractBalData newBalData : newBalDatas) {

            AcccurrentData balData = (AcccurrentData) newBalData;
            Object[] insertParam = new Object[30];
            insertParam[0] = pkIds[pkIdx];
            insertParam[1] = orgId;
            insertParam[2] = bookTypeId;
            insertParam[3] = balData.getPeriodId();
            insertParam[4] = acctTblId;
            // The account column gets the account master id, not the account id.
            insertParam[5] = balData.getAcctMasterId();
            insertParam[6] = balData.getAssgrpId();
            insertParam[7] = balData.getCurrencyId();
            insertParam[8] = balData.getAmountFor();
            insertParam[9] = balData.getAmountBalFor();
            insertParam[10] = balData.getLocalCurrency();
            insertParam[11] = balData.getAmount();
            insertParam[12] = balData.getAmountBal();
            insertParam[13] = balData.getBizDate();
            insertParam[14] = balData.getExpireDate();
            insertParam[15] = balData.getBizNum();
            insertParam[16] = balData.getDescription();
            insertParam[17] = balData.getStatus();
            insertParam[18] = balData.getVchEntryId();
            insertParam[19] = balData.getSourceType();
            insertParam[20] = balData.getVoucherId();
            // The same timestamp fills both the modify time and the create time.
            insertParam[21] = date;
            insertParam[22] = date;
            insertParam[23] = balData.getMasterId();
            insertParam[24] = balData.getEffectivedate();
            insertParam[25] = balData.getUneffectivedate();
            insertParam[26] = balData.getEntryDc();
            insertParam[27] = balData.getCreator();
            insertParam[28] = balData.getWriteOffPerson();
            insertParam[29] = balData.getBookedDate();
            insertParams.add(insertParam);
            ++pkIdx;

            if (insertParams.size() >= SPLIT_EXECUTE_COUNT) {
                patchExecute(INSERT_BAL_SQL, insertParams);
                insertParams.clear();
            }
        }

        if (insertParams.size() > 0) {
            patchExecute(INSERT_BAL_SQL, insertParams);
        }
        // Runs after all inserts are flushed, reusing the same org, book type, new table and
        // timestamp.
        rewriteInitState(context, orgId, bookTypeId, acctTblId, date);
    }

    /**
     * Works in four steps. It maps old account master ids to ids, takes the latest old init-end
     * period per new account, and drops new accounts that already have a state row. It then saves
     * state rows for the rest.
     */
    private void rewriteInitState(SingleAccountRefContext context, Long orgId, Long bookTypeId, Long acctTblId, Date date) {
        AccountTableRef accountTableRef = context.getAcctTblRef();
        // 旧科目id、上一期科目结账期间
        //根据老科目获取masterId
        Map<Long, Long> oldAcctMasterIdAndIdMap = queryMasterAndIdMap(context);

        Map<Long, Long> newAcctAndInitPeriodMap = buildNewAcctInitPeriod(context, orgId, bookTypeId, accountTableRef, oldAcctMasterIdAndIdMap);

        removeExistsStateAccount(context, orgId, bookTypeId, newAcctAndInitPeriodMap);
        // 保存
        saveInitState(orgId, bookTypeId, acctTblId, date, newAcctAndInitPeriodMap);
    }

    private void saveInitState(Long orgId, Long bookTypeId, Long acctTblId, Date date, Map<Long, Long> newAcctAndInitPeriodMap) {
        List<DynamicObject> reciprocalStates = new ArrayList<>(newAcctAndInitPeriodMap.size());
        // The current user id arrives as a string and is parsed with Long.valueOf for the modifier
        // field.
        String userId = RequestContext.get().getUserId();
        for (Map.Entry<Long, Long> entry : newAcctAndInitPeriodMap.entrySet()) {
            DynamicObject reciprocalInitState = BusinessDataServiceHelper.newDynamicObject("gl_reci_init_state");
            reciprocalInitState.set("org", orgId);
            reciprocalInitState.set("booktype", bookTypeId);
            reciprocalInitState.set("accounttable", acctTblId);
            reciprocalInitState.set("account", entry.getKey());
            reciprocalInitState.set(ENDINITPERIOD, entry.getValue());
            // Each saved row is marked as initialization ended, using the period carried over from
            // the old accounts.
            reciprocalInitState.set(ISENDINIT, true);
            reciprocalInitState.set(MODIFIER_ID, Long.valueOf(userId));
            reciprocalInitState.set(MODIFYDATE, date);
            reciprocalStates.add(reciprocalInitState);
        }
        // Skips the save call when every candidate account already had a state or none matched.
        if (!reciprocalStates.isEmpty()) {
            SaveServiceHelper.save(reciprocalStates.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Returns a map from new account id to init-end period. States are read under the old account
     * table, filtered by the old accounts' master ids and the context period.
     */
    private Map<Long, Long> buildNewAcctInitPeriod(SingleAccountRefContext context, Long orgId, Long bookTypeId, AccountTableRef accountTableRef, Map<Long, Long> oldAcctMasterIdAndIdMap) {
        Map<Long, Long> newAcctAndInitPeriodMap = new HashMap<>(1024);
        List<QFilter> stateFilters = new ArrayList<>(8);
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter bookTypeFilter = new QFilter("booktype", "=", bookTypeId);
        QFilter acctTblFilter = new QFilter("accounttable", "=", context.getAcctTblRef().getOldAccountTableId());
        stateFilters.add(orgFilter);
        stateFilters.add(bookTypeFilter);
        stateFilters.add(acctTblFilter);
        String selectFields = "account.masterid masterid, endinitperiod";
        AcccuQueryParam acccuQueryParam = new AcccuQueryParam().setOrgId(context.getOrgId())
                .setAccountTableId(context.getAcctTblRef().getOldAccountTableId())
                .setPeriodId(context.getPeriodId())
                .setAccountMIdList(oldAcctMasterIdAndIdMap.keySet());
        // The DataSet is closed by try-with-resources even if mapping throws.
        try(DataSet dSet = reciprocalService.queryReciInitState(getClass().getName(), acccuQueryParam, stateFilters, selectFields, null)) {
            for (Row row : dSet) {
                Long oldMasterId = row.getLong("masterid");
                // A state row whose master id is not among the old accounts of this mapping is
                // ignored.
                Long oldId = oldAcctMasterIdAndIdMap.get(oldMasterId);
                if (oldId == null) {
                    continue;
                }
                // Old accounts with no new counterpart in the mapping add nothing.
                Long newId = accountTableRef.getNewAccountId(oldId);
                if (newId != null) {
                    Long maxPeriod = newAcctAndInitPeriodMap.get(newId);
                    Long oldPeriod = row.getLong(ENDINITPERIOD);
                    if (maxPeriod != null) {
                        // Keeps the larger period when several old accounts map to one new
                        // account. Example: periods 100 and 105 both map to the same new id, and
                        // 105 is stored.
                        maxPeriod = maxPeriod.compareTo(oldPeriod) > 0 ? maxPeriod : oldPeriod;
                    } else {
                        maxPeriod = oldPeriod;
                    }
                    newAcctAndInitPeriodMap.put(newId, maxPeriod);
                }
            }
        }
        return newAcctAndInitPeriodMap;
    }

    /**
     * Keys the map by masterid. If two old account ids share a master id, the row read later
     * replaces the earlier one.
     */
    private Map<Long, Long> queryMasterAndIdMap(SingleAccountRefContext context) {
        Map<Long, Long> oldAcctMasterIdAndIdMap = new HashMap<>(1024);
        try (DataSet acctSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".account", "bd_accountview",
                "id,masterid", new QFilter[] {new QFilter("id", "in", context.getOldAccountIds())}, null)) {
            for (Row row : acctSet) {
                oldAcctMasterIdAndIdMap.put(row.getLong("masterid"), row.getLong("id"));
            }
        }
        return oldAcctMasterIdAndIdMap;
    }

    /**
     * Removes entries in place, so the caller's map afterwards holds only new accounts without a
     * state row under the new account table. Existing states are left as they are.
     */
    private void removeExistsStateAccount(SingleAccountRefContext context, Long orgId, Long bookTypeId, Map<Long, Long> newAcctAndInitPeriodMap) {

        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter bookTypeFilter = new QFilter("booktype", "=", bookTypeId);
        QFilter acctTblFilter = new QFilter("accounttable", "=", context.getAcctTblRef().getNewAccountTableId());
        // The "in" filter uses the map's key set before any removals. Removing while iterating the
        // DataSet does not touch the filter already built.
        QFilter accountFilter = new QFilter("account", "in", newAcctAndInitPeriodMap.keySet());
        try(DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_reci_init_state",
                "account", new QFilter[] {orgFilter, bookTypeFilter, acctTblFilter, accountFilter}, null)) {
            for (Row row : dSet) {
                newAcctAndInitPeriodMap.remove(row.getLong("account"));
            }
        }
    }


}
