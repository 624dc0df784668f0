/*
 * Builds opening-balance and reciprocal-initialization datasets for one ledger account of an
 * account book, and turns initialization rows into gl_acccurrent records. Balance reads filter by
 * account and optional assist dimensions. removeOrAddCarryOverVchBalance then drops rows whose
 * tree-type detail dimension value is not a leaf, and appends period vouchers with source type "c"
 * reshaped into the balance columns. getDynamicOrmDataSet folds either balance rows or
 * gl_initacccurrent rows into one shape grouped by account, currency and dimension fields. The
 * end-init helpers split ids into batches of at most 999 and submit each batch to ThreadService.
 * They then wait on every future and rethrow a failure as RuntimeException.
 * handleRecordAddNewByInit instead loops over new transactions until a pass finds no unlinked
 * initialization rows.
 */
package kd.fi.gl.reciprocal;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.accountref.AccountVersionReplaceParam;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.vo.AssistFilterEntry;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.enums.OrmJoinType;
import kd.fi.bd.interfaces.service.IAccountQueryService;
import kd.fi.bd.interfaces.service.IAccountReciVersionService;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.FlexDynamicOrmBuildHelper;
import kd.fi.bd.util.FlexUtils;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.bd.vo.AccCheckAccountInfo;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.constant.ReciprocalInitField;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.DateUtils;
import kd.fi.gl.voucher.carryover.utils.BalanceCarryOverUtils;
import kd.fi.gl.voucher.util.VoucherUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Stateless static helpers; the only shared state is the service, size constant and logger held in
 * static fields below, so methods can be called in any order.
 */
public class ReciprocalInitUtils {

    /**
     * Fetched once when the class loads. Its queryVersionAcctIds supplies the account id sets used
     * by queryReciprocalInitDataSet and getAcctFilter, so initialization rows stored against any
     * listed account id are matched.
     */
    private static final IReciprocalService reciprocalService = GLServiceFactory.getService(IReciprocalService.class);

    /**
     * Cap on initialization rows loaded per buildReciprocalRecordFromInit call.
     * handleRecordAddNewByInit repeats passes until one returns nothing, so 12000 pending rows are
     * handled as passes of 5000, 5000 and 2000, then an empty pass that ends the loop.
     */
    private static final int MAXDATA = 5000;


    private static final Log logger = LogFactory.getLog(ReciprocalInitUtils.class);

    /**
     * 根据账表表取值科目,考虑核算维度
     *
     * @param accountBookInfo
     * @param account
     * @param assistFilterEntries
     * @param periodId
     * @param currencyIds
     * @return
     */
    public static DataSet getBalanceNoAccheck(AccountBookInfo accountBookInfo, DynamicObject account, List<AssistFilterEntry> assistFilterEntries, Long periodId, Long[] currencyIds) {
        //未结束初始化时返回空余额.
        if (!accountBookInfo.isIsendinit()) {
            // Before the book finishes initialization, no balances are read. The result has the
            // columns account, currency, assgrp, beginfor and beginlocal but zero rows, so
            // grouping or union by callers still works.
            return genNullBalance();
        }

        // 期初数据取数
        String selector = "id,account,currency,assgrp,beginfor,beginlocal,assgrp.value value";

        // Balance query settings: no assist group id list, the sum-by-assgrp and leaf-only flags
        // switched on, and currencies limited to currencyIds as passed. The account filter and
        // dimension filters are added further down.
        QueryParam balParam = new QueryParam();
        balParam.setAssGrpIds(null);
        balParam.setSumAssgrp(true);
        balParam.setOnlyLeafAcctBal(true);
        balParam.setCurrencyIds(currencyIds);
        //check the given periodId.
        DynamicObject periodDy = BusinessDataServiceHelper.loadSingleFromCache("bd_period", new QFilter("id", "=", periodId).toArray());
        // The period's end date decides which account version to read. A period that is not in the
        // bd_period cache fails at this call.
        Date periodEndDate = periodDy.getDate("enddate");
        Date startDate = account.getDate("startdate");
        Date endDate = account.getDate("enddate");
        long accountId;
        // The given account row is used directly only when the period ends strictly after its
        // startdate and on or before its enddate. A period ending exactly on startdate, or after
        // enddate, takes the other branch. That branch resolves the version with the same masterid
        // and number in the account table that is current for that period.
        if (periodEndDate.compareTo(startDate) > 0 && periodEndDate.compareTo(endDate) <= 0) {
            accountId = account.getLong("id");
        } else {
            long orgID = accountBookInfo.getOrgId();
            long bookTypeID = accountBookInfo.getBookTypeId();
            long acctTableID = AccSysUtil.getCurPeriodAccountTableId(orgID, bookTypeID, periodId);
            AccountVersionReplaceParam accountVersionParam = new AccountVersionReplaceParam(orgID, account.getLong("masterid"), acctTableID, acctTableID, account.getString("number"), periodDy, bookTypeID, account, 0L);
            DynamicObject currVersionAccount = AccountRefUtils.getCurVersionAccount(accountVersionParam);
            accountId = currVersionAccount.getLong("id");
        }
        // Exactly one account id is filtered; balances of other versions of the account are not
        // read here.
        QFilter accountFilter = new QFilter("id", "=", accountId);



        balParam.setAccountFilter(accountFilter);

        // Collects the dimension select fields produced by the flex ORM builder, so the balance
        // output carries one column per filtered dimension.
        List<String> accheckFlexField = new ArrayList<>(8);

        // 构造核算维度的custom过滤条件
        if (assistFilterEntries != null) {
            // With assist filters, a dynamic gl_balance entity type is built with forced inner
            // joins to the dimension data. Its filters are added to any custom filters already on
            // balParam instead of replacing them.
            FlexDynamicOrmVO flexDynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_balance", assistFilterEntries, OrmJoinType.FORCE_INNER, true);
            balParam.setBalEntityType(flexDynamicOrmVO.getMainEntityType());

            List<QFilter> customF = balParam.getCustomFilter();
            if (customF == null) {
                customF = new ArrayList<>(4);
            }
            customF.addAll(flexDynamicOrmVO.getFilters());
            accheckFlexField.addAll(flexDynamicOrmVO.getSelectFields());
            // The dimension columns are appended to the selector so they reach the grouping at the
            // end as extra group keys.
            selector += "," + String.join(",", accheckFlexField);
            balParam.setCustomFilter(customF);
        }

        // Account table id for the period, resolved independently of the version branch above; the
        // balance executor reads from this table for the single period periodId.
        long curPeriodAccountTableId = AccountRefUtils.getCurPeriodAccountTableId(accountBookInfo.getOrgId(), accountBookInfo.getBookTypeId(), periodId);
        DataSet balanceDs = BalanceQueryExecutor.getInstance().getBalance(selector, new Long[]{accountBookInfo.getOrgId()}, accountBookInfo.getBookTypeId(), curPeriodAccountTableId, periodId, periodId, balParam);

        // structure same as vch
        balanceDs = removeOrAddCarryOverVchBalance(balanceDs, accountBookInfo, account, periodId, currencyIds, assistFilterEntries);

        // sum beginfor beginlocal, groupby account currency asst
        List<String> dataSetFields = DataSetHelper.getDataSetCols(balanceDs);
        // All remaining columns become group keys, so rows with equal account, currency, assgrp
        // and dimension values merge. For example, a balance row with beginfor 100 and a
        // carry-over row with beginfor -30 on the same key give one row of 70.
        dataSetFields.removeAll(Arrays.asList("beginfor", "beginlocal"));

        return balanceDs.groupBy(dataSetFields.toArray(new String[0])).sum("beginfor").sum("beginlocal").finish();
    }


