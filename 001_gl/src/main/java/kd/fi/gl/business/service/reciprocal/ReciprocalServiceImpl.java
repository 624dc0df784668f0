/*
 * Builds period-bounded queries over reciprocal (current-account) data for account versions:
 * account versions are grouped into segments sharing the same start and end period, and each
 * segment becomes one query whose results are unioned. The getAcccuQueryParams overloads produce
 * the segments. The queryAcccuDataSet, queryUnAcccuDataSet, queryReciInitState and
 * queryReciLogDataSet methods turn each segment into filters on their own entity and union the
 * results. The init-state methods build on those segment queries, and queryAccountTableRefIds maps
 * init state from an older account table onto the accounts of a newer one.
 */
package kd.fi.gl.business.service.reciprocal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IAccountReciVersionService;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.bd.vo.AccCheckAccountInfo;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.service.PeriodService;
import kd.fi.gl.constant.reciprocal.UnAcccurrent;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.reciprocal.vo.AcccuQueryParam;
import kd.fi.gl.reciprocal.vo.AcccuSegParam;
import kd.fi.gl.reciprocal.vo.ReciprocalAccountVo;
import kd.fi.gl.util.DataSetHelper;

/**
 * 往来服务实现
 */
public class ReciprocalServiceImpl implements IReciprocalService {

    /**
     * Field names shared by every init-state and table-ref filter below, so the org and book type
     * columns are spelled once.
     */
    private static final String ORG = "org";

    private static final String BOOKTYPE = "booktype";

    private static final String BD_ACCOUNTTABLEREF = "bd_accounttableref";

    /**
     * Account version lookups all go through this service; every call in this class passes 0L as
     * its third argument.
     */
    private final IAccountReciVersionService accountReciVersionService =
            BDGLServiceFactory.getService(IAccountReciVersionService.class);

    private final static Log logger = LogFactory.getLog(ReciprocalServiceImpl.class);

    /**
     * Convenience overload: derives the version segments for the param's org, account table,
     * master ids and period, then runs the segment-based query.
     */
    @Override
    public DataSet queryAcccuDataSet(String algoKey, AcccuQueryParam acccuQueryParam,
                                     Collection<QFilter> customerFilters, String selectFields, String orderBys) {
        List<AcccuSegParam> acccuSegParams = getAcccuQueryParams(acccuQueryParam.getOrgId(),
                acccuQueryParam.getAccountTableId(), acccuQueryParam.getAccountMIdList(), acccuQueryParam.getPeriodId());

        return queryAcccuDataSet(algoKey, acccuSegParams, customerFilters, selectFields, orderBys);
    }

    /**
     * Runs one query on gl_acccurrent per segment and unions them. A segment period id of 0 means
     * that side is open, so only the non-zero bounds become filters. For example, a segment (0, 0)
     * queries by account only, while (P3, 0) adds only period >= P3. An empty segment list gives
     * an empty DataSet rather than null.
     */
    @Override
    public DataSet queryAcccuDataSet(String algoKey,List<AcccuSegParam> acccuSegParams,
                                     Collection<QFilter> acccurrentFilters, String selectFields, String orderBys) {

        DataSet acccuDataSet = null;
        for (AcccuSegParam acccuSegParam : acccuSegParams) {
            Set<Long> accountMasterIds = acccuSegParam.getAcctMasterIds();

            // A fresh list per segment keeps one segment's account and period filters from leaking
            // into the next segment's query; the caller's filters are copied into each.
            List<QFilter> qFilters = new ArrayList<>(8);
            qFilters.addAll(acccurrentFilters);
            // The account column is matched against master ids, not version ids.
            qFilters.add(new QFilter("account", "in", accountMasterIds));
            Long startPeriodId = acccuSegParam.getStartPeriodId();
            Date startPeriodstartDate = acccuSegParam.getStartDate();

            Long endPeriodId = acccuSegParam.getEndPeriodId();
            Date endPeriodstartDate = acccuSegParam.getEndDate();

            // Four-way choice on which period bounds exist.
            if (startPeriodId != 0 && endPeriodId != 0) {
                qFilters.add(new QFilter("period", ">=", startPeriodId));
                qFilters.add(new QFilter("period", "<=", endPeriodId));
                acccuDataSet = getDataSet(algoKey, "gl_acccurrent", selectFields, acccuDataSet, qFilters);
            } else if (startPeriodId != 0) {
                qFilters.add(new QFilter("period", ">=", startPeriodId));
                acccuDataSet = getDataSet(algoKey, "gl_acccurrent", selectFields, acccuDataSet, qFilters);
            } else if (endPeriodId != 0) {
                qFilters.add(new QFilter("period", "<=", endPeriodId));
                acccuDataSet = getDataSet(algoKey, "gl_acccurrent", selectFields, acccuDataSet, qFilters);
            } else {
                acccuDataSet = getDataSet(algoKey, "gl_acccurrent", selectFields, acccuDataSet, qFilters);
            }

        }

        // Sorting is applied once to the unioned result, so the order covers rows from all
        // segments together.
        acccuDataSet = acccuDataSet == null ? DataSetHelper.createEmptyDataSet() : acccuDataSet;
        if (StringUtils.isNotEmpty(orderBys)) {
            // orderBys is a comma-separated field list, passed to orderBy as separate entries.
            String[] orderByFields = orderBys.split(",");
            acccuDataSet = acccuDataSet.orderBy(orderByFields);
        }
        return acccuDataSet;
    }