    /**
     * Returns null when the account has no tree-type dimension and no dimension new in this
     * version; the caller then skips the union. Otherwise carry-over voucher entries are reshaped
     * to the balance layout.
     */
    private static DataSet removeOrAddCarryOverVch(AccountBookInfo accountBookInfo, DynamicObject account,
                                                   List<AssistFilterEntry> assistFilterEntries, Long periodId,
                                                   Long[] currencyIds, Map<String, String> flexfield2entryId,
                                                   List<String> treeAssists, Set<Long> newAddAssistIds) {
        if (!treeAssists.isEmpty() || !newAddAssistIds.isEmpty()) {
            DataSet vchEntryDataSet = queryCarryOverVch(accountBookInfo, account, assistFilterEntries, periodId,
                    currencyIds, flexfield2entryId, treeAssists);

            // Drops the voucher-only columns so that currency, assgrp and the dimension fields
            // remain for the balance layout.
            List<String> dataSetCols = DataSetHelper.getDataSetCols(vchEntryDataSet);
            dataSetCols.remove("id");
            dataSetCols.remove("value");
            dataSetCols.remove("debitori");
            dataSetCols.remove("creditori");
            dataSetCols.remove("debitlocal");
            dataSetCols.remove("creditlocal");
            dataSetCols.remove("entrydc");
            dataSetCols.remove("ispost");
            dataSetCols.remove("billno");

            // Net movement becomes the opening amount. For example, debitori 100 with creditori 30
            // gives beginfor 70, and debitlocal 50 with creditlocal 80 gives beginlocal -30.
            dataSetCols.add("(debitori - creditori) beginfor");
            dataSetCols.add("(debitlocal - creditlocal) beginlocal");
            vchEntryDataSet = vchEntryDataSet.select(dataSetCols.toArray(new String[0]));
            // Voucher entries may belong to older versions of the account, so the account column
            // is added as a constant holding this account row's id, letting the rows group with
            // the balance rows.
            vchEntryDataSet = vchEntryDataSet.addField(account.getLong("id") + "", "account");
            return vchEntryDataSet;
        }
        return null;
    }

    /**
     * Reads entries of vouchers in periodId whose sourcetype is "c", for every version of the
     * account. Entries carrying a non-leaf detail value of a tree-type dimension are then removed.
     */
    public static DataSet queryCarryOverVch(AccountBookInfo accountBookInfo, DynamicObject account, List<AssistFilterEntry> assistFilterEntries, Long periodId,
                                            Long[] currencyIds, Map<String, String> flexfield2entryId, List<String> treeAssists) {
        // A null or empty currencyIds array adds no currency condition, so every currency is read.
        Set<Long> currencyIdSet = Objects.isNull(currencyIds) ? null : new HashSet<>(Arrays.asList(currencyIds));
        List<QFilter> filters = new ArrayList<>(8);
        if (CollectionUtils.isNotEmpty(currencyIdSet)) {
            filters.add(new QFilter("entries.currency", "in", currencyIdSet));
        }
        long orgId = accountBookInfo.getOrgId();
        long masterId = account.getLong("masterid");
        DynamicObject period = PeriodUtil.getPeriod(periodId, "enddate");
        Date date = period.getDate("enddate");
        Set<Long> accountIdSet = new HashSet<>(8);
        // Collects every version of the account with the same masterid in the book's account
        // table, valid from the epoch up to the period end. Entries booked against an older
        // version still match the entries.account filter.
        try (DataSet dataSet = BDGLServiceFactory.getService(IAccountQueryService.class).queryHistoryAccount("id",
                Collections.singleton(orgId), accountBookInfo.getAccountTableId(), new Date(0),
                date, Collections.singletonList(new QFilter("masterid", "=", masterId)))) {
            while (dataSet.hasNext()) {
                accountIdSet.add(dataSet.next().getLong("id"));
            }
        }
        // Entry-level columns are aliased to plain names. The assist value text is kept for the
        // leaf check and the entry id for the later id filter.
        String vchEntrySelector = "entries.id id,entries.currency currency,entries.assgrp assgrp," + "entries.debitori debitori,entries.creditori creditori,"
                + "entries.debitlocal debitlocal,entries.creditlocal creditlocal,entries.entrydc entrydc,"
                + "entries.assgrp.value value,ispost,billno";
        ORM orm = ORM.create();
        // The dynamic voucher type is always built and set on this ORM instance; only its select
        // fields depend on assistFilterEntries being non-null, while its filters are always
        // appended below.
        FlexDynamicOrmVO flexDynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_voucher", assistFilterEntries, OrmJoinType.FORCE_INNER, true);
        orm.setDataEntityType("gl_voucher", flexDynamicOrmVO.getMainEntityType());
        if (assistFilterEntries != null) {
            vchEntrySelector += ", " + Joiner.on(",").join(flexDynamicOrmVO.getSelectFields());
        }
        List<QFilter> filterList = new ArrayList<>(8);
        if (CollectionUtils.isNotEmpty(filters)) {
            filterList.addAll(filters);
        }
        // Both the voucher org and the entry org must be the book's org. The voucher period must
        // equal periodId while the entry period may be at or before it.
        filterList.add(new QFilter("org", "=", orgId));
        filterList.add(new QFilter("entries.eorg", "=", orgId));
        filterList.add(new QFilter("booktype", "=", accountBookInfo.getBookTypeId()));
        filterList.add(new QFilter("entries.account", "in", accountIdSet));
        filterList.add(new QFilter("period", "=", periodId));
        filterList.add(new QFilter("entries.eperiod", "<=", periodId));
        filterList.add(new QFilter("sourcetype", "=", "c"));

        filterList.addAll(flexDynamicOrmVO.getFilters());
        // The query tag is the VoucherUtils class name followed by a slash.
        DataSet vchEntryDataSet = orm.queryDataSet(VoucherUtils.class.getName() + "/", "gl_voucher", vchEntrySelector, filterList.toArray(new QFilter[]{}));
        if (DebugTrace.enable()) {
            logger.info("======ReciprocalInitUtils_CarryOver_vchEntryDataSet:{}", DataSetHelper.printDataSet(vchEntryDataSet));
        }
        //remove entries whose detail assist value is not a leaf
        if (!treeAssists.isEmpty()) {
            // getUnLeafIds iterates a copy of the dataset, so vchEntryDataSet can still be
            // filtered afterwards by the returned entry ids.
            List<Long> unLeafVchEntryIds = getUnLeafIds(vchEntryDataSet, flexfield2entryId, treeAssists, account);
            if (DebugTrace.enable()) {
                logger.info("======ReciprocalInitUtils_CarryOver_unLeafVchEntryIds:{}", unLeafVchEntryIds);
            }
            if (!unLeafVchEntryIds.isEmpty()) {
                String vchEntryIdsStr = StringUtils.join(unLeafVchEntryIds, ",");
                // Entry ids are joined into a literal id list inside the filter expression, for
                // example "id not in (11,12)".
                vchEntryDataSet = vchEntryDataSet.filter("id not in (" + vchEntryIdsStr + ")");
            }
        }
        return vchEntryDataSet;
    }

    /**
     * Returns the ids of rows whose value for a tree-type dimension marked isdetail on the account
     * is reported as non-leaf by BalanceCarryOverUtils.getUnleafeValue. A row can appear more than
     * once when several of its dimensions are non-leaf.
     */
    private static List<Long> getUnLeafIds(DataSet dataSet, Map<String, String> flexfield2entryId,
                                           List<String> treeAssists, DynamicObject account) {
        List<Long> unLeafIds = new ArrayList<>(8);
        //assgrp id -> assist value map cache
        Map<Long, Map<String, Object>> assgrpId2Value = new HashMap<>(16);
        //flexfield + value id -> row ids
        Map<String, List<Long>> detailValueId2Balance = new HashMap<>(16);
        //flexfield -> value ids
        Map<String, List<Long>> flexfield2ValueIds = new HashMap<>(16);

        //Isdetail of account assists config info
        DynamicObjectCollection assistEntries = account.getDynamicObjectCollection("checkitementry");
        // Works on a copy so the caller's dataset is not consumed. Parsed assgrp values are cached
        // per assgrp id, so repeated groups are parsed once.
        for (Row row : dataSet.copy()) {
            long assgrpId = row.getLong("assgrp");
            String assgrpValue = row.getString("value");
            Map<String, Object> assgrpValueMap = BalanceCarryOverUtils.getAssgrpValueMap(assgrpId, assgrpValue, assgrpId2Value);

            for (DynamicObject assistRow : assistEntries) {
                String flexfield = assistRow.getDynamicObject("asstactitem").getString("flexfield");
                // Rows whose assist value cannot be parsed into a map are skipped, as are
                // dimensions that are not tree-type.
                if (assgrpValueMap == null || !treeAssists.contains(flexfield)) {
                    continue;
                }
                //dimension isdetail
                if (assistRow.getBoolean("isdetail")) {
                    Object value = assgrpValueMap.get(flexfield);
                    if (value != null) {
                        // The stored assist value is read as a long id from its string form.
                        long valueId = Long.parseLong(value.toString());
                        // Row ids are grouped under the dimension field plus value id. For
                        // example, rows 11 and 12 both holding value 7 for field f1 are listed
                        // under "f17".
                        List<Long> balanceIds = detailValueId2Balance.computeIfAbsent(getKey(flexfield, valueId), k -> new ArrayList<>(16));
                        balanceIds.add(row.getLong("id"));
                        List<Long> valueIds = flexfield2ValueIds.computeIfAbsent(flexfield, k -> new ArrayList<>(16));
                        valueIds.add(valueId);
                    }
                }
            }
        }
        // One lookup per dimension field with all of its collected value ids; fields with no
        // non-leaf values are left out of the map.
        Map<String, List<Long>> flexfield2UnLeafValues = new HashMap<>(flexfield2ValueIds.size());
        for (Map.Entry<String, List<Long>> flexfield2ValueIdsEntry : flexfield2ValueIds.entrySet()) {
            List<Long> unLeafValues = BalanceCarryOverUtils.getUnleafeValue(flexfield2ValueIdsEntry.getKey(),
                    flexfield2ValueIdsEntry.getValue(), flexfield2entryId);
            if (unLeafValues.size() > 0) {
                flexfield2UnLeafValues.put(flexfield2ValueIdsEntry.getKey(), unLeafValues);
            }
        }
        for (Map.Entry<String, List<Long>> entry : flexfield2UnLeafValues.entrySet()) {
            String flexfield = entry.getKey();
            for (Long detailAssistId : entry.getValue()) {
                // Every non-leaf value maps back to the rows that carried it, and all those row
                // ids are returned.
                unLeafIds.addAll(detailValueId2Balance.get(getKey(flexfield, detailAssistId)));
            }
        }
        return unLeafIds;
    }

    /**
     * Key is the dimension field name followed directly by the decimal value id, for example "f1"
     * and 7 give "f17".
     */
    private static String getKey(String flexfield, long value) {
        StringBuilder sb = new StringBuilder(28);
        sb.append(flexfield);
        sb.append(value);
        return sb.toString();
    }

    /**
     * 往来初始化获取动态ORM 获取数据
     *
     * @param accountBookInfo
     * @param account
     * @param periodId
     * @param accheckFlexField
     * @param entityName
     * @return
     */
    public static DataSet getDynamicOrmDataSet(AccountBookInfo accountBookInfo, DynamicObject account, Long periodId, List<String> accheckFlexField, String entityName) {
        // The gl_balance case reads opening balances with beginfor and beginlocal. Any other
        // entityName reads gl_initacccurrent rows with amountfor and amountlocal. Both are then
        // summed per account, currency and dimension fields, ordered by currency and dimensions,
        // and reduced to the same column list.
        long tick = System.currentTimeMillis();
        String forField = "amountfor";
        String localField = "amountlocal";
        DataSet dataSet;
        if ("gl_balance".equals(entityName)) {
            forField = "beginfor";
            localField = "beginlocal";
            dataSet = getBalanceNoAccheck(accountBookInfo, account, periodId, accheckFlexField);
        } else {
            dataSet = queryReciprocalInitDataSet(accountBookInfo, account, accheckFlexField);
        }

        // Group keys: account, currency, then each dimension field in the given order.
        List<String> groupByField = new ArrayList<>(accheckFlexField.size() + 2);
        groupByField.add("account");
        groupByField.add("currency");
        groupByField.addAll(accheckFlexField);

        List<String> orderByField = new ArrayList<>(accheckFlexField.size() + 1);
        orderByField.add("currency");
        orderByField.addAll(accheckFlexField);

        List<String> selectField = new ArrayList<>(accheckFlexField.size() + 4);
        selectField.add("account");
        selectField.add("currency");
        selectField.add(forField);
        selectField.add(localField);
        selectField.addAll(accheckFlexField);

        // After grouping, each key has one row, so sorting and selecting only reorder columns and
        // rows. Columns such as assgrp that are not group keys are dropped here.
        dataSet = dataSet.groupBy(groupByField.toArray(new String[]{})).sum(forField).sum(localField).finish();
        dataSet = dataSet.orderBy(orderByField.toArray(new String[]{}));
        dataSet = dataSet.select(selectField.toArray(new String[]{}));
        // Logs how many milliseconds the read took for the given entity.
        logger.info("endreciprocalinit getDynamicOrmDataSet of {} cost:{}ms", entityName, System.currentTimeMillis() - tick);
        return dataSet;
    }