    /**
     * Same as the overload above, but for the unaccounted entity UnAcccurrent.ENTITY.
     */
    @Override
    public DataSet queryUnAcccuDataSet(String algoKey, AcccuQueryParam acccuQueryParam,
                                       Collection<QFilter> customerFilters,String selectFields, String orderBys) {
        List<AcccuSegParam> acccuSegParams = getAcccuQueryParams(acccuQueryParam.getOrgId(),
                acccuQueryParam.getAccountTableId(), acccuQueryParam.getAccountMIdList(), acccuQueryParam.getPeriodId());

        return queryUnAcccuDataSet(algoKey, acccuSegParams, customerFilters, selectFields, orderBys);
    }

    /**
     * Like queryAcccuDataSet, but each present period bound also gets a matching bookeddate bound
     * taken from the segment's start or end date. The dates are null-checked nowhere, so a segment
     * with a non-zero period id is expected to carry the matching date.
     */
    @Override
    public DataSet queryUnAcccuDataSet(String algoKey, List<AcccuSegParam> acccuSegParams,
                                       Collection<QFilter> customerFilters, String selectFields, String orderBys) {

        DataSet unAcccuDataSet = null;
        for (AcccuSegParam acccuSegParam : acccuSegParams) {
            Set<Long> accountMasterIds = acccuSegParam.getAcctMasterIds();
            List<QFilter> qFilters = new ArrayList<>(8);
            qFilters.addAll(customerFilters);
            qFilters.add(new QFilter("account", "in", accountMasterIds));
            Long startPeriodId = acccuSegParam.getStartPeriodId();
            Date startPeriodstartDate = acccuSegParam.getStartDate();
            Long endPeriodId = acccuSegParam.getEndPeriodId();
            Date endPeriodstartDate = acccuSegParam.getEndDate();
            if (startPeriodId != 0 && endPeriodId != 0) {
                qFilters.add(new QFilter("period", ">=", startPeriodId));
                qFilters.add(new QFilter("period", "<=", endPeriodId));
                // The start date here is the begin date of the segment's first period. The end
                // date is whatever getAcccuQueryParams placed in the segment: a period's end date
                // in one overload, the end period's begin date in another.
                qFilters.add(new QFilter("bookeddate", ">=", startPeriodstartDate));
                qFilters.add(new QFilter("bookeddate", "<=", endPeriodstartDate));
                unAcccuDataSet = getDataSet(algoKey, UnAcccurrent.ENTITY, selectFields, unAcccuDataSet, qFilters);
            } else if (startPeriodId != 0) {
                qFilters.add(new QFilter("period", ">=", startPeriodId));
                qFilters.add(new QFilter("bookeddate", ">=", startPeriodstartDate));
                unAcccuDataSet = getDataSet(algoKey, UnAcccurrent.ENTITY, selectFields, unAcccuDataSet, qFilters);
            } else if (endPeriodId != 0) {
                qFilters.add(new QFilter("period", "<=", endPeriodId));
                qFilters.add(new QFilter("bookeddate", "<=", endPeriodstartDate));
                unAcccuDataSet = getDataSet(algoKey, UnAcccurrent.ENTITY, selectFields, unAcccuDataSet, qFilters);
            } else {
                unAcccuDataSet = getDataSet(algoKey, UnAcccurrent.ENTITY, selectFields, unAcccuDataSet, qFilters);
            }

        }
        // As in queryAcccuDataSet, no segments means an empty DataSet, and ordering is applied
        // after the union.
        unAcccuDataSet = unAcccuDataSet == null ? DataSetHelper.createEmptyDataSet() : unAcccuDataSet;
        if (StringUtils.isNotEmpty(orderBys)) {
            String[] orderByFields = orderBys.split(",");
            unAcccuDataSet = unAcccuDataSet.orderBy(orderByFields);
        }
        return unAcccuDataSet;
    }

    /**
     * Loads the version info of the given master ids under the account table, then splits it into
     * segments relative to currentPeriodId.
     */
    @Override
    public List<AcccuSegParam> getAcccuQueryParams(Long orgId, Long accountTableId, Set<Long> acctMIdList, Long currentPeriodId) {
        Set<AccCheckAccountInfo> accCheckAccountInfos = accountReciVersionService
                .queryAccheckAccounts(orgId, accountTableId, 0L, acctMIdList);

        return getAcccuQueryParams(currentPeriodId,accCheckAccountInfos);
    }