    /**
     * 根据账表表取值科目,考虑核算维度
     *
     * @param accountBookInfo
     * @param account
     * @param periodId
     * @param accheckFlexField
     * @return
     */
    public static DataSet getBalanceNoAccheck(AccountBookInfo accountBookInfo, DynamicObject account, Long periodId, List<String> accheckFlexField) {
        // 期初数据取数
        String selector = "id,account,currency,assgrp,beginfor,beginlocal,assgrp.value value";
        // Differs from the five-argument overload: no init-finished check, no currency limit, the
        // account id taken as given without version resolution, and the book's account table id
        // rather than the period's.
        QueryParam balParam = new QueryParam();
        balParam.setAssGrpIds(null);
        balParam.setSumAssgrp(true);
        balParam.setOnlyLeafAcctBal(true);
        balParam.setCurrencyIds(null);
        QFilter accountFilter = new QFilter("id", "=", account.get("id"));
        balParam.setAccountFilter(accountFilter);

        // Each requested dimension field maps to an empty value set. Collectors.toMap throws
        // IllegalStateException when the list holds the same field twice.
        Map<String, Set<Object>> flexValueMap = accheckFlexField.stream().collect(Collectors.toMap(x -> x, x -> Collections.emptySet()));
        FlexDynamicOrmVO flexDynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_balance", flexValueMap, OrmJoinType.FORCE_INNER, true);
        balParam.setBalEntityType(flexDynamicOrmVO.getMainEntityType());
        // Only the builder's dimension filters are used as custom filters here.
        List<QFilter> customFilter = new ArrayList<>(accheckFlexField.size());
        customFilter.addAll(flexDynamicOrmVO.getFilters());

        balParam.setCustomFilter(customFilter);

        DataSet balDs = BalanceQueryExecutor.getInstance().getBalance(selector + "," + (Joiner.on(",").join(flexDynamicOrmVO.getSelectFields())),
                new Long[]{accountBookInfo.getOrgId()}, accountBookInfo.getBookTypeId(), accountBookInfo.getAccountTableId(), periodId, periodId, balParam);
        // 考虑调帐凭证
        List<AssistFilterEntry> assistFilterEntries = FlexUtils.loadAssistFilterInfo(flexValueMap);
        balDs = removeOrAddCarryOverVchBalance(balDs, accountBookInfo, account, periodId, null, assistFilterEntries);
        return balDs;
    }

    public static DataSet removeOrAddCarryOverVchBalance(DataSet balanceDs, AccountBookInfo accountBookInfo, DynamicObject account, Long periodId, Long[] currencyIds, List<AssistFilterEntry> assistFilterEntries) {
        // Tree-type dimensions are found from the account's own checkitementry rows through their
        // flex field names.
        DynamicObjectCollection assistEntries = account.getDynamicObjectCollection("checkitementry");
        Set<String> flexfields = BalanceCarryOverUtils.getAccheckFlexFields(Collections.singleton(account));
        Map<String, String> flexfield2entryId = BalanceCarryOverUtils.flexFieldToEntryId(flexfields);
        List<String> treeAssists = BalanceCarryOverUtils.getTreeAssists(flexfield2entryId);

        //新版本科目中新增的核算维度
        Set<Long> newAddAssistIds = getNewAssistIds(accountBookInfo, account);

        //delete detail item data
        if (!treeAssists.isEmpty()) {
            // Asstactitem ids of the tree-type dimensions marked isdetail on the account.
            Set<Long> treeAssistIds = assistEntries.stream().filter(x -> treeAssists.contains(x.getDynamicObject("asstactitem").getString("flexfield"))).filter(x -> x.getBoolean("isdetail")).map(x -> x.getDynamicObject("asstactitem").getLong("id")).collect(Collectors.toSet());
            treeAssistIds.removeAll(newAddAssistIds);
            // Non-leaf rows are removed from the balances only when at least one tree-type detail
            // dimension existed before this version.
            if (!treeAssistIds.isEmpty()) {
                List<Long> unLeafBalanceIds = getUnLeafIds(balanceDs, flexfield2entryId, treeAssists, account);
                if (!unLeafBalanceIds.isEmpty()) {
                    String balanceIdsStr = StringUtils.join(unLeafBalanceIds, ",");
                    balanceDs = balanceDs.filter("id not in (" + balanceIdsStr + ")");
                }
            }
        }
        DataSet balanceCarryOverVch = removeOrAddCarryOverVch(accountBookInfo, account, assistFilterEntries, periodId, currencyIds, flexfield2entryId, treeAssists, newAddAssistIds);
        // balanceDs must contain id and value columns at this point. The remaining column order is
        // then applied to the carry-over rows, so the union lines up column by column.
        balanceDs = balanceDs.removeFields("id", "value");
        List<String> dataSetFields = DataSetHelper.getDataSetCols(balanceDs);
        return balanceCarryOverVch == null ? balanceDs : balanceDs.union(balanceCarryOverVch.select(dataSetFields.toArray(new String[0])));
    }

    /**
     * Returns asstactitem ids present in this account version but not in the version ending on its
     * startdate. An account whose startdate is "1900-01-01" always gets an empty set.
     */
    public static Set<Long> getNewAssistIds(AccountBookInfo accountBookInfo, DynamicObject account) {
        Date startDate = account.getDate("startdate");
        Date endDate = account.getDate("enddate");
        Set<Long> newAddAssistIds = new HashSet<>(8);
        if (!"1900-01-01".equals(DateUtils.formatString(startDate, "yyyy-MM-dd"))) {
            IAccountReciVersionService reciVersionService = BDGLServiceFactory.getService(IAccountReciVersionService.class);
            Set<AccCheckAccountInfo> accCheckAccountInfos = reciVersionService.queryAccheckAccounts(accountBookInfo.getOrgId(),
                    accountBookInfo.getAccountTableId(), 0L, Collections.singleton(account.getLong("masterid")));
            // The current version is the one whose interval equals the account's startdate and
            // enddate exactly; the previous one is the version whose interval ends on this
            // startdate.
            Optional<AccCheckAccountInfo> currentAccount = accCheckAccountInfos.stream().filter(x -> x.getDateInterval().item1.compareTo(startDate) == 0 && x.getDateInterval().item2.compareTo(endDate) == 0).findFirst();
            Optional<AccCheckAccountInfo> preAccount = accCheckAccountInfos.stream().filter(x -> x.getDateInterval().item2.compareTo(startDate) == 0).findFirst();
            if (currentAccount.isPresent() && preAccount.isPresent()) {
                // Subtracts in place on the set held by the current version's info. For example,
                // previous {A,B} and current {A,B,C} give {C}. If nothing is left, the empty
                // HashSet created above is returned.
                currentAccount.get().getAssists().removeAll(preAccount.get().getAssists());
                if (!currentAccount.get().getAssists().isEmpty()) {
                    newAddAssistIds = currentAccount.get().getAssists();
                }
            } else if (currentAccount.isPresent()) {
                // With no previous version, every dimension of the current version counts as new;
                // with no matching current version, the set stays empty.
                newAddAssistIds = currentAccount.get().getAssists();
            }
        }
        return newAddAssistIds;
    }