    /**
     * Turns account version info into query segments for one period. A version takes part only if
     * the period's end date lies in its half-open interval [item1, item2). Versions with identical
     * start and end bounds share one segment, which collects all their master ids.
     */
    @Override
    public List<AcccuSegParam> getAcccuQueryParams(Long periodId, Set<AccCheckAccountInfo> accCheckAccountInfos) {

        // The period must exist in the period cache; its type is reused to look up the periods
        // that contain each version's start and end dates.
        DynamicObject endInitPeriodDyn = BusinessDataServiceHelper.loadSingleFromCache(periodId,"bd_period",
                "begindate, enddate, periodtype");

        if(null == endInitPeriodDyn) {
            throw  new KDBizException(ResManager.loadKDString("查询期间不能为空。", "ReciprocalServiceImpl_2", "fi-gl-common", new Object[0]));
        }
        long periodTypeId = endInitPeriodDyn.getLong("periodtype_id");
        Date periodEndDate = endInitPeriodDyn.getDate("enddate");


        // 按照期间组装查询参数
        Map<AcccuSegParam, Set<Long>> paramMap = new HashMap<>(8);
        for (AccCheckAccountInfo accCheckAccountInfo : accCheckAccountInfos) {
            // Half-open test: a version ending exactly on the period end date is excluded, one
            // starting on it is included.
            if(periodEndDate.compareTo(accCheckAccountInfo.getDateInterval().item1) < 0
                || periodEndDate.compareTo(accCheckAccountInfo.getDateInterval().item2) >= 0) {
                continue;
            }
            Long masterId = accCheckAccountInfo.getMasterId();
            Date accountStartDate = accCheckAccountInfo.getDateInterval().item1;
            Date accountEndDate = accCheckAccountInfo.getDateInterval().item2;
            // A version starting at the initial begin date keeps startPeriodId 0, which the query
            // methods read as no lower period bound.
            Date startDate = AccountVersionUtil.getInitBeginDate();
            long startPeriodId = 0;
            DynamicObject accountStartDateDyn = null;
            if(startDate.compareTo(accountStartDate) != 0) {
                // Otherwise the segment starts at the period that contains the version's start
                // date, using that period's begin date. If no such period is found, the bound
                // stays open.
                accountStartDateDyn = PeriodUtil.getPeriodByDateFromCache(accountStartDate, "id,begindate",
                        periodTypeId, true);
                if(accountStartDateDyn != null) {
                    startPeriodId = accountStartDateDyn.getLong("id");
                    startDate = accountStartDateDyn.getDate("begindate");
                }
            }

            // A version ending at the global end date keeps endPeriodId 0, meaning no upper bound.
            Date endDate = AccountVersionUtil.getEndDate();
            long endPeriodId = 0L;
            if (endDate.compareTo(accountEndDate) != 0) {
                // The version end is exclusive, so the last covered period is the one before the
                // period containing the version's end date. If the version ends inside period P7,
                // the segment ends at P6, with P6's end date as the end date.
                DynamicObject accountEndDateDyn = PeriodUtil.getPeriodByDateFromCache(accountEndDate, "id", periodTypeId, true);
                if(accountEndDateDyn != null) {
                    accountEndDateDyn = PeriodUtil.getPreviousPeriod(accountEndDateDyn.get("id"));
                    if(accountEndDateDyn != null) {
                        endPeriodId = accountEndDateDyn.getLong("id");
                        endDate = accountEndDateDyn.getDate("enddate");
                    }
                }
            }
            // AcccuSegParam serves as the grouping key. Two versions with the same four bounds,
            // for example both (0, initBegin, 0, end), land in one entry and so in one query.
            AcccuSegParam tempAcccuSegParam = new AcccuSegParam(startPeriodId, startDate, endPeriodId, endDate);
            paramMap.computeIfAbsent(tempAcccuSegParam, (key) -> new HashSet<Long>(8)).add(masterId);
        }
        // Master ids are copied into each key only after grouping is finished, so no key changes
        // while the map still looks keys up.
        paramMap.forEach((k, v) -> k.getAcctMasterIds().addAll(v));
        return new ArrayList<>(paramMap.keySet());
    }

    /**
     * Segments for a start-to-end period range: a version is used if it covers the end period's
     * end date. Each segment always ends at endPeriod, with endPeriod's begin date as its end
     * date. It starts at startPeriod unless the version begins after that period ends.
     */
    @Override
    public Set<AcccuSegParam> getAcccuQueryParams(AccountBookInfo accountBookInfo, Long accountTableId, final Set<Long> acctMasterIds, DynamicObject startPeriod, DynamicObject endPeriod) {
        long orgId = accountBookInfo.getOrgId();
        long startPeriodId = startPeriod.getLong("id");
        Date startPeriodEndDate = startPeriod.getDate("enddate");
        Date startPeriodBeginDate = startPeriod.getDate("begindate");
        long endPeriodId = endPeriod.getLong("id");
        Date endPeriodEndDate = endPeriod.getDate("enddate");
        Date endPeriodBeginDate = endPeriod.getDate("begindate");
        Set<AccCheckAccountInfo> accCheckAccountInfos =
                accountReciVersionService.queryAccheckAccounts(orgId, accountTableId, 0L, acctMasterIds);
        Map<AcccuSegParam, Set<Long>> paramMap = new HashMap<>(8);
        //按照期间组装查询参数
        for (AccCheckAccountInfo info : accCheckAccountInfos) {
            //有此版本
            if (endPeriodEndDate.compareTo(info.getDateInterval().item1) < 0 || endPeriodEndDate.compareTo(info.getDateInterval().item2) >= 0) {
                continue;
            }
            Long masterId = info.getMasterId();
            Date accountStartDate = info.getDateInterval().item1;
            long startPeriodIdParam;
            Date startPeriodBeginDateParam;
            // 开始期间的结束日期不早于科目版本的开始日期
            if (startPeriodEndDate.compareTo(accountStartDate) >= 0) {
                startPeriodIdParam = startPeriodId;
                startPeriodBeginDateParam = startPeriodBeginDate;
            } else {
                // The version begins after the requested start period ends, so the segment starts
                // at the period that contains the version's start date. A missing period for the
                // book's period type is an error here, not an open bound.
                DynamicObject acctPeriodDyn = PeriodUtil.getPeriodByDateFromCache(accountStartDate, "id,begindate,enddate",
                        accountBookInfo.getPeriodTypeId(), true);
                if (null == acctPeriodDyn) {
                    throw new KDBizException(String.format(ResManager.loadKDString("期间类型：%1$s，日期：%2$s，对应的期间不存在。",
                            "ReciprocalAcctQueryRpt_1", "fi-gl-report", new Object[0]),
                            accountBookInfo.getPeriodTypeId(), accountStartDate));
                }
                startPeriodIdParam = acctPeriodDyn.getLong("id");
                startPeriodBeginDateParam = acctPeriodDyn.getDate("begindate");
            }
            AcccuSegParam tempAcccuSegParam =
                    new AcccuSegParam(startPeriodIdParam, startPeriodBeginDateParam, endPeriodId, endPeriodBeginDate);
            // Grouping by identical bounds, as in the other overload; the returned key set is the
            // map's own view.
            paramMap.computeIfAbsent(tempAcccuSegParam, (key) -> new HashSet<>(8)).add(masterId);
        }

        paramMap.forEach((k, v) -> k.getAcctMasterIds().addAll(v));
        return paramMap.keySet();
    }

    /**
     * Lists leaf accounts that still need initialisation ending for a book's current period. Init
     * state is read per version segment. Masters already ended are dropped. Each remaining master
     * contributes either the account of its existing non-ended state row, or the version valid at
     * the period end date. The result is joined with those state rows.
     */
    @Override
    public DataSet queryNeedEndInitByBookInfo(AccountBookInfo accountBookInfo, Long accountTableId,Set<Long> acctMasterIds, boolean isTableRefInitAccount) {
        long orgId = accountBookInfo.getOrgId();
        long bookTypeId = accountBookInfo.getBookTypeId();
        // The end date of the book's current period decides which version of a master without any
        // state row is picked.
        Date endDate = PeriodService.getEndDate(accountBookInfo.getCurPeriodId());
        Set<AccCheckAccountInfo> accCheckAccountInfos =
                accountReciVersionService.queryAccheckAccounts(orgId, accountTableId, 0L, acctMasterIds);
        // 已结束初始化的科目主档id
        Set<Long> hasEndInitAcctMasterIds = new HashSet<>(8);
        // 有状态但未结束初始化的科目主档id与科目id
        Map<Long, Long> hasStatusMIdAndAcctIdMap = new HashMap<>(8);
        // 查询版本科目结束初始化状态的过滤条件
        List<QFilter> initStateFilters = new ArrayList<>(8);
        QFilter orgFilter = new QFilter(ORG, "=", accountBookInfo.getOrgId());
        QFilter bookTypeFilter = new QFilter(BOOKTYPE, "=", accountBookInfo.getBookTypeId());
        QFilter accountTableFilter = new QFilter("accounttable", "=", accountTableId);
        initStateFilters.add(orgFilter);
        initStateFilters.add(bookTypeFilter);
        initStateFilters.add(accountTableFilter);
        // Segments are built for the book's current period, so only versions covering that period
        // are looked at.
        List<AcccuSegParam> acccuSegParams = getAcccuQueryParams(accountBookInfo.getCurPeriodId(), accCheckAccountInfos);
        String selectFields = "account.masterid accountmid, account accountid, isendinit";
        try (DataSet endInitStateDt = queryReciInitState("ReciprocalServiceImpl_queryNeedEndInitByBookInfo",
                acccuSegParams, initStateFilters, selectFields, null)) {
            // Each state row is split by isendinit: ended masters are excluded later, and
            // non-ended ones remember the exact account id the state was recorded against. A
            // second non-ended row for the same master overwrites the first.
            for (Row row : endInitStateDt) {
                Boolean isendinit = row.getBoolean("isendinit");
                Long acctMasterId = row.getLong("accountmid");
                Long acctId = row.getLong("accountid");
                if(isendinit) {
                    hasEndInitAcctMasterIds.add(acctMasterId);
                } else {
                    hasStatusMIdAndAcctIdMap.put(acctMasterId, acctId);
                }
            }
        }
        // Only masters with no ended state remain. Each yields at most one account id, and a
        // master with no version matching the end date yields none.
        Set<Long> availableAcctIds = accCheckAccountInfos.stream().filter(x -> !hasEndInitAcctMasterIds.contains(x.getMasterId())).flatMap(x -> {
            Long masterId = x.getMasterId();
            List<Long> acctIds = new ArrayList<>(1);
            // 如果此版本没有状态
            if (!hasStatusMIdAndAcctIdMap.containsKey(masterId)) {
                //  获取此版本中此期间有效的科目
                for (Map.Entry<Long, Tuple<Date, Date>> entry : x.getVersionDateMap().entrySet()) {
                    // 版本有效期需覆盖期末日期，取第一个满足的版本
                    if (entry.getValue().item1.compareTo(endDate) >= 0 || entry.getValue().item2.compareTo(endDate) < 0) {
                        continue;
                    }
                    acctIds.add(entry.getKey());
                    break;
                }
            } else {
                acctIds.add(hasStatusMIdAndAcctIdMap.get(masterId));
            }
            return acctIds.stream();
        }).collect(Collectors.toSet());

        // When requested, accounts whose mapped old-table accounts already have init state are
        // removed, so they are not offered again.
        if(isTableRefInitAccount){
            Set<Long> hasEndInitAcctIds = queryAccountTableRefIds(orgId, bookTypeId, accountTableId, availableAcctIds);
            availableAcctIds.removeAll(hasEndInitAcctIds);
        }
        QFilter idsFilter = new QFilter("id", "in", availableAcctIds);
        // Account rows come back sorted by number, and the left join keeps that set of accounts.
        DataSet accountDs =
                QueryServiceHelper.queryDataSet("ReciprocalInitUtil.getAccountReciprocalInitDs", "bd_accountview",
                        "id, masterid", new QFilter[] {idsFilter}, "number");
        // 未结束初始化科目的状态记录
        QFilter antiInitAccountFilter = new QFilter("account", "in", hasStatusMIdAndAcctIdMap.values());
        DataSet endInitDt =
                QueryServiceHelper.queryDataSet("ReciprocalInitUtils_queryIsEndInitByEndDate_queryInitStatus",
                        "gl_reci_init_state",
                        "account.masterid accountmid, account accountid, isendinit, endinitperiod",
                        new QFilter[] {orgFilter, bookTypeFilter, antiInitAccountFilter}, null);
        return accountDs.leftJoin(endInitDt).on("id", "accountid")
                .select(new String[] {"id", "masterid"}, new String[] {"accountid", "isendinit", "endinitperiod"})
                .finish();
    }