    /**
     * 查询初始化往来明细。
     *
     * @param accountBookInfo
     * @param account
     * @param accheckFlexField
     * @return
     */
    public static DataSet queryReciprocalInitDataSet(AccountBookInfo accountBookInfo, DynamicObject account, List<String> accheckFlexField) {
        // Reads initialization detail rows for the book's org and book type across all account ids
        // returned for the account. The account column holds the account's masterid rather than
        // its id.
        ORM orm = ORM.create();
        // Duplicate field names make Collectors.toMap throw IllegalStateException.
        Map<String, Set<Object>> flexValueMap = accheckFlexField.stream().collect(Collectors.toMap(x -> x, x -> Collections.emptySet()));
        FlexDynamicOrmVO flexDynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_initacccurrent", flexValueMap, OrmJoinType.FORCE_INNER, true);
        orm.setDataEntityType("gl_initacccurrent", flexDynamicOrmVO.getMainEntityType());

        QFilter orgFilter = new QFilter("org", "=", accountBookInfo.getOrgId());
        QFilter bookTypeFilter = new QFilter("booktype", "=", accountBookInfo.getBookTypeId());
        Set<Long> accountIds = reciprocalService.queryVersionAcctIds(accountBookInfo.getOrgId(), account.getLong("id"));
        QFilter acctFilter = new QFilter("account", "in", accountIds);

        List<QFilter> filters = new ArrayList<>(3 + accheckFlexField.size());
        filters.add(orgFilter);
        filters.add(bookTypeFilter);
        filters.add(acctFilter);
        filters.addAll(flexDynamicOrmVO.getFilters());

        // The dimension select fields are appended after a comma following amountlocal.
        String selectFields = "account.masterid account, currency, assgrp, amountfor, amountlocal," + Joiner.on(",").join(flexDynamicOrmVO.getSelectFields());

        return orm.queryDataSet(ReportUtils.class.getName() + "/", "gl_initacccurrent", selectFields, filters.toArray(new QFilter[]{}));
    }

    /**
     * Empty dataset with the balance columns and types that callers group and union on.
     */
    private static DataSet genNullBalance() {
        // dataSet构造器
        RowMeta meta = RowMetaFactory.createRowMeta(new String[]{"account", "currency", "assgrp", "beginfor", "beginlocal"},
                new DataType[]{DataType.LongType, DataType.LongType, DataType.LongType, DataType.BigDecimalType, DataType.BigDecimalType});
        return Algo.create("ReciprocalInitUtils.genNullBalance").createDataSetBuilder(meta).build();
    }

    /**
     * 将往来初始化中的数据转换成往来实时余额
     *
     * @param account
     * @param accountBookInfo
     * @param orgFilter
     * @param bookTypeFilter
     * @param acctTblId
     * @param period
     * @return
     */
    public static List<DynamicObject> buildReciprocalRecordFromInit(DynamicObject account, AccountBookInfo accountBookInfo,
                                                                    QFilter orgFilter, QFilter bookTypeFilter, Long acctTblId,
                                                                    DynamicObject period) {
        // Loads up to 5000 initialization rows not yet linked to a record (reciprocalrecord 0) and
        // builds one unsaved gl_acccurrent per row. It also saves the back-link on the
        // initialization rows, so the caller must save the returned records in the same
        // transaction.
        QFilter acctFilter = getAcctFilter(accountBookInfo, account);
        QFilter recordIsNullFilter = new QFilter("reciprocalrecord", "=", 0L);
        String selectFields = "account, currency, assgrp, amountfor, amountlocal, bizdate, deadlinedate, bizbillno, description, reciprocalrecord";
        DynamicObject[] reciprocalInitArray = BusinessDataServiceHelper.load("gl_initacccurrent", selectFields,
                new QFilter[]{acctFilter, orgFilter, bookTypeFilter, recordIsNullFilter}, null, MAXDATA);
        List<DynamicObject> reciprocalRecordList = new ArrayList<>(reciprocalInitArray.length);

        // One global id per row. With no rows, zero ids are generated, the loop does nothing and
        // an empty list is returned.
        long[] recordIds = DB.genGlobalLongIds(reciprocalInitArray.length);
        // A single timestamp is used as create and modify time for every record in the pass.
        Date modifyDate = TimeServiceHelper.now();
        for (int i = 0; i < reciprocalInitArray.length; i++) {
            DynamicObject reciprocalInit = reciprocalInitArray[i];
            long recordId = recordIds[i];
            DynamicObject reciprocalRecord = initReciprocalRecord(accountBookInfo, acctTblId);
            reciprocalRecord.set("id", recordId);
            DynamicObject acct = reciprocalInit.getDynamicObject("account");
            // Records store the master id of the initialization row's account, or null when the
            // row has no account.
            reciprocalRecord.set("account", acct == null ? null : acct.getLong("masterid"));
            reciprocalRecord.set("assgrp", reciprocalInit.getLong(ReciprocalInitField.id_("assgrp")));
            reciprocalRecord.set("amountfor", reciprocalInit.getBigDecimal("amountfor"));
            // A new record starts fully open: the balance fields equal the original amounts in
            // both foreign and local currency.
            reciprocalRecord.set("amountbalfor", reciprocalInit.getBigDecimal("amountfor"));
            reciprocalRecord.set("amount", reciprocalInit.getBigDecimal("amountlocal"));
            reciprocalRecord.set("amountbal", reciprocalInit.getBigDecimal("amountlocal"));
            reciprocalRecord.set("currency", reciprocalInit.getLong(ReciprocalInitField.id_("currency")));
            reciprocalRecord.set("bizdate", reciprocalInit.getDate("bizdate"));
            reciprocalRecord.set("expiredate", reciprocalInit.getDate("deadlinedate"));
            reciprocalRecord.set("biznum", reciprocalInit.getString("bizbillno"));
            reciprocalRecord.set("description", reciprocalInit.getString("description"));
            reciprocalRecord.set("status", "0");
            reciprocalRecord.set("sourcetype", "0");
            reciprocalRecord.set("modifytime", modifyDate);
            reciprocalRecord.set("createtime", modifyDate);
            reciprocalRecord.set("effectivedate", BalanceTransferUtils.getInitBeginDate());
            reciprocalRecord.set("uneffectivedate", BalanceTransferUtils.getEndDate());
            // The new record is its own master, using the same generated id.
            reciprocalRecord.set("masterid", recordId);
            reciprocalRecord.set("bookeddate", period.getDate("begindate"));
            reciprocalRecord.set("period", period.getLong("id"));
            reciprocalRecordList.add(reciprocalRecord);
            // Back-link that keeps this row out of the next pass, whose filter wants
            // reciprocalrecord 0.
            reciprocalInit.set("reciprocalrecord", recordId);
        }

        SaveServiceHelper.save(reciprocalInitArray); // 保存往来初始化数据
        return reciprocalRecordList;
    }