    /**
     * Returns the init-state rows, across several orgs and book types, of accounts that ended
     * initialisation in or before periodId. The rows are limited to the version segments valid at
     * that period.
     */
    @Override
    public DataSet queryCurEndInitDataSet(Set<Long> orgIds, Set<Long> bookTypeIds, Long accountTableId, long periodId, Collection<Long> acctMasterIds) {
        Set<Long> masterIds = null;
        // An empty or null master id collection is passed on as null rather than as an empty set.
        if(CollectionUtils.isNotEmpty(acctMasterIds)) {
            masterIds = new HashSet<>(acctMasterIds);
        }
        Map<Long, Set<AccCheckAccountInfo>> accheckAccounts =
                accountReciVersionService.queryAccheckAccounts(orgIds, accountTableId, 0L, masterIds);
        // Version info is flattened across orgs, so segments from different orgs with equal bounds
        // still merge in getAcccuQueryParams.
        Set<AccCheckAccountInfo> accheckAccountList =
                accheckAccounts.values().stream().flatMap(Set::stream).collect(Collectors.toSet());
        List<QFilter> stateFilters = new ArrayList<>();
        stateFilters.add(new QFilter(ORG, "in", orgIds));
        stateFilters.add(new QFilter(BOOKTYPE, "in", bookTypeIds));
        stateFilters.add(new QFilter("accounttable", "=", accountTableId));
        // Only ended states whose end-init period is not after periodId are kept; the segment
        // bounds narrow endinitperiod further.
        stateFilters.add(new QFilter("isendinit", "=", "1"));
        stateFilters.add(new QFilter("endinitperiod", "<=", periodId));
        List<AcccuSegParam> acccuSegParams = getAcccuQueryParams(periodId, accheckAccountList);
        String selectFields = "org,booktype,account,account.masterid masterid,endinitperiod";
        return queryReciInitState("ReciprocalServiceImpl_queryOrgIdsEndInit", acccuSegParams, stateFilters,
                selectFields, null);
    }

    /**
     * Single-org, single-book-type variant of the query above, with caller-chosen columns and
     * ordering.
     */
    @Override
    public DataSet queryCurEndInitDataSet(String algoKey, Long orgId, Long bookTypeId, Long accountTableId,
                                          long periodId, Set<Long> acctMasterIds, String selectFields, String orderBys) {
        List<QFilter> stateFilters = new ArrayList<>();
        stateFilters.add(new QFilter(ORG, "=", orgId));
        stateFilters.add(new QFilter(BOOKTYPE, "=", bookTypeId));
        stateFilters.add(new QFilter("accounttable", "=", accountTableId));
        stateFilters.add(new QFilter("isendinit", "=", "1"));
        stateFilters.add(new QFilter("endinitperiod", "<=", periodId));
        Set<AccCheckAccountInfo> accCheckAccountInfos =
                accountReciVersionService.queryAccheckAccounts(orgId, accountTableId, 0L, acctMasterIds);
        List<AcccuSegParam> acccuSegParams = getAcccuQueryParams(periodId, accCheckAccountInfos);
        return queryReciInitState(algoKey, acccuSegParams, stateFilters, selectFields, orderBys);
    }

    /**
     * Convenience overload: derives segments from the query param, then delegates to the
     * segment-based method.
     */
    @Override
    public DataSet queryReciInitState(String algoKey, AcccuQueryParam acccuQueryParam,
                                      List<QFilter> customFilters, String selectFields, String orderBys) {
        List<AcccuSegParam> acccuSegParams = getAcccuQueryParams(acccuQueryParam.getOrgId(),
                acccuQueryParam.getAccountTableId(), acccuQueryParam.getAccountMIdList(), acccuQueryParam.getPeriodId());

        return queryReciInitState(algoKey, acccuSegParams, customFilters, selectFields, orderBys);
    }