    /**
     * 根据往来初始 增量更新当前往来
     *
     * @param idFilter
     * @param period
     * @return
     */
    public static DynamicObject[] updateReciprocalRecordFromInit(QFilter idFilter, DynamicObject period) {
        // fill up reciprocal init for confirm
        String selectFields = "account, currency, assgrp, amountfor, amountlocal, bizdate, deadlinedate, bizbillno, description, reciprocalrecord";
        // Copies the current initialization values onto the gl_acccurrent records they link to and
        // returns the records unsaved. Returns null when idFilter matches no initialization row.
        DynamicObject[] reciprocalInitArray = BusinessDataServiceHelper.load("gl_initacccurrent", selectFields, idFilter.toArray());
        if (reciprocalInitArray == null || reciprocalInitArray.length == 0) {
            return null;
        }
        // Keyed by the linked record id; if two initialization rows point to the same record, the
        // later one in the array wins.
        Map<Long, DynamicObject> reciprocalInitMap = new HashMap<>(reciprocalInitArray.length);
        for (int i = 0; i < reciprocalInitArray.length; i++) {
            DynamicObject reciprocalInit = reciprocalInitArray[i];
            Long recordId = reciprocalInit.getLong(ReciprocalInitField.id_("reciprocalrecord"));
            reciprocalInitMap.put(recordId, reciprocalInit);
        }
        // fill up reciprocal record
        QFilter recordIdFilter = new QFilter("id", "in", reciprocalInitMap.keySet());
        selectFields = "account,assgrp,currency,amountfor,amountbalfor,amount,amountbal,bizdate,expiredate,biznum,description,modifytime,bookeddate,period";
        // Only records that exist are returned; status, sourcetype and the effective dates keep
        // their stored values.
        DynamicObject[] reciprocalRecordArray = BusinessDataServiceHelper.load("gl_acccurrent", selectFields, recordIdFilter.toArray());
        Date modifyDate = TimeServiceHelper.now();
        for (int i = 0; i < reciprocalRecordArray.length; i++) {
            DynamicObject reciprocalRecord = reciprocalRecordArray[i];
            Long recordId = reciprocalRecord.getLong("id");
            DynamicObject reciprocalInit = reciprocalInitMap.get(recordId);
            DynamicObject acct = reciprocalInit.getDynamicObject("account");
            reciprocalRecord.set("account", acct == null ? null : acct.getLong("masterid"));
            reciprocalRecord.set("assgrp", reciprocalInit.getLong(ReciprocalInitField.id_("assgrp")));
            reciprocalRecord.set("currency", reciprocalInit.getLong(ReciprocalInitField.id_("currency")));
            reciprocalRecord.set("amountfor", reciprocalInit.getBigDecimal("amountfor"));
            reciprocalRecord.set("amountbalfor", reciprocalInit.getBigDecimal("amountfor"));
            reciprocalRecord.set("amount", reciprocalInit.getBigDecimal("amountlocal"));
            reciprocalRecord.set("amountbal", reciprocalInit.getBigDecimal("amountlocal"));
            reciprocalRecord.set("bizdate", reciprocalInit.getDate("bizdate"));
            reciprocalRecord.set("expiredate", reciprocalInit.getDate("deadlinedate"));
            reciprocalRecord.set("biznum", reciprocalInit.getString("bizbillno"));
            reciprocalRecord.set("description", reciprocalInit.getString("description"));
            reciprocalRecord.set("modifytime", modifyDate);
            reciprocalRecord.set("bookeddate", period.getDate("begindate"));
            reciprocalRecord.set("period", period.getLong("id"));
        }
        return reciprocalRecordArray;
    }

    private static DynamicObject initReciprocalRecord(AccountBookInfo accountBookInfo, Long acctTblId) {
        // New gl_acccurrent carrying the book's org, book type, the given account table and the
        // book's base currency.
        DynamicObject reciprocalRecord = BusinessDataServiceHelper.newDynamicObject("gl_acccurrent");
        reciprocalRecord.set(ReciprocalInitField.id_("org"), accountBookInfo.getOrgId());
        reciprocalRecord.set(ReciprocalInitField.id_("booktype"), accountBookInfo.getBookTypeId());
        reciprocalRecord.set(ReciprocalInitField.id_("accounttable"), acctTblId);
        reciprocalRecord.set("localcurrency_id", accountBookInfo.getBaseCurrencyId());
        return reciprocalRecord;
    }


    /**
     * 根据核算维度的组id查询核算维度名称
     */
    public static Map<Long, String> analyzeAssgrpNameById(Set<Long> assgrpIdSet) {

        // Returns null for a null or empty id set. Otherwise each assist group id maps to its
        // value names joined with commas. Id 0 maps to null, and any other id without assist rows
        // raises KDBizException.
        if (assgrpIdSet == null || assgrpIdSet.size() == 0) {
            return null;
        }

        Map<Long, List<AssistTypeValue>> assistTypeValueMap = new HashMap<>();
        Map<String, Set<Long>> entityQFilterMap = new HashMap<>();

        try (DataSet resultDs = queryResultDs(assgrpIdSet)) {
            if (resultDs != null) {
                for (Row row : resultDs) {
                    Long assgrpId = row.getLong("hg");
                    // Value source entity of the dimension type; rows without one, including types
                    // with no match in the left join, are skipped.
                    String assEntity = row.getString("valuesource");
                    Long assval = row.getLong("assval");

                    if (assEntity == null) {
                        continue;
                    }

                    // Values sourced from bos_assistantdatagroup are looked up in
                    // bos_assistantdata_detail instead.
                    assEntity = "bos_assistantdatagroup".equals(assEntity) ? "bos_assistantdata_detail" : assEntity;

                    // Value ids are gathered per entity so names are read with one query per
                    // entity rather than per value.
                    if (entityQFilterMap.containsKey(assEntity)) {
                        entityQFilterMap.get(assEntity).add(assval);
                    } else {
                        Set<Long> assvalSet = new HashSet<>();
                        assvalSet.add(assval);
                        entityQFilterMap.put(assEntity, assvalSet);
                    }

                    String asstypeName = row.getString("name");
                    AssistTypeValue atv = new AssistTypeValue(assEntity, assval, asstypeName);

                    if (assistTypeValueMap.containsKey(assgrpId)) {
                        assistTypeValueMap.get(assgrpId).add(atv);
                    } else {
                        List<AssistTypeValue> atvList = new ArrayList<>();
                        atvList.add(atv);
                        assistTypeValueMap.put(assgrpId, atvList);
                    }
                }
            }
        }

        Map<String, Map<Long, String>> resultMap = new HashMap<>(entityQFilterMap.size());
        for (Map.Entry<String, Set<Long>> entry : entityQFilterMap.entrySet()) {
            Set<Long> assvalSet = entry.getValue();
            Map<Long, String> entityResult = new HashMap<>();
            QFilter idFilter = new QFilter("id", "in", assvalSet);
            // Each value source entity must be a base data type, because its name property decides
            // which column holds the display name.
            BasedataEntityType entityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(entry.getKey());
            String name = entityType.getNameProperty();
            try (DataSet ds = QueryServiceHelper.queryDataSet("ReciprocalInitUtil.analyzeAssgrpNameById",
                    entry.getKey(), "id," + name, idFilter.toArray(), null)) {
                if (ds != null) {
                    for (Row row : ds) {
                        entityResult.put(row.getLong("id"), row.getString(name));
                    }
                }
            }

            resultMap.put(entry.getKey(), entityResult);
        }

        Map<Long, String> assistNameMap = new HashMap<>();
        for (Long assgrpId : assgrpIdSet) {
            List<AssistTypeValue> atvList = assistTypeValueMap.get(assgrpId);

            if (atvList == null || atvList.size() == 0) {
                if (assgrpId != 0L) {
                    throw new KDBizException(String.format(ResManager.loadKDString("ID为“%s”的核算维度不存在。", "ReciprocalInitUtils_0", "fi-gl-common", new Object[0]), assgrpId));
                }
                assistNameMap.put(assgrpId, null);
                continue;
            }
            List<String> assValNameList = new ArrayList<>();
            for (AssistTypeValue atv : atvList) {
                // Every entity recorded for a value was also added to entityQFilterMap, so
                // resultMap always has that entity. A value id whose name is not found gets a null
                // name and is left out of the joined text.
                String assvalName = resultMap.get(atv.getAssEntity()).get(atv.getAssval());
                atv.setAssvalName(assvalName);
                if (atv.getAssvalName() != null) {
                    assValNameList.add(atv.toString());
                }
            }
            // If none of a group's values has a name, the group maps to an empty string.
            assistNameMap.put(assgrpId, String.join(",", assValNameList));
        }
        return assistNameMap;
    }


    /**
     * Left-joins the assist rows of the requested groups to every dimension type on asstype equal
     * to flexfield. Each output row has hg, asstype, assval and the type's name and valuesource,
     * which are null when no type matches.
     */
    private static DataSet queryResultDs(Set<Long> assgrpIdSet) {
        String selectFields = "hg, asstype, assval";
        QFilter idFilter = new QFilter("hg", "in", assgrpIdSet);
        DataSet glAssistDs = QueryServiceHelper.queryDataSet(ReciprocalInitUtils.class.getName() + "queryResultDs_gl", "gl_assist_bd", selectFields, idFilter.toArray(), null);
        String asstacttypeSelectFields = "flexfield, name, valuesource";
        DataSet asstypeDs = QueryServiceHelper.queryDataSet(ReciprocalInitUtils.class.getName() + "queryResultDs_bd", "bd_asstacttype", asstacttypeSelectFields, null, null);
        return glAssistDs.join(asstypeDs, JoinType.LEFT).on("asstype", "flexfield").select(new String[]{"hg", "asstype", "assval"}, new String[]{"name", "valuesource"}).finish();
    }

    /**
     * Get currency id and his name using id set.
     *
     * @param currencyIdSet
     * @return Map<Long, String>
     */
    public static Map<Long, String> getCurrencyName(Set<Long> currencyIdSet) {
        // Returns null for a null or empty id set; ids not found in bd_currency are absent from
        // the map.
        if (currencyIdSet == null || currencyIdSet.size() == 0) {
            return null;
        }
        QFilter idFilter = new QFilter("id", "in", currencyIdSet);
        Map<Long, String> currencyIdNameMap = new HashMap<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet(ReciprocalInitUtils.class.getName() + "getCurrencyName", "bd_currency", "id, name", idFilter.toArray(), null)) {
            if (ds != null) {
                for (Row row : ds) {
                    String name = row.getString("name");
                    Long id = row.getLong("id");
                    currencyIdNameMap.put(id, name);
                }
            }
        }
        return currencyIdNameMap;
    }

    /**
     * 过滤往来科目f7的过滤条件.
     * 必须是末级科目、核算往来科目(accheck=true),可选加上基础资料过滤
     *
     * @param lstFilters
     */
    public static void addReciprocalAccountF7Filter(List<QFilter> lstFilters, Long orgId, Long accountTblId, boolean needBaseDataFilter) {
        // Appends to the caller's list: the account table, an optional base data filter for the
        // org, and leaf accounts with accheck set.
        lstFilters.add(new QFilter("accounttable", "=", accountTblId));
        if (needBaseDataFilter) {
            lstFilters.add(AccountUtils.getAccountDataFilter(orgId, accountTblId));
        }
        lstFilters.add(new QFilter("isleaf", "=", true));//需要加上值为是的条件
        lstFilters.add(new QFilter("accheck", "=", true));//需要加上值为是的条件
    }

    /**
     * 是否存在往来初始化结束状态记录
     *
     * @param orgId
     * @param bookTypeId
     * @return
     */
    public static boolean queryAllEndInitReciprocalInit(Long orgId, Long bookTypeId) {
        // True when at least one gl_reci_init_state row exists for the org and book type.
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("booktype", "=", bookTypeId));
        return QueryServiceHelper.exists("gl_reci_init_state", filter.toArray());
    }

    /**
     * 查询往来科目
     *
     * @param orgId
     * @param accountTblId
     * @return
     */
    @Deprecated
    private static DataSet getAccountReciprocalInitDs(Long orgId, Long accountTblId) {
        // Accounts passing the reciprocal F7 filters, with base data filtering on, ordered by
        // number and returned as id plus masterid aliased account.
        List<QFilter> lstFilters = new ArrayList<>();
        addReciprocalAccountF7Filter(lstFilters, orgId, accountTblId, true);
        return QueryServiceHelper.queryDataSet("ReciprocalInitUtil.getAccountReciprocalInitDs", "bd_accountview", "id,masterid account", lstFilters.toArray(new QFilter[0]), "number");
    }

    private static void addComAssistFields(List<String> fields, List<String> comAssistFields) {
        // A null list of extra fields adds nothing.
        if (comAssistFields != null) {
            for (String comassistField : comAssistFields) {
                fields.add(comassistField);
            }
        }
    }


    public static QFilter getAcctFilter(AccountBookInfo accountBookInfo, DynamicObject account) {
        // Throws KDBizException with the account number when no version ids are returned, instead
        // of building an empty "in" filter.
        Set<Long> accountIds = reciprocalService.queryVersionAcctIds(accountBookInfo.getOrgId(), account.getLong("id"));
        if (CollectionUtils.isEmpty(accountIds)) {
            throw new KDBizException(String.format(ResManager.loadKDString("科目编码%s的往来核算维度版本有误。", "ReciprocalInitUtils_1", "fi-gl-common", new Object[0]), account.getString("number")));
        } else {
            return new QFilter("account", "in", accountIds);
        }
    }

    public static void handleRecordUpdateByInit(AccountBookInfo accountBookInfo, DynamicObject account, DynamicObject reciprocalInitState, DynamicObject period) {
        // Without a saved initialization state there is no earlier modify date to compare, so
        // nothing is updated.
        if (Objects.isNull(reciprocalInitState)) {
            return;
        }
        QFilter orgFilter = new QFilter("org", "=", accountBookInfo.getOrgId());
        QFilter bookTypeFilter = new QFilter("booktype", "=", accountBookInfo.getBookTypeId());
        QFilter acctFilter = getAcctFilter(accountBookInfo, account);
        // 已生成往来记录、往来记录状态为0且在上次初始化后修改过的初始化数据。
        QFilter recordIsNotNullFilter = new QFilter("reciprocalrecord", "!=", 0L);
        QFilter recordStatusFilter = new QFilter("reciprocalrecord.status", "=", "0");
        // Only rows modified at or after the state's modifydate, already linked to a record whose
        // status is "0", are pushed again.
        QFilter modifyDateFilter = new QFilter("modifydate", ">=", reciprocalInitState.getDate("modifydate"));
        QFilter[] filters = new QFilter[]{acctFilter, orgFilter, bookTypeFilter, recordIsNotNullFilter, recordStatusFilter, modifyDateFilter};
        List<Long> initPkIds = new ArrayList<>(10);
        List<Future<Object>> futures = new ArrayList<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet("ReciprocalInitUtils_handleRecordUpdateByInit", "gl_initacccurrent",
                "id", filters, null)) {
            if (ds != null) {
                for (Row row : ds) {
                    initPkIds.add(row.getLong("id"));
                    // Ids are flushed when 999 have gathered or the last row is reached. For
                    // example, 2100 ids give batches of 999, 999 and 102.
                    if (initPkIds.size() < 999 && ds.hasNext()) {
                        continue;
                    }
                    //copy
                    Set<Long> updatingIdsCopy = new HashSet<>(initPkIds);
                    Future<Object> future = ThreadService.submit(() -> updateReciprocalRecordOnce(updatingIdsCopy, period, accountBookInfo.getAccountTableId()), TaskType.GL_ACCOUNT_CURRENT_END_INIT_DETAIL);
                    futures.add(future);
                    initPkIds.clear();
                }
            }
        }
        // Waits in submission order; the first failed batch is rethrown wrapped in
        // RuntimeException and later futures are not awaited.
        for (Future<Object> future : futures) {
            try {
                future.get();
            } catch (InterruptedException | ExecutionException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Updates one batch in its own new transaction. Returns FALSE when no initialization row
     * matches and TRUE after saving. On error it marks rollback, logs and throws KDBizException.
     * The id set is cleared on every exit.
     */
    private static Boolean updateReciprocalRecordOnce(Set<Long> updatingIds, DynamicObject period, Long accountTableId) {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                QFilter idFilter = new QFilter("id", "in", updatingIds);
                DynamicObject[] reciprocalRecordArray = updateReciprocalRecordFromInit(idFilter, period);
                if (reciprocalRecordArray == null) {
                    return Boolean.FALSE;
                }
                SaveServiceHelper.save(reciprocalRecordArray);
            } catch (Exception ex) {
                tx.markRollback();
                logger.error("往来初始化增量更新往来账出错：", ex);
                throw new KDBizException(ResManager.loadKDString("往来初始化增量更新往来账出错，请联系开发排查。", "ReciprocalInitEndInitPlugin_4", "fi-gl-formplugin", new Object[0]));
            } finally {
                updatingIds.clear();
            }
            return Boolean.TRUE;
        }
    }

    public static void handleRecordAddNewByInit(AccountBookInfo accountBookInfo, QFilter orgFilter, QFilter bookTypeFilter,
                                                DynamicObject account, Long acctTblId, DynamicObject period) {
        // Each pass runs in a fresh transaction. The loop ends only when a pass builds no records,
        // which relies on each pass saving the back-links that exclude its rows from the next
        // load.
        do {
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    List<DynamicObject> reciprocalRecordList = buildReciprocalRecordFromInit(account, accountBookInfo, orgFilter, bookTypeFilter, acctTblId, period);
                    if (reciprocalRecordList.size() == 0) {
                        return;
                    }
                    // Records are saved in the same transaction as the initialization back-links
                    // saved inside buildReciprocalRecordFromInit, so a failure rolls back both
                    // together.
                    SaveServiceHelper.save(reciprocalRecordList.toArray(new DynamicObject[0]));
                    reciprocalRecordList.clear();
                } catch (Exception ex) {
                    tx.markRollback();
                    logger.error("往来初始化增量新增往来账出错：", ex);
                    throw new KDBizException(ResManager.loadKDString("往来初始化增量新增往来账出错，请联系开发排查。", "ReciprocalInitEndInitPlugin_5", "fi-gl-formplugin", new Object[0]));
                }
            }
        } while (true);
    }

    /**
     * 结束初始化时按科目版本批量生成往来记录.
     *
     * @param accountBookInfo
     * @param endInitPeriodId
     * @param checkAccountInfo
     * @param reciprocalInitState
     * @return
     */
    public static Boolean batchSaveReciprocalRecordsEndInitNew(AccountBookInfo accountBookInfo, Long endInitPeriodId,
                                                               AccCheckAccountInfo checkAccountInfo,
                                                               DynamicObject reciprocalInitState) {
        // Creates reciprocal records from the vouchers selected by ReciprocalUtils.buildFilter for
        // one account version. Distinct voucher ids are split into batches of at most 999 that run
        // on ThreadService; the method waits for all and returns TRUE.
        long org = accountBookInfo.getOrgId();
        long bookType = accountBookInfo.getBookTypeId();
        long periodTypeId = accountBookInfo.getPeriodTypeId();

        Long acctMasterId = checkAccountInfo.getMasterId();
        Tuple<Date, Date> dateInterval = checkAccountInfo.getDateInterval();
        long versionEndPeriodId = 0;
        //此处处理是否是最后一个版本
        if (dateInterval.item2.compareTo(AccountVersionUtil.getEndDate()) != 0) {
            DynamicObject versionEndPeriodDyn = PeriodUtil.getPeriodByDate(dateInterval.item2, periodTypeId, false);
            if (versionEndPeriodDyn != null) {
                versionEndPeriodId = versionEndPeriodDyn.getLong("id");
            }
        }
        // The same filter list is built once and handed to every batch task along with its voucher
        // ids.
        List<QFilter> lstFilters = ReciprocalUtils.buildFilter(reciprocalInitState,
                org, bookType, endInitPeriodId, versionEndPeriodId, acctMasterId
        );
        QFilter[] enhanceFilters = VoucherQueryUtils.enhanceFilters(lstFilters.toArray(new QFilter[0]), false);
        List<Future<Object>> futures = new ArrayList<>(16);
        try (DataSet dataSet = ORM.create().queryDataSet(ReciprocalUtils.class.getName() + ".batchSaveReciprocalRecordsEndInitNew", "gl_voucher",
                "id", enhanceFilters, null, -1, WithDistinctable.get())) {
            // The voucher query can return an id once per matching entry, so ids are de-duplicated
            // before batching.
            DataSet distinctDs = dataSet.distinct();
            int splitSize = 999;
            List<Long> voucherIds = new ArrayList<>(splitSize);
            while (distinctDs.hasNext()) {
                Row row = distinctDs.next();
                voucherIds.add(row.getLong("id"));
                if (voucherIds.size() < splitSize && distinctDs.hasNext()) {
                    continue;
                }
                // A fresh copy per batch because voucherIds is cleared and reused for the next
                // batch while the task may still be queued.
                List<Long> copyVchIds = new ArrayList<>(voucherIds);
                Future<Object> future = ThreadService.submit(() -> ReciprocalUtils.saveReciprocalRecordEndInitOnce(accountBookInfo,
                        lstFilters, copyVchIds, endInitPeriodId), TaskType.GL_ACCOUNT_CURRENT_END_INIT_DETAIL
                );
                futures.add(future);
                voucherIds.clear();
            }
        }
        // Blocks until every batch finishes; the first failure, in submission order, is rethrown
        // wrapped in RuntimeException.
        for (Future<Object> future : futures) {
            try {
                future.get();
            } catch (InterruptedException | ExecutionException ex) {
                throw new RuntimeException(ex);
            }
        }
        return Boolean.TRUE;
    }
}