    /**
     * Queries gl_reci_init_state once per segment and unions the results. Here the period bounds
     * apply to endinitperiod and the master ids to account.masterid, since state rows reference a
     * concrete version account.
     */
    @Override
    public DataSet queryReciInitState(String algoKey, List<AcccuSegParam> acccuSegParams,
                                      List<QFilter> customFilters, String selectFields, String orderBys) {
        DataSet initStateDataSet = null;

        for (AcccuSegParam param : acccuSegParams) {
            List<QFilter> segFilters = new ArrayList<>(8);
            segFilters.addAll(customFilters);
            segFilters.add(new QFilter("account.masterid", "in", param.getAcctMasterIds()));
            if (param.getStartPeriodId() != 0L) {
                segFilters.add(new QFilter("endinitperiod", ">=", param.getStartPeriodId()));
            }
            if (param.getEndPeriodId() != 0L) {
                segFilters.add(new QFilter("endinitperiod", "<=", param.getEndPeriodId()));
            }
            DataSet dSet = QueryServiceHelper.queryDataSet(algoKey, "gl_reci_init_state",
                    selectFields, segFilters.toArray(new QFilter[0]), null);

            initStateDataSet = (initStateDataSet == null) ? dSet : initStateDataSet.union(dSet);
        }
        // With no segments, a query that matches no id is run instead of building an empty
        // DataSet. The result then still carries the requested select fields, so callers reading
        // or joining by column name keep working.
        if (initStateDataSet == null) {
            initStateDataSet = QueryServiceHelper.queryDataSet(algoKey, "gl_reci_init_state",
                    selectFields, new QFilter[]{new QFilter("id", "=", -1)}, null);
        }

        if (StringUtils.isNotEmpty(orderBys)) {
            initStateDataSet = initStateDataSet.orderBy(orderBys.split(","));
        }
        return initStateDataSet;
    }

    /**
     * Collects the master ids of accounts that ended initialisation by periodId into a "masterid
     * in" filter. The DataSet is closed by try-with-resources once it has been read. If nothing is
     * found, the filter has an empty id list.
     */
    @Override
    public QFilter getEndInitAcctMIdFilter(Set<Long> orgIds, Set<Long> bookTypeIds, Long accountTableId, Long periodId, Set<Long> acctMasterIds) {
        Set<Long> accountMasterIds = new HashSet<>();
        try( DataSet curEndInitDataSet = queryCurEndInitDataSet(orgIds, bookTypeIds, accountTableId, periodId, acctMasterIds)) {
            curEndInitDataSet.forEach(x->accountMasterIds.add(x.getLong("masterid")));
        }
        return new QFilter("masterid", "in", accountMasterIds);
    }

    /**
     * Combines the ended-init master filter for one book type with the account-ref filter for the
     * end date of periodId.
     */
    @Override
    public QFilter queryEndInitFilter(Set<Long> orgs,Long bookType, Long accountTableId, Long periodId, Set<Long> acctMasterIds) {
        QFilter endInitAcctMIdFilter = getEndInitAcctMIdFilter(orgs, Collections.singleton(bookType), accountTableId, periodId, acctMasterIds);
        DynamicObject periodByPeriodId = PeriodUtil.getPeriodByPeriodId(periodId, "enddate");
        Date endDate = periodByPeriodId.getDate("enddate");
        QFilter acctRefFilter = BalanceTransferUtils.getAccountRefFilter(endDate);
        return endInitAcctMIdFilter.and(acctRefFilter);
    }

    /**
     * Same per-segment period bounding as queryAcccuDataSet, applied to gl_reciprocal_log. Here
     * the filters are collected first and a single query is issued after the branch.
     */
    @Override
    public DataSet queryReciLogDataSet(String algoKey, List<QFilter> logFilters, List<AcccuSegParam> acccuSegParams, String selectFields, String orderBys) {

        DataSet logDt = null;
        for (AcccuSegParam param : acccuSegParams) {
            List<QFilter> qFilters = new ArrayList<>(8);
            qFilters.addAll(logFilters);
            qFilters.add(new QFilter("account", "in", param.getAcctMasterIds()));
            Long startPeriodId = param.getStartPeriodId();
            Long endPeriodId = param.getEndPeriodId();
            if (startPeriodId != 0 && endPeriodId != 0) {
                qFilters.add(new QFilter("period", ">=", startPeriodId));
                qFilters.add(new QFilter("period", "<=", endPeriodId));
            } else if (startPeriodId != 0) {
                qFilters.add(new QFilter("period", ">=", startPeriodId));
            } else if (endPeriodId != 0) {
                qFilters.add(new QFilter("period", "<=", endPeriodId));
            }

            DataSet logDataSet = QueryServiceHelper.queryDataSet(algoKey, "gl_reciprocal_log",
                    selectFields, qFilters.toArray(new QFilter[0]), null);
            logDt = (logDt == null) ? logDataSet : logDt.union(logDataSet);
        }
        // With no segments the result is an empty DataSet; ordering, if any, covers the whole
        // union.
        DataSet resultDt = logDt == null ? DataSetHelper.createEmptyDataSet() : logDt;
        if (StringUtils.isNotEmpty(orderBys)) {
            String[] orderByFields = orderBys.split(",");
            resultDt = resultDt.orderBy(orderByFields);
        }
        return resultDt;
    }

    /**
     * Convenience overload: derives segments from the query param, then delegates to the
     * segment-based log query.
     */
    @Override
    public DataSet queryReciLogDataSet(String algoKey, List<QFilter> logFilters,
                                       AcccuQueryParam acccuQueryParam, String selectFields, String orderBys){
        List<AcccuSegParam> acccuSegParams = getAcccuQueryParams(acccuQueryParam.getOrgId(),
                acccuQueryParam.getAccountTableId(), acccuQueryParam.getAccountMIdList(), acccuQueryParam.getPeriodId());

        return queryReciLogDataSet(algoKey, logFilters, acccuSegParams, selectFields, orderBys);
    }

    /**
     * Returns every version account id of the given account in the org. An empty result is treated
     * as the account having changed and raises a business error.
     */
    @Override
    public Set<Long> queryVersionAcctIds(Long orgId, Long accountId) {
        Set<Long> accountIds = accountReciVersionService.queryCurrOrgAccCheckIdsById(orgId, accountId);
        if (accountIds.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("科目已发生变动，请重新选择科目。", "ReciprocalServiceImpl_0", "fi-gl-common", new Object[0]));
        }
        return accountIds;
    }

    /**
     * For account tables that have versions, finds which new accounts map to old-table accounts
     * that already have an init-state row. It reads the mapping rows, picks the old versions valid
     * at the mapping's enable date, checks init state on the old table, and maps the hits back to
     * new account ids. Otherwise it returns an empty set.
     */
    @Override
    public Set<Long> queryAccountTableRefIds(Long orgId, Long bookTypeId, long accountTableId, Set<Long> acctIds) {
        boolean isTableVersion = BalanceTransferUtils.isAccountTableVersion(orgId, bookTypeId);
        if (isTableVersion && (accountTableId != 0L || !CollectionUtils.isEmpty(acctIds))) {
            List<QFilter> refQFilters = new ArrayList<>(8);
            refQFilters.add(BaseDataServiceHelper.getBaseDataFilter(BD_ACCOUNTTABLEREF, orgId));
            // Both an account table and account ids may narrow the mapping query; at least one
            // must be present.
            if (accountTableId == 0L && CollectionUtils.isEmpty(acctIds)) {
                throw new KDBizException(ResManager.loadKDString("科目表和科目不能同时为空。", "ReciprocalServiceImpl_1", "fi-gl-common", new Object[0]));
            }

            if (accountTableId != 0L) {
                refQFilters.add(new QFilter("newacttable", "=", accountTableId));
            }

            if (CollectionUtils.isNotEmpty(acctIds)) {
                refQFilters.add(new QFilter("mappingentry.newaccount", "in", acctIds));
            }
            Map<Long, Long> oldAcctMidAndNewAcctIdMap = new HashMap<>(8);
            Long oldAccountTableId = 0L;
            Date enableDate = null;
            // Each mapping row links an old master id to a new account id. A later row with the
            // same old master overwrites the earlier one.
            try(DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalUtils.getAccAccountFilter", BD_ACCOUNTTABLEREF, "mappingentry.oldaccount.masterid oldaccount, mappingentry.newaccount newaccount, oldacttable, enabledate",
                    refQFilters.toArray(new QFilter[0]), null)) {
                for (Row row : dSet) {
                    oldAcctMidAndNewAcctIdMap.put(row.getLong("oldaccount"), row.getLong("newaccount"));
                    // The old table and enable date are taken from the first row that has them and
                    // are assumed to be the same for all rows.
                    if (oldAccountTableId == 0L) {
                        oldAccountTableId = row.getLong("oldacttable");
                    }
                    if (enableDate == null) {
                        enableDate = row.getDate("enabledate");
                    }
                }
            }
            Set<AccCheckAccountInfo> accCheckAccountInfos = accountReciVersionService.queryHistorAccheckAccounts(orgId, oldAccountTableId, 0L, oldAcctMidAndNewAcctIdMap.keySet());
            Date finalEnableDate = enableDate;
            // Old versions are kept when item1 < enableDate <= item2, i.e. the version was in
            // force on the enable date; all their account ids are used.
            Set<Long> oldAcctIds = accCheckAccountInfos.stream().filter(x -> x.getDateInterval().item1.compareTo(finalEnableDate) < 0 && x.getDateInterval().item2.compareTo(finalEnableDate) >= 0).flatMap(x -> x.getAccountIds().stream()).collect(Collectors.toSet());
            Set<Long> initOldAccountMasterIds = new HashSet<>(8);
            List<QFilter> initStateFilters = new ArrayList<>(8);
            initStateFilters.add(new QFilter(ORG, "=", orgId));
            initStateFilters.add(new QFilter(BOOKTYPE, "=", bookTypeId));
            initStateFilters.add(new QFilter("accounttable", "=", oldAccountTableId));
            initStateFilters.add(new QFilter("account", "in", oldAcctIds));
            // Any state row for the old accounts counts, whether or not isendinit is set.
            try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalUtils.getAccAccountFilter", "gl_reci_init_state",
                    "account.masterid account", initStateFilters.toArray(new QFilter[0]), null)) {
                for (Row row : dSet) {
                    initOldAccountMasterIds.add(row.getLong("account"));
                }
            }
            Set<Long> hasEndInitAcctIds = new HashSet<>(8);
            // Old masters are turned back into new account ids through the mapping. For example,
            // if old master 11 maps to new account 901 and has a state row, 901 is returned.
            for (Long initAccountMasterId : initOldAccountMasterIds) {
                hasEndInitAcctIds.add(oldAcctMidAndNewAcctIdMap.get(initAccountMasterId));
            }
            return hasEndInitAcctIds;

        }
        return new HashSet<>(1);
    }

    /**
     * Returns the ended-init account ids of an org and book type, widened to every version id of
     * each master that has any ended version under the account table. For example, if account 101
     * ended and its master's versions are {101, 205}, the result holds both.
     */
    @Override
    public Set<Long> getAllInitAcctIds(Long orgId, Long bookTypeId, Long accountTableId) {
        QFilter filter = new QFilter(ORG, "=", orgId);
        filter.and(new QFilter(BOOKTYPE, "=", bookTypeId));
        filter.and(new QFilter("isendinit", "=", true));
        // The state query has no account table filter, so ended ids from other tables are also
        // kept by the addAll below.
        DynamicObjectCollection endInitDyns = QueryServiceHelper.query("gl_reci_init_state", "account", filter.toArray());
        Set<Long> accountIds = endInitDyns.stream().map(v -> v.getLong("account")).collect(Collectors.toSet());
        Set<AccCheckAccountInfo> accCheckAccountInfos =
                accountReciVersionService.queryAccheckAccounts(orgId, accountTableId, 0L, null);

        Set<Long> endInitAcctIds =
                accCheckAccountInfos.stream().filter(x -> accountIds.stream().anyMatch(x.getAccountIds()::contains))
                        .flatMap(x -> x.getAccountIds().stream()).collect(Collectors.toSet());
        endInitAcctIds.addAll(accountIds);
        return endInitAcctIds;
    }

    /**
     * Builds the period filters for one master at one period. Only the first segment is used. The
     * master needs a version covering the period: otherwise the segment list is empty and get(0)
     * throws.
     */
    @Override
    public List<QFilter> getReciPeriodFilter(Long orgId, Long periodId, Long accountMId, Long accountTableId) {
        List<QFilter> qFilters = new ArrayList<>(8);
        List<AcccuSegParam> acccuQueryParams = getAcccuQueryParams(orgId, accountTableId, Collections.singleton(accountMId), periodId);
        AcccuSegParam acccuSegParam = acccuQueryParams.get(0);
        Long startPeriodId = acccuSegParam.getStartPeriodId();
        Long endPeriodId = acccuSegParam.getEndPeriodId();
        if (startPeriodId != 0 && endPeriodId != 0) {
            qFilters.add(new QFilter("period", ">=", startPeriodId));
            qFilters.add(new QFilter("period", "<=", endPeriodId));
        } else if (startPeriodId != 0) {
            qFilters.add(new QFilter("period", ">=", startPeriodId));
        } else if (endPeriodId != 0) {
            qFilters.add(new QFilter("period", "<=", endPeriodId));
        }
        return qFilters;
    }

    /**
     * True when any version of the account has an ended init-state row for the org and book type.
     * queryVersionAcctIds throws first if the account has no versions.
     */
    @Override
    public boolean existsEndInitState(long orgId, long bookTypeId, Long accountId) {
        Set<Long> versionAcctIds =
                queryVersionAcctIds(orgId, accountId);
        // 判断科目的任一版本是否已结束初始化
        List<QFilter> initStateFilters = new ArrayList<>(8);
        initStateFilters.add(new QFilter(ORG, "=", orgId));
        initStateFilters.add(new QFilter(BOOKTYPE, "=", bookTypeId));
        initStateFilters.add(new QFilter("account", "in", versionAcctIds));
        initStateFilters.add(new QFilter("isendinit", "=", "1"));
        return QueryServiceHelper.exists("gl_reci_init_state", initStateFilters.toArray(new QFilter[0]));
    }

    /**
     * Builds one ReciprocalAccountVo per leaf account version, with its date interval and all its
     * assist entries.
     */
    @Override
    public Collection<ReciprocalAccountVo> queryAccountVersionInfos(long orgId, long accountTableId, long endPeriodId, Set<Long> masterIds) {
        Map<Long, ReciprocalAccountVo> reciprocalAccountVoMap = new HashMap<>(8);
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("isleaf", "=", true));
        if (!CollectionUtils.isEmpty(masterIds)) {
            filters.add(new QFilter("masterid", "in", masterIds));
        }
        String selectFields = "id,masterid,startdate,enddate,number,checkitementry";
        try (DataSet dataSet =
                AccountUtils.queryAccountDataSet(orgId, accountTableId, selectFields, filters).orderBy(new String[] {"number", "startdate"})) {
            // The logged DataSet is a copy, so printing it does not use up the rows read below.
            if (DebugTrace.enable()) {
                logger.info("AccountReciVersionServiceImpl_queryAccounts_param:{}, dataSet: {}",
                        orgId + "-" + endPeriodId + "-" + accountTableId + "-" + masterIds, DataSetHelper.printDataSet(dataSet.copy()));
            }
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                long id = row.getLong("id");
                long masterId = row.getLong("masterid");
                // The query yields one row per assist entry. Rows with the same id are merged into
                // one value object, and each row adds its entry.
                Long assistEntryId = row.getLong("checkitementry");
                Date versionDate = row.getDate("startdate");
                Date endDate = row.getDate("enddate");
                ReciprocalAccountVo reciprocalAccountVo =
                        reciprocalAccountVoMap.computeIfAbsent(id, k -> new ReciprocalAccountVo(id, masterId, Tuple.create(versionDate, endDate)));
                reciprocalAccountVo.addAssists(assistEntryId);
            }
        }
        return reciprocalAccountVoMap.values();
    }

    /**
     * Runs one query and unions it onto the running result. For the first segment the running
     * result is null, so the query result itself is returned.
     */
    private DataSet getDataSet(String algoKey, String entityName, String selectFields, DataSet acccuDataSet, List<QFilter> qFilters) {
        DataSet groupDataSet = QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields,
                qFilters.toArray(new QFilter[0]), null);
        return (acccuDataSet == null) ? groupDataSet : acccuDataSet.union(groupDataSet);
    }

}
