/*
 * Works out, by first-in-first-out deduction, which reciprocal entries still make up the balance
 * of one account at a booked date, and returns them as an aging summary or detail DataSet.
 * executeSimulate picks the route. When real-time write-off is enabled and not running for the
 * account, it gathers changed assist groups in an AssgrpFeed, recalculates only those, and reads
 * all other groups from the stored unacccurrent entity; otherwise every group is recalculated.
 * Recalculation loads balances into a tree cache keyed by currency and flex values, then walks
 * entries backwards in bizdate windows, feeding each to an UnAcccurrentProcessor until no balance
 * remains. The query helpers split the account into period segments through the reciprocal service
 * and union the parts.
 */
package kd.fi.gl.business.service.reciprocal.baldeduct;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.dao.recip.AcccurrentDAO;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.business.service.reciprocal.UnAcccurrentUpdateUtil;
import kd.fi.gl.business.service.reciprocal.baldeduct.result.AgingDetailResult;
import kd.fi.gl.business.service.reciprocal.baldeduct.result.AgingResult;
import kd.fi.gl.business.service.reciprocal.baldeduct.result.AgingSumarryResult;
import kd.fi.gl.business.vo.reciprocal.AccountFlexVO;
import kd.fi.gl.business.vo.reciprocal.AgeRangeVO;
import kd.fi.gl.constant.reciprocal.UnAcccurrent;
import kd.fi.gl.interfaces.service.reciprocal.IFifoSimulateService;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.reciprocal.ReciprocalRecord;
import kd.fi.gl.reciprocal.simulate.balance.vo.BalanceVO;
import kd.fi.gl.reciprocal.vo.AcccuSegParam;
import kd.fi.gl.util.AssistEntityQueryHelper;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.DataSetUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.MultiIndexTreeCache;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description: 余额扣减先进先出模拟执行服务类
 */
public class FifoSimulateServiceImpl implements IFifoSimulateService {

    protected final static Log LOG = LogFactory.getLog(FifoSimulateServiceImpl.class);
    /**
     * Select list shared by the unacccurrent and acccurrent queries; the split trims each item, so
     * spaces around commas do not matter. Rows read with it are turned into records by
     * AcccurrentDAO.createAcccurrent, and the buyer-side SQL in writeOffRefoundRecord selects the
     * same aliases so its rows can be unioned with them.
     */
    protected final static List<String> ACCCURALLFILEDS = Splitter.on(",").trimResults().splitToList(
            "id, org, booktype, account,assgrp.id assgrpid,assgrp.value assval, sourcetype, currency, localcurrency, amountfor, amount , amountbalfor, amountbal, voucherid, voucherentry, description, biznum, entrydc,bizdate,expiredate, bookeddate, status,accounttable,masterid,period");
    /**
     * Resolved once from GLServiceFactory when the class loads and shared by every instance; it
     * supplies the account/period query segments and the end-init period data.
     */
    private final static IReciprocalService reciprocalService = GLServiceFactory.getService(IReciprocalService.class);

    public FifoSimulateServiceImpl() {
    }

    /**
     * Summary variant: a non-empty rangeVOs makes buildAgingResult group rows by age range, and no
     * assist-group restriction is passed, so in the real-time route changed groups come from the
     * stored change tables.
     */
    @Override
    public DataSet executeSimulateSumResult(FiFoSimulateParam fifoParam, List<AccountFlexVO> flexProps, List<AgeRangeVO> rangeVOs) {
        return this.executeSimulate(fifoParam, flexProps, rangeVOs, null);
    }

    /**
     * Detail variant over the given flex filters: the empty range list selects AgingDetailResult,
     * and the null assgrpIds leaves the choice of groups to the change detection in
     * executeSimulate.
     */
    @Override
    public DataSet executeSimulateDetailResult(FiFoSimulateParam fifoParam, List<AccountFlexVO> flexProps) {
        return this.executeSimulate(fifoParam, flexProps, Collections.emptyList(), null);
    }

    /**
     * Detail variant for explicit assist groups: the groups are first turned into flex-field value
     * filters for the account's enabled check items, and the same ids are passed on so every one
     * of them is recalculated rather than read from stored state.
     */
    @Override
    public DataSet executeSimulateDetailResult(FiFoSimulateParam fifoParam, Set<Long> assgrpIds) {
        List<AccountFlexVO> flexProps = assgrpConvertFlexFieldValues(fifoParam.getOrgId(), fifoParam.getAcctTableId(), fifoParam.getAccountId(), assgrpIds);
        return this.executeSimulate(fifoParam, flexProps, Collections.emptyList(), assgrpIds);
    }

    /**
     * A non-null assgrpIds restricts the work to those groups; null means every group that matches
     * the flex filters. validateParameters rejects a null parameter, flex list or booked date
     * before any query runs.
     */
    public DataSet executeSimulate(FiFoSimulateParam fifoParam, List<AccountFlexVO> flexProps, List<AgeRangeVO> rangeVOs, Set<Long> assgrpIds) {
        this.validateParameters(fifoParam, flexProps);
        DebugTrace.action(() -> {
            LOG.info("FifoSimulateServiceImpl.executeSimulate_fifoParam:{} flexProps:{} rangeVOs:{} assgrpIds:{}", fifoParam, flexProps, rangeVOs, assgrpIds);
            LOG.info("FifoSimulateServiceImpl.executeSimulate_isEnableRealTimeWriteOff:{} isRuningRealTimeWriteOff:{}", BillParamService.isEnableRealTimeWriteOff(),
                    UnAcccurrentUpdateUtil.isRuningRealTimeWriteOff(fifoParam.getOrgId(), fifoParam.getBookTypeId(), fifoParam.getAccountId()));
        });
        // The incremental route needs real-time write-off switched on and no real-time write-off
        // currently running for this org, book type and account; in any other case the else branch
        // recalculates everything from balances.
        if (BillParamService.isEnableRealTimeWriteOff()
                && !UnAcccurrentUpdateUtil.isRuningRealTimeWriteOff(fifoParam.getOrgId(), fifoParam.getBookTypeId(), fifoParam.getAccountId())) {
            // The feed starts from the stored origin-point rows; if that already demands a full
            // recalculation, the checks below skip the further feeding and go straight to
            // balanceWriteOff.
            AssgrpFeed<Long> assgrpFeed = buildUnAcccurrentAssgrp(fifoParam, flexProps);
            // Each requested group is marked as changed for every selected currency, which forces
            // it into the recalculated set.
            if (CollectionUtils.isNotEmpty(assgrpIds)) {
                for (Long currencyId : fifoParam.getCurrencyIds()) {
                    for (Long assgrpId : assgrpIds) {
                        assgrpFeed.feedChangeRecord(currencyId, assgrpId);
                    }
                }
            }

            DebugTrace.action(() -> {
                LOG.info("FifoSimulateServiceImpl.executeSimulate_assgrpFeed:{}", assgrpFeed);

            });
            // The change tables are consulted only when the caller asked for all groups and a full
            // recalculation is not already required; with explicit groups, those groups alone
            // decide the work.
            if (Objects.isNull(assgrpIds) && !assgrpFeed.isFullReCalculate()) {
                setUnCalBalAssgrpValue(fifoParam, assgrpFeed);
                setUnCalStatusAssgrpValue(fifoParam, assgrpFeed);
            }

            DebugTrace.action(() -> {
                LOG.info("FifoSimulateServiceImpl.executeSimulate_assgrpFeed:{}", assgrpFeed);
            });
            // Feeding may have switched the feed to full recalculation, in which case the
            // incremental split is dropped and the whole scope goes through balanceWriteOff.
            if (assgrpFeed.isFullReCalculate()) {
                return balanceWriteOff(fifoParam, flexProps, assgrpIds, rangeVOs);
            }
            // Groups are gathered across all currencies into one set, so a group changed in any
            // currency is recalculated for every currency.
            Set<Long> needCalAssgrpIds = assgrpFeed.getCalculateAssgrp().entrySet().stream().flatMap(x -> x.getValue().stream()).collect(Collectors.toSet());

            DebugTrace.action(() -> {
                LOG.info("FifoSimulateServiceImpl.executeSimulate_needCalAssgrpIds：{}", needCalAssgrpIds);
            });

            // With no changed group the stored unacccurrent rows are taken as current and returned
            // directly, without reading balances.
            if (needCalAssgrpIds.size() == 0) {
                LOG.info("FifoSimulateServiceImpl.executeSimulate 未核销往来账查询");
                return queryUnAcccurrent(fifoParam, flexProps, null, null, rangeVOs);
            }
            // Recalculates only the changed groups by passing them as the assgrpIds restriction.
            DataSet dataSet = balanceWriteOff(fifoParam, flexProps, needCalAssgrpIds, rangeVOs);
            if (Objects.isNull(assgrpIds)) {
                // Unchanged groups are read from the stored state of every currency, and the
                // groups recalculated (for all currencies) are excluded by "not in". This way each
                // group appears in only one side of the union.
                DataSet unAcccurrentDs = queryUnAcccurrent(fifoParam, flexProps, null, needCalAssgrpIds, rangeVOs);
                // The null check lets the stored rows stand alone if the recalculation produced no
                // DataSet.
                dataSet = Objects.isNull(dataSet) ? unAcccurrentDs : dataSet.union(unAcccurrentDs);
            }
            return dataSet;
        } else {
            LOG.info("FifoSimulateServiceImpl.executeSimulate 全部维度倒算");
            // Full recalculation over the caller's groups, or over all groups when assgrpIds is
            // null.
            return balanceWriteOff(fifoParam, flexProps, assgrpIds, rangeVOs);
        }
    }

    /**
     * Loads the balances to explain, indexes them by dimension, then deducts entries against them;
     * the cache and dimensionList are built here and used only by deductAllBal.
     */
    protected static DataSet balanceWriteOff(FiFoSimulateParam fifoParam, List<AccountFlexVO> flexProps, Set<Long> assgrpIds, List<AgeRangeVO> rangeVOs) {
        PerformanceWatch watch = new PerformanceWatch(FifoSimulateServiceImpl.class, "balanceWriteOff", false);
        watch.reset();
        watch.start("queryBalance");
        // Each row carries signed foreign and local balances plus one column per flex field, which
        // comAssgrpKey reads.
        DataSet balanceData = queryBalance(fifoParam, flexProps, assgrpIds);

        if (DebugTrace.enable()) {
            LOG.info("FifoSimulateServiceImpl.balanceWriteOff_fifoParam：{}", fifoParam);
            DataSetHelper.logDataSet("FifoSimulateServiceImpl.balanceWriteOff_balanceData:", balanceData);
        }
        watch.stop();

        watch.start("balanceToTreeCache");
        // Holds the same BalanceVO objects as the cache, in read order, so the processor can reach
        // them without a key.
        List<BalanceVO> dimensionList = new ArrayList<>(8);
        MultiIndexTreeCache<BalanceVO> balanceCache = new MultiIndexTreeCache<>("balance_deposit", 10000000);
        while (balanceData.hasNext()) {
            Row row = balanceData.next();
            BigDecimal amountbalfor = row.getBigDecimal("amountbalfor");
            BigDecimal amountbal = row.getBigDecimal("amountbal");
            // The product of account direction and balance sign decides the direction, since *
            // binds before > and ?:. Example: acctDc 1 with amountbalfor -200 gives 1 * -1 = -1,
            // so dcFor is -1 and 200 is stored. acctDc -1 with -200 gives 1, so dcFor is 1. A zero
            // balance gives 0, which is not above 0, so its direction is -1.
            int dcFor = fifoParam.getAcctDc() * amountbalfor.compareTo(BigDecimal.ZERO) > 0 ? 1 : -1;
            int dc = fifoParam.getAcctDc() * amountbal.compareTo(BigDecimal.ZERO) > 0 ? 1 : -1;
            BalanceVO balanceVO = new BalanceVO(amountbalfor.abs(), amountbal.abs(), dcFor, dc);
            // The key is currency followed by the flex values, the same key deductAllBal builds
            // for each entry, so an entry meets the balance of its own dimension.
            balanceCache.addData(balanceVO, comAssgrpKey(row, flexProps));
            dimensionList.add(balanceVO);

        }
        // Closed once read, since every row now lives in the cache.
        balanceData.close();
        watch.stop();

        watch.start("deductAllBal");
        DataSet dataSet = deductAllBal(fifoParam, flexProps, assgrpIds, balanceCache, dimensionList, rangeVOs);
        watch.stop();
        DebugTrace.action(() -> {
            DataSetHelper.logDataSet("FifoSimulateServiceImpl.balanceWriteOff_dataSet:", dataSet);
        });

        LOG.info("FifoSimulateServiceImpl.balanceWriteOff_cost:{}", watch.show(true));

        return dataSet;

    }

    /**
     * Reads the currency, assist group and both write-off dates of each origin-point unacccurrent
     * row into an AssgrpFeed built for the booked date and account.
     */
    private AssgrpFeed<Long> buildUnAcccurrentAssgrp(FiFoSimulateParam fifoParam, List<AccountFlexVO> flexProps) {
        List<QFilter> listFilters = new ArrayList<>(8);
        listFilters.add(new QFilter("org", "=", fifoParam.getOrgId()));
        listFilters.add(new QFilter("booktype", "=", fifoParam.getBookTypeId()));
        listFilters.add(new QFilter("accounttable", "=", fifoParam.getAcctTableId()));
        // An empty currency set adds no currency condition, so all currencies are read; the other
        // queries below follow the same rule.
        if (fifoParam.getCurrencyIds().size() > 0) {
            listFilters.add(new QFilter("currency", "in", fifoParam.getCurrencyIds()));
        }
        // Flex value filters are applied by AssistEntityQueryHelper inside queryUnAcccDataSet
        // rather than as QFilters.
        Map<String, Set<Long>> flexFieldToValues = getFlexFieldToValues(flexProps);

        listFilters.add(new QFilter(UnAcccurrent.ISORIGINPOINT, "=", "1"));
        String selectFields = "" +
                "currency," +
                "assgrp," +
                "forwriteoffdate," +
                "localwriteoffdate";
        AssgrpFeed<Long> assgrpFeed = new AssgrpFeed<>(fifoParam.getBookedDate(), fifoParam.getAccountId(), 1000);
        // queryUnAcccDataSet returns null when the account has no query segments, hence the null
        // check in the loop condition.
        try (DataSet dataSet = queryUnAcccDataSet(fifoParam, listFilters, flexFieldToValues, Collections.singletonList(selectFields))) {
            while (dataSet != null && dataSet.hasNext()) {
                Row next = dataSet.next();
                Long currency = next.getLong("currency");
                Long assgrp = next.getLong("assgrp");
                assgrpFeed.feedUnAcccurrentRecord(next.getDate("forwriteoffdate"), next.getDate("localwriteoffdate"), currency, assgrp);
                // Once a full recalculation is required, more rows cannot change the outcome, so
                // reading stops early.
                if (assgrpFeed.isFullReCalculate()) {
                    break;
                }
            }
        }

        return assgrpFeed;
    }

    /**
     * Merges flex filters by field name: entries with a null field or null values are skipped, and
     * repeated fields get the union of their values, in first-seen field order. Example: (a,{1}),
     * (a,{2}), (b,null) gives {a=[1,2]}.
     */
    private static Map<String, Set<Long>> getFlexFieldToValues(List<AccountFlexVO> flexProps) {
        Map<String, Set<Long>> flexFieldToValues = new LinkedHashMap<>(flexProps.size());
        for (AccountFlexVO acctFlexVO : flexProps) {
            if (Objects.nonNull(acctFlexVO.getFlexField()) && Objects.nonNull(acctFlexVO.getValues())) {
                flexFieldToValues.computeIfAbsent(acctFlexVO.getFlexField(), x -> new HashSet<>()).addAll(acctFlexVO.getValues());
            }
        }
        return flexFieldToValues;
    }

    /**
     * Marks as changed each currency and assist group that has balance-log rows with acccalculated
     * 0 under the common filter; rows whose accassgrp is not above 0 carry no group and are
     * ignored.
     */
    private void setUnCalBalAssgrpValue(FiFoSimulateParam fifoParam, AssgrpFeed<Long> assgrpFeed) {
        QFilter filter = fifoParam.buildCommonQFilter();
        if (fifoParam.getCurrencyIds().size() > 0) {
            filter.and(new QFilter("currency", "in", fifoParam.getCurrencyIds()));
        }
        filter.and(new QFilter("acccalculated", "=", "0"));
        filter.and(new QFilter("accassgrp", ">", 0L));
        // distinct() collapses repeated log rows for the same account, currency and group before
        // feeding.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(FifoSimulateServiceImpl.class.getName(), "gl_balance_log", "account,currency,accassgrp", filter.toArray(), null).distinct()) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                Long currency = next.getLong("currency");
                Long accassgrp = next.getLong("accassgrp");
                assgrpFeed.feedChangeRecord(currency, accassgrp);
            }
        }
    }

    /**
     * Marks as changed every currency and assist group present in the unacccurrent status table
     * under the common filter; unlike the balance log, no calculated flag or group check applies.
     */
    private void setUnCalStatusAssgrpValue(FiFoSimulateParam fifoParam, AssgrpFeed<Long> assgrpFeed) {
        QFilter filter = fifoParam.buildCommonQFilter();
        if (fifoParam.getCurrencyIds().size() > 0) {
            filter.and(new QFilter("currency", "in", fifoParam.getCurrencyIds()));
        }
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(FifoSimulateServiceImpl.class.getName(), "gl_unacccurrent_status", "account,currency,assgrp", filter.toArray(), " assgrp asc").distinct()) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                Long currency = next.getLong("currency");
                Long accassgrp = next.getLong("assgrp");
                assgrpFeed.feedChangeRecord(currency, accassgrp);
            }
        }
    }

    /**
     * Reads stored unacccurrent rows booked up to the booked date into a fresh aging result.
     * currencyId narrows to one currency on top of the currency set, and needCalAssgrpIds excludes
     * groups recalculated elsewhere; null for either adds no condition.
     */
    protected static DataSet queryUnAcccurrent(FiFoSimulateParam fifoParam, List<AccountFlexVO> flexProps, Long currencyId, Set<Long> needCalAssgrpIds, List<AgeRangeVO> rangeVOs) {
        List<QFilter> filter = new ArrayList<>(8);
        filter.add(new QFilter("org", "=", fifoParam.getOrgId()));
        filter.add(new QFilter("booktype", "=", fifoParam.getBookTypeId()));
        filter.add(new QFilter("accounttable", "=", fifoParam.getAcctTableId()));
        filter.add(new QFilter("bookeddate", "<=", fifoParam.getBookedDate()));
        if (fifoParam.getCurrencyIds().size() > 0) {
            filter.add(new QFilter("currency", "in", fifoParam.getCurrencyIds()));
        }

        if (Objects.nonNull(currencyId)) {
            filter.add(new QFilter("currency", "=", currencyId));
        }
        if (Objects.nonNull(needCalAssgrpIds)) {
            filter.add(new QFilter("assgrp", "not in", needCalAssgrpIds));
        }

        DebugTrace.action(() -> {
            LOG.info("FifoSimulateServiceImpl.queryUnAcccurrent_filter:{}", filter);
        });

        Map<String, Set<Long>> flexFieldToValues = getFlexFieldToValues(flexProps);

        AgingResult agingResult = buildAgingResult(fifoParam, flexProps, rangeVOs);
        try (DataSet dataSet = queryUnAcccDataSet(fifoParam, filter, flexFieldToValues, ACCCURALLFILEDS)) {
            while (dataSet != null && dataSet.hasNext()) {
                Row row = dataSet.next();
                ReciprocalRecord acccurrent = AcccurrentDAO.createAcccurrent(row);
                // Stored rows are taken as settled: their whole stored balance becomes the leaving
                // amount, with no deduction applied.
                acccurrent.setLeavingAmountFor(acccurrent.getAmountBalFor());
                acccurrent.setLeavingAmount(acccurrent.getAmountBal());
                agingResult.add(acccurrent);
            }
        }
        return agingResult.getAgingResult();
    }

    /**
     * A non-empty range list gives a summary by age range; null or empty gives the detail result.
     * Both take the expire-date display flag, expire date and currency-sync flag from the
     * parameter.
     */
    protected static AgingResult buildAgingResult(FiFoSimulateParam fifoParam, List<AccountFlexVO> flexProps, List<AgeRangeVO> rangeVOs) {
        if (CollectionUtils.isNotEmpty(rangeVOs)) {
            return new AgingSumarryResult(rangeVOs, flexProps, fifoParam.isShowByExpireDate(), fifoParam.getExpiredate(), fifoParam.isSynCurrency());
        }
        return new AgingDetailResult(flexProps, fifoParam.isShowByExpireDate(), fifoParam.getExpiredate(), fifoParam.isSynCurrency());
    }

    /**
     * Walks entries backwards in bizdate windows, newest first within each currency and group, and
     * feeds each to the processor against the cached balances. Older entries count as written off
     * first, so the balance left is attributed to the latest entries. Returns as soon as no
     * balance remains, or after the window that starts at preInitBeginDate.
     */
    protected static DataSet deductAllBal(FiFoSimulateParam fifoParam, List<AccountFlexVO> flexProps, Set<Long> assgrpIds, MultiIndexTreeCache<BalanceVO> balanceCache,
                                          List<BalanceVO> dimensionList, List<AgeRangeVO> rangeVOs) {
        // The pair (B, B) is only a seed: the first call to getBeforeRangDate turns it into the
        // first real window, which ends at B.
        Pair<Date, Date> beforeRangDate = Pair.of(fifoParam.getBookedDate(), fifoParam.getBookedDate());
        // A null init date makes the first window reach straight back to preInitBeginDate, so the
        // loop runs once.
        Date reciInitBeginDate = reciInitBeginDate(fifoParam);
        AgingResult agingResult = buildAgingResult(fifoParam, flexProps, rangeVOs);
        UnAcccurrentProcessor processor = new UnAcccurrentProcessor(balanceCache, dimensionList);
        do {
            beforeRangDate = getBeforeRangDate(reciInitBeginDate, beforeRangDate);
            // Only entries booked on or before the booked date count. Windows exclude the lower
            // bound and include the upper one, so consecutive windows neither overlap nor leave
            // gaps.
            QFilter filter = new QFilter("status", "in", Arrays.asList("0", "1"));
            filter.and(new QFilter("bookeddate", "<=", fifoParam.getBookedDate()));
            filter.and(new QFilter("bizdate", ">", beforeRangDate.getLeft()));
            filter.and(new QFilter("bizdate", "<=", beforeRangDate.getRight()));
            // Newest first per currency and group is what lets the processor give remaining
            // balance to the latest entries first.
            String orderBy = "currency asc, assgrp asc, bizdate desc, id desc ";
            // refoundDs holds logged amounts of pairings whose other side was booked after the
            // booked date; merged in, they restore balance written off only after that date.
            try (DataSet beforeAccCur = queryAccCurrentByDate(fifoParam, flexProps, assgrpIds, ACCCURALLFILEDS, filter, orderBy);
                 DataSet refoundDs = writeOffRefoundRecord(fifoParam, flexProps, assgrpIds, beforeRangDate)) {

                // The merge is built only when such rows exist; after DataSetUtils.gainSumDataSet
                // the rows are sorted again into the same newest-first order before feeding.
                try (DataSet beforeResult = refoundDs.hasNext() ? DataSetUtils.gainSumDataSet(beforeAccCur.union(refoundDs)).orderBy(new String[]{"currency asc", "assgrpid asc", "bizdate desc", " id desc "}) : beforeAccCur) {
                    if (DebugTrace.enable()) {
                        DataSetHelper.logDataSet("FifoSimulateServiceImpl.deductAllBal_beforeResult:", beforeResult);
                    }
                    LOG.info("==deductAllBal begin:" + filter);
                    while (beforeResult.hasNext()) {
                        Row row = beforeResult.next();
                        Object[] curGroupKey = comAssgrpKey(row, flexProps);
                        // The supplier lets the processor build a full record from the row only
                        // when it needs one; a non-null return goes into the aging result.
                        ReciprocalRecord unAcccurrent = processor.feed(curGroupKey, row.getBigDecimal("amountbalfor"),
                                row.getBigDecimal("amountbal"), row.getDate("bookeddate"), () -> AcccurrentDAO.createAcccurrent(row));
                        if (Objects.nonNull(unAcccurrent)) {
                            agingResult.add(unAcccurrent);
                        }
                        // 余额已全部扣减完毕，无需再向前追溯
                        if (!processor.existBalanceVO()) {
                            return agingResult.getAgingResult();
                        }
                    }
                }
            }
        } while (!preInitBeginDate().equals(beforeRangDate.getLeft()));
        // Reached after the earliest window, whose lower bound is preInitBeginDate, has been
        // processed; whatever was fed so far is returned.
        return agingResult.getAgingResult();
    }

    /**
     * Builds two native SQL queries over the reciprocal log, one per side of each write-off
     * pairing, and unions them. The buyer side returns buyer entries with bizdate in the window
     * whose write-off entry was booked after the booked date, carrying the logged amounts as
     * balance. The write-off side returns write-off entries in the window whose buyer was booked
     * later, with the amounts negated. amountfor and amount are 0, so rows add balance but no
     * original amount.
     */
    protected static DataSet writeOffRefoundRecord(FiFoSimulateParam fifoParam, List<AccountFlexVO> flexProps, Set<Long> assgrpIds, Pair<Date, Date> beforeRangDate) {
        SqlBuilder buyerSql = new SqlBuilder();
        buyerSql.append("select ");
        for (AccountFlexVO acctFlexVO : flexProps) {
            String flexField = acctFlexVO.getFlexField();
            if (Objects.nonNull(flexField)) {
                // Each flex field becomes a column named after the field, read from a join alias
                // of the same name, so comAssgrpKey can read it like the ORM columns.
                buyerSql.append(flexField + ".fvalue").append("\"" + flexField + "\",");
            }
        }
        buyerSql.append("buyer.fid id, buyer.forgid org, buyer.fbooktypeid booktype, buyer.faccountid account, buyer.fassgrpid assgrpid, ass.fvalue assval, buyer.fsourcetype sourcetype, buyer.fcurrencyid currency ,buyer.flocalcurrencyid localcurrency, 0 amountfor, 0 amount, l.famountfor  amountbalfor, l.famount  amountbal, buyer.fvoucherid voucherid, buyer.fvchentryid voucherentry, buyer.fdescription description, buyer.fbiznum biznum, buyer.fentrydc entrydc,buyer.fbizdate bizdate,buyer.fexpiredate expiredate, buyer.fbookeddate bookeddate, buyer.fstatus status, buyer.facctableid accounttable, buyer.fmasterid masterid, buyer.fperiodid period");
        buyerSql.append(" from t_gl_reciprocal_log l")
                .append(" inner join t_gl_acccurrent buyer on l.fbuyerentryid = buyer.fid")
                .append(" inner join t_gl_acccurrent wf on l.fwriteoffentryid = wf.fid")
                .append(" inner join t_gl_assist ass on buyer.fassgrpid = ass.fid");
        for (AccountFlexVO accountFlexVO : flexProps) {
            String flexField = accountFlexVO.getFlexField();
            if (Objects.nonNull(flexField)) {
                // The LEFT JOIN keeps entries that have no value for a field; the field name is
                // also bound as the fflexfield parameter of the join.
                buyerSql.append(" LEFT JOIN t_gl_assist_bd " + flexField + " ON " + flexField + ".fid=buyer.fassgrpid and " + flexField + ".fflexfield = ?", flexField);
            }
        }
        // Log rows must match this org, book type, account table and account; the write-off side
        // need only match org, book type and account table.
        buyerSql.append(" where l.forgid = ?", fifoParam.getOrgId())
                .append(" and l.fbooktypeid = ?", fifoParam.getBookTypeId())
                .append(" and l.facctableid = ?", fifoParam.getAcctTableId())
                .append(" and l.faccountid = ? ", fifoParam.getAccountId())
                .append(" and wf.forgid = ?", fifoParam.getOrgId())
                .append(" and wf.fbooktypeid = ?", fifoParam.getBookTypeId())
                .append(" and wf.facctableid = ?", fifoParam.getAcctTableId())
                .append(" and wf.fbookeddate > ?", fifoParam.getBookedDate())
                .append(" and ? < buyer.fbizdate and buyer.fbizdate <= ?", beforeRangDate.getLeft(), beforeRangDate.getRight());
        if (!fifoParam.getCurrencyIds().isEmpty()) {
            buyerSql.appendIn(" and buyer.fcurrencyid", new ArrayList<>(fifoParam.getCurrencyIds()));
        }
        // Explicit groups restrict the buyer entries; null or empty means no restriction.
        if (CollectionUtils.isNotEmpty(assgrpIds)) {
            buyerSql.appendIn(" and buyer.fassgrpid", new ArrayList<>(assgrpIds));
        }
        // 增加核算核算维度
        for (AccountFlexVO acctFlexVO : flexProps) {
            // Only fields with a non-empty value set filter rows; the condition is on the joined
            // column, so an entry without a value for that field drops out here even though the
            // LEFT JOIN kept it.
            if (Objects.nonNull(acctFlexVO.getFlexField()) && Objects.nonNull(acctFlexVO.getValues()) && acctFlexVO.getValues().size() > 0) {
                buyerSql.appendIn(" and " + acctFlexVO.getFlexField() + ".fvalue", new ArrayList<>(acctFlexVO.getValues()));
            }
        }

        if (DebugTrace.enable()) {
            LOG.info("FifoSimulateServiceImpl.writeOffRefoundRecord_buyerSql:{}", buyerSql);
        }
        // Runs on the fi route directly through DB, not through the ORM.
        DataSet buyerDs = DB.queryDataSet(FifoSimulateServiceImpl.class.getName(), DBRoute.of("fi"), buyerSql);
        SqlBuilder wfSql = new SqlBuilder();
        wfSql.append("select ");
        for (AccountFlexVO acctFlexVO : flexProps) {
            String flexField = acctFlexVO.getFlexField();
            if (Objects.nonNull(flexField)) {
                wfSql.append(flexField + ".fvalue").append("\"" + flexField + "\",");
            }
        }
        wfSql.append("wf.fid id, wf.forgid org, wf.fbooktypeid booktype, wf.faccountid account, wf.fassgrpid fassgrpid, ass.fvalue assval, wf.fsourcetype sourcetype, wf.fcurrencyid currency ,wf.flocalcurrencyid localcurrency, 0 amountfor, 0 amount, -1 * l.famountfor  amountbalfor, -1 * l.famount  amountbal, wf.fvoucherid voucherid, wf.fvchentryid voucherentry, wf.fdescription description, wf.fbiznum biznum, wf.fentrydc entrydc,wf.fbizdate bizdate,wf.fexpiredate expiredate, wf.fbookeddate bookeddate, wf.fstatus status, wf.facctableid accounttable, wf.fmasterid masterid, wf.fperiodid period");
        wfSql.append(" from t_gl_reciprocal_log l")
                .append(" inner join t_gl_acccurrent buyer on l.fbuyerentryid = buyer.fid")
                .append(" inner join t_gl_acccurrent wf on l.fwriteoffentryid = wf.fid")
                .append(" inner join t_gl_assist ass on wf.fassgrpid = ass.fid");
        for (AccountFlexVO acctFlexVO : flexProps) {
            String flexField = acctFlexVO.getFlexField();
            if (Objects.nonNull(flexField)) {
                wfSql.append(" LEFT JOIN t_gl_assist_bd " + flexField + " ON " + flexField + ".fid=wf.fassgrpid and " + flexField + ".fflexfield = ?", flexField);
            }
        }
        // Same conditions with roles swapped: the buyer must be booked after the booked date and
        // the write-off entry's bizdate must fall in the window.
        wfSql.append(" where l.forgid = ?", fifoParam.getOrgId())
                .append(" and l.fbooktypeid = ?", fifoParam.getBookTypeId())
                .append(" and l.facctableid = ?", fifoParam.getAcctTableId())
                .append(" and l.faccountid = ? ", fifoParam.getAccountId())
                .append(" and buyer.forgid = ?", fifoParam.getOrgId())
                .append(" and buyer.fbooktypeid = ?", fifoParam.getBookTypeId())
                .append(" and buyer.facctableid = ?", fifoParam.getAcctTableId())
                .append(" and buyer.fbookeddate > ?", fifoParam.getBookedDate())
                .append(" and ? < wf.fbizdate and wf.fbizdate <= ?", beforeRangDate.getLeft(), beforeRangDate.getRight());
        if (!fifoParam.getCurrencyIds().isEmpty()) {
            wfSql.appendIn(" and wf.fcurrencyid", new ArrayList<>(fifoParam.getCurrencyIds()));
        }
        if (CollectionUtils.isNotEmpty(assgrpIds)) {
            wfSql.appendIn(" and wf.fassgrpid", new ArrayList<>(assgrpIds));
        }
        // 增加核算核算维度
        for (AccountFlexVO acctFlexVO : flexProps) {
            if (Objects.nonNull(acctFlexVO.getFlexField()) && Objects.nonNull(acctFlexVO.getValues()) && acctFlexVO.getValues().size() > 0) {
                wfSql.appendIn(" and " + acctFlexVO.getFlexField() + ".fvalue", new ArrayList<>(acctFlexVO.getValues()));
            }
        }
        if (DebugTrace.enable()) {
            LOG.info("FifoSimulateServiceImpl.writeOffRefoundRecord_wfSql:{}", wfSql);
        }
        DataSet wfDs = DB.queryDataSet(FifoSimulateServiceImpl.class.getName(), DBRoute.of("fi"), wfSql);
        return buyerDs.union(wfDs);
    }

    /**
     * Finds the begin date of the account's end-init period for the period containing the booked
     * date, taking the first row when sorted by endinitperiod ascending.
     */
    protected static Date reciInitBeginDate(FiFoSimulateParam fifoParam) {
        AccountBookInfo bookFromAccSys = AccSysUtil.getBookFromAccSys(fifoParam.getOrgId(), fifoParam.getBookTypeId());
        Date bookedDate = fifoParam.getBookedDate();
        DynamicObject period = PeriodUtil.getPeriodByDateFromCache(bookedDate, "id", bookFromAccSys.getPeriodTypeId(), true);
        long periodId = period.getLong("id");
        String selectFields = "endinitperiod,endinitperiod.begindate";
        try (DataSet acctDs = reciprocalService.queryCurEndInitDataSet("FifoSimulateServiceImpl_reciInitBeginDate", fifoParam.getOrgId(), fifoParam.getBookTypeId(),
                fifoParam.getAcctTableId(), periodId, Collections.singleton(fifoParam.getAccountId()), selectFields, "endinitperiod asc")) {
            // No end-init row gives null, which makes getBeforeRangDate go straight to
            // preInitBeginDate.
            if (!acctDs.hasNext()) {
                return null;
            }
            return acctDs.next().getDate("endinitperiod.begindate");
        }

    }

    /**
     * 时间段二元组处理关键逻辑
     *
     * @param reciInitBeginDate 起初日期
     * @param bookedDateRang    时间二元制
     */
    protected static Pair<Date, Date> getBeforeRangDate(Date reciInitBeginDate, Pair<Date, Date> bookedDateRang) {
        // While the previous window's upper bound is on or after the init begin date, the next
        // window covers the N months before the previous lower bound, N from getRetralMonths;
        // otherwise, or with no init date, the last window runs from preInitBeginDate to that
        // lower bound. Example with N 6 and seed (B, B): (B-6m, B], (B-12m, B-6m], and so on until
        // a window's upper bound falls before the init date; then (preInitBeginDate, lower bound].
        if (!Objects.isNull(reciInitBeginDate) && bookedDateRang.getRight().compareTo(reciInitBeginDate) >= 0) {
            Date startBookedDate = addMonths(bookedDateRang.getLeft());
            bookedDateRang = Pair.of(startBookedDate, bookedDateRang.getLeft());
        } else {
            bookedDateRang = Pair.of(preInitBeginDate(), bookedDateRang.getLeft());
        }
        return bookedDateRang;
    }

    /**
     * Day before the global init begin date: it is the lower bound of the last window and the
     * value deductAllBal's loop stops on, so the loop relies on it being equal across calls.
     */
    protected static Date preInitBeginDate() {
        return DateUtils.addDays(GLUtil.getInitBeginDate(), -1);
    }

    /**
     * 按日历字段对日期进行增减计算
     */
    public static Date add(Date date, int calendarField, int amount) {
        // Wraps Calendar.add in the default time zone; when the target month is shorter, Calendar
        // clamps the day to that month's last day.
        if (date == null) {
            throw new IllegalArgumentException("The date must not be null");
        } else {
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            c.add(calendarField, amount);
            return c.getTime();
        }
    }

    /**
     * Element 0 is the currency id, followed by each flex field's value as a string in flexProps
     * order, so two flex fields give [currency, v1, v2]. Cache and deduction must use the same
     * flexProps list for keys to match.
     */
    protected static Object[] comAssgrpKey(Row row, List<AccountFlexVO> flexProps) {
        Object[] dimensionKey = new Object[flexProps.size() + 1];
        dimensionKey[0] = row.getLong("currency");
        int i = 1;
        for (AccountFlexVO flexProp : flexProps) {
            dimensionKey[i] = row.getString(flexProp.getFlexField());
            i += 1;
        }
        return dimensionKey;
    }

    /**
     * Balance per currency and flex values at the booked date: the closing balance of the period
     * that holds the month end of the booked date, rolled back by entries booked after the booked
     * date within that period.
     */
    protected static DataSet queryBalance(FiFoSimulateParam fifoParam, List<AccountFlexVO> flexProps, Set<Long> assgrpIds) {
        Date maxMonthDate = kd.fi.gl.util.DateUtils.getMaxMonthDate(fifoParam.getBookedDate());
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(fifoParam.getOrgId(), fifoParam.getBookTypeId());
        if (bookInfo == null) {
            throw new KDBizException("AccountBook cannot be null");
        }
        DynamicObject periodDy = PeriodUtil.getPeriodByDate(maxMonthDate, bookInfo.getPeriodTypeId());
        // A missing period throws through Preconditions with the localized message rather than
        // letting a null period reach getLong.
        Preconditions.checkNotNull(periodDy, ResManager.loadKDString("先进先出核销模式下查询不到记账日期所在期间。", "FifoSimulateServiceImpl_0", "fi-gl-common"));
        DataSet balance = queryCurPeriodBalance(fifoParam, periodDy.getLong("id"), flexProps, getBalanceSelFields(Arrays.asList("endfor amountbalfor", "endlocal amountbal")));
        // When the booked date is not the period's last day, entries booked in (booked date,
        // period end] are taken back out. With acctDc 1, a period-end balance of 500 and a later
        // entry of 100, getCurPeriodAmount yields -1 * 1 * 100 = -100, and the combined balance is
        // 400.
        if (!DateUtils.isSameDay(fifoParam.getBookedDate(), periodDy.getDate("enddate"))) {
            Pair<Date, Date> rangDate = Pair.of(fifoParam.getBookedDate(), periodDy.getDate("enddate"));
            balance = balance.union(getCurPeriodAmount(fifoParam, flexProps, assgrpIds, rangDate));
            balance = DataSetUtils.gainSumDataSet(balance);
        }
        // Rows that are zero in both currencies are dropped, since nothing is left to deduct. The
        // flex filter is repeated as an expression over the flex columns, with the value ids
        // joined by commas, so values {3, 7} give "field in (3,7)" in some order.
        StringBuilder filter = new StringBuilder(" (amountbalfor != 0 or amountbal != 0)");
        for (AccountFlexVO accountFlexVO : flexProps) {
            if (Objects.nonNull(accountFlexVO.getFlexField()) && Objects.nonNull(accountFlexVO.getValues()) && accountFlexVO.getValues().size() > 0) {
                Set<String> assVals = accountFlexVO.getValues().stream().map(String::valueOf).collect(Collectors.toSet());
                filter.append(" and ").append(accountFlexVO.getFlexField()).append(" in (").append(String.join(",", assVals)).append(")");
            }
        }
        balance = balance.filter(filter.toString());
        // Adds a currencylocal column holding the book's base currency id as a constant.
        balance = balance.addField(bookInfo.getBaseCurrencyId() + "", "currencylocal");
        return balance;
    }

    /**
     * Selects balance rows for the common filter and currencies whose period span covers periodId,
     * with flex filters applied by AssistEntityQueryHelper, and passes the result through
     * DataSetUtils.gainSumDataSet.
     */
    private static DataSet queryCurPeriodBalance(FiFoSimulateParam fifoParam, Long periodId, List<AccountFlexVO> flexProps, List<String> fields) {
        List<QFilter> balanceFilters = new ArrayList<>(16);
        balanceFilters.add(fifoParam.buildCommonQFilter());
        balanceFilters.add(getPeriodQFilter(Long.valueOf(fifoParam.getOrgId()), periodId));
        Set<Long> currencys = fifoParam.getCurrencyIds();
        if (Objects.nonNull(currencys) && currencys.size() > 0) {
            balanceFilters.add(new QFilter("currency", "in", currencys));
        }
        if (DebugTrace.enable()) {
            LOG.info("FifoSimulateServiceImpl.queryCurPeriodBalance_filter:{}", balanceFilters);
        }
        Map<String, Set<Long>> flexFieldToValues = getFlexFieldToValues(flexProps);
        DataSet balance = AssistEntityQueryHelper.queryWithORM("gl_balance", flexFieldToValues, balanceFilters, fields, "", null);
        balance = DataSetUtils.gainSumDataSet(balance);
        return balance;
    }

    // 查询当前日期下余额表差异量
    private static DataSet getCurPeriodAmount(FiFoSimulateParam fifoParam, List<AccountFlexVO> flexProps, Set<Long> assgrpIds, Pair<Date, Date> rangDate) {
        // Each entry amount is multiplied by -acctDc, so entries booked after the booked date are
        // taken out of the period-end balance in the account's direction.
        String amtDc = "-1 * " + fifoParam.getAcctDc();
        List<String> acccurFields = Splitter.on(",").trimResults().splitToList(
                "org, booktype, account, currency,  " + amtDc + "* amountfor amountbalfor,  " + amtDc + " * amount amountbal");
        // The range excludes its start, so entries booked on the booked date itself stay in the
        // balance.
        QFilter qfilter = new QFilter("bookeddate", ">", rangDate.getLeft());
        qfilter.and(new QFilter("bookeddate", "<=", rangDate.getRight()));

        return queryAccCurrentByDate(fifoParam, flexProps, assgrpIds, acccurFields, qfilter, null);
    }

    /**
     * Common acccurrent query: org, book type and account table, the extra filter, the currencies
     * and any explicit groups; null or empty sets add no condition.
     */
    protected static DataSet queryAccCurrentByDate(FiFoSimulateParam fifoParam, List<AccountFlexVO> flexProps, Set<Long> assgrpIds, List<String> selFields, QFilter qfilter, String orderBy) {
        List<QFilter> filter = new ArrayList<>(8);
        filter.add(new QFilter("org", "=", fifoParam.getOrgId()));
        filter.add(new QFilter("booktype", "=", fifoParam.getBookTypeId()));
        filter.add(new QFilter("accounttable", "=", fifoParam.getAcctTableId()));
        if (Objects.nonNull(qfilter)) {
            filter.add(qfilter);
        }
        Set<Long> currencys = fifoParam.getCurrencyIds();
        if (Objects.nonNull(currencys) && currencys.size() > 0) {
            filter.add(new QFilter("currency", "in", currencys));
        }
        if (Objects.nonNull(assgrpIds) && assgrpIds.size() > 0) {
            filter.add(new QFilter("assgrp", "in", assgrpIds));
        }

        if (DebugTrace.enable()) {
            LOG.info("FifoSimulateServiceImpl.queryAccCurrentByDate_filter:{}", filter);
        }
        // The ORM query splits the account into period segments and adds the flex columns, with or
        // without explicit assist groups (those are in the filter), so every caller gets one shape.
        return queryAcccWithORM(fifoParam, filter, flexProps.stream().map(AccountFlexVO::getFlexField).distinct().collect(Collectors.toList()), selFields, orderBy, null);
    }

    /**
     * The starting period must lie between PeriodUtil.retainPeriodType(periodId) and periodId, and
     * the end period must be one of the org's available end periods after periodId, so only rows
     * whose span covers periodId match.
     */
    private static QFilter getPeriodQFilter(Long orgId, Long periodId) {
        QFilter filter = new QFilter("period", ">=", PeriodUtil.retainPeriodType(periodId));
        filter.and(new QFilter("period", "<=", periodId));
        filter.and(new QFilter("endperiod", "in", PeriodUtil.getAvailableEndPeriodIds(">", periodId, orgId)));
        return filter;
    }

    /**
     * Puts the key columns org, booktype, account and currency first, followed by the given fields
     * in their order.
     */
    private static List<String> getBalanceSelFields(List<String> fields) {
        List<String> allFields = new ArrayList<>(5 + fields.size());
        allFields.add("org");
        allFields.add("booktype");
        allFields.add("account");
        allFields.add("currency");
        allFields.addAll(fields);
        return allFields;
    }

    /**
     * 将辅助核算组转换为科目启用的核算维度及其取值
     *
     * @param orgId
     * @param acctTableId
     * @param acctMasterId
     * @param assgrpIds
     * @return
     */
    private static List<AccountFlexVO> assgrpConvertFlexFieldValues(Long orgId, Long acctTableId, Long acctMasterId, Set<Long> assgrpIds) {
        // Flex fields come from the account's check items with enaccheck set, each starting with
        // an empty set. The assist detail rows of the given groups then add values only to fields
        // already present, so values of fields not enabled on the account are dropped. With null
        // assgrpIds every field keeps an empty set, which queryBalance and writeOffRefoundRecord
        // skip as a value filter.
        Map<String, Set<Long>> flexFieldToValues = new HashMap<>(8);
        QFilter filter = new QFilter("masterid", "=", acctMasterId);
        try (DataSet dataSet = AccountUtils.queryAccountDataSet(orgId, acctTableId,
                "checkitementry.asstactitem.flexfield, checkitementry.enaccheck", Collections.singletonList(filter))) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                if (next.getBoolean("checkitementry.enaccheck")) {
                    flexFieldToValues.computeIfAbsent(next.getString("checkitementry.asstactitem.flexfield"), x -> new HashSet<>(8));
                }
            }
        }


        if (Objects.nonNull(assgrpIds)) {
            QFilter hgFilter = new QFilter("hg", "in", assgrpIds);
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(FifoSimulateServiceImpl.class.getName(), "gl_assist_bd", "asstype,assval", hgFilter.toArray(), null)) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Set<Long> flexValues = flexFieldToValues.get(row.getString("asstype"));
                    if (Objects.nonNull(flexValues)) {
                        flexValues.add(row.getLong("assval"));
                    }
                }
            }
        }


        List<AccountFlexVO> flexProps = new ArrayList<>(8);
        // HashMap iteration decides the order of flexProps, and with it the element order of the
        // keys comAssgrpKey builds.
        flexFieldToValues.forEach((k, v) -> flexProps.add(new AccountFlexVO(k, v)));
        return flexProps;

    }
    // 获取回驳往前计算的月数
    private static Integer getRetralMonths() {
        // Reads the window length in months from the bill parameter, defaulting to 6; a
        // non-numeric value makes parseInt throw NumberFormatException.
        return Integer.parseInt(BillParamUtil.getStringValue("83bfebc8000017ac", "fi.gl.writeOff.months", "6"));
    }

    public static Date addMonths(Date date) {
        // Negated so each window moves back in time; with the default, a call yields the date six
        // months earlier.
        int amount = getRetralMonths() * -1;
        return add(date, Calendar.MONTH, amount);
    }

    /**
     * Only the parameter, flex list and booked date are checked; currencies and ids are used as
     * given.
     */
    private void validateParameters(FiFoSimulateParam fifoParam, List<AccountFlexVO> flexProps) {
        if (fifoParam == null) {
            throw new IllegalArgumentException("fifoParam cannot be null");
        }
        if (flexProps == null) {
            throw new IllegalArgumentException("flexProps cannot be null");
        }
        if (fifoParam.getBookedDate() == null) {
            throw new IllegalArgumentException("fifoParam.getBookedDate cannot be null");
        }
    }

    /**
     * Runs the unacccurrent query once per segment from the reciprocal service, each adding its
     * account master ids, and unions the parts. Returns null when there are no segments, which
     * callers check.
     */
    private static DataSet queryUnAcccDataSet(FiFoSimulateParam fifoParam, List<QFilter> filter, Map<String, Set<Long>> flexFieldToValues, List<String> selFields) {
        List<AcccuSegParam> acccuSegParams = reciprocalService.getAcccuQueryParams(fifoParam.getOrgId(), fifoParam.getAcctTableId(),
                Collections.singleton(fifoParam.getAccountId()), fifoParam.getQueryEndPeriodId());
        DataSet dataSet = null;
        for (AcccuSegParam acccuSegParam : acccuSegParams) {
            Set<Long> accountMasterIds = acccuSegParam.getAcctMasterIds();
            List<QFilter> qFilters = new ArrayList<>(8);
            qFilters.addAll(filter);
            qFilters.add(new QFilter("account", "in", accountMasterIds));
            Long startPeriodId = acccuSegParam.getStartPeriodId();
            Long endPeriodId = acccuSegParam.getEndPeriodId();
            DataSet groupDataSet;
            // A period bound is added only when it is non-zero, so 0 leaves that side open; with
            // both at 0 the segment is limited by account alone.
            if (startPeriodId.longValue() != 0L && endPeriodId.longValue() != 0L) {
                qFilters.add(new QFilter("period", ">=", startPeriodId));
                qFilters.add(new QFilter("period", "<=", endPeriodId));
                groupDataSet = AssistEntityQueryHelper.queryWithORM(UnAcccurrent.ENTITY, flexFieldToValues, qFilters, selFields, null, null);
            } else if (startPeriodId.longValue() != 0L) {
                qFilters.add(new QFilter("period", ">=", startPeriodId));
                groupDataSet = AssistEntityQueryHelper.queryWithORM(UnAcccurrent.ENTITY, flexFieldToValues, qFilters, selFields, null, null);
            } else if (endPeriodId.longValue() != 0L) {
                qFilters.add(new QFilter("period", "<=", endPeriodId));
                groupDataSet = AssistEntityQueryHelper.queryWithORM(UnAcccurrent.ENTITY, flexFieldToValues, qFilters, selFields, null, null);
            } else {
                groupDataSet = AssistEntityQueryHelper.queryWithORM(UnAcccurrent.ENTITY, flexFieldToValues, qFilters, selFields, null, null);
            }

            dataSet = dataSet == null ? groupDataSet : dataSet.union(groupDataSet);
        }

        return dataSet;
    }

    /**
     * Same segmenting as queryUnAcccDataSet, but over gl_acccurrent with flex field columns,
     * ordering and a distinct option. Starting from an empty DataSet means callers get a DataSet
     * even when there are no segments.
     */
    private static DataSet queryAcccWithORM(FiFoSimulateParam fifoParam, List<QFilter> filter, List<String> flexFields, List<String> selFields, String orderBy, Distinctable distinctable) {
        List<AcccuSegParam> acccuSegParams = reciprocalService.getAcccuQueryParams(fifoParam.getOrgId(), fifoParam.getAcctTableId(), Collections.singleton(fifoParam.getAccountId()), fifoParam.getQueryEndPeriodId());

        DataSet dataSet = DataSetHelper.createEmptyDataSet();
        for (AcccuSegParam acccuSegParam : acccuSegParams) {
            Set<Long> accountMasterIds = acccuSegParam.getAcctMasterIds();
            List<QFilter> newQFilters = new ArrayList<>(8);
            newQFilters.addAll(filter);
            newQFilters.add(new QFilter("account", "in", accountMasterIds));
            Long startPeriodId = acccuSegParam.getStartPeriodId();
            Long endPeriodId = acccuSegParam.getEndPeriodId();
            DataSet groupDataSet;
            if (startPeriodId.longValue() != 0L && endPeriodId.longValue() != 0L) {
                newQFilters.add(new QFilter("period", ">=", startPeriodId));
                newQFilters.add(new QFilter("period", "<=", endPeriodId));
                groupDataSet = AssistEntityQueryHelper.queryWithORM("gl_acccurrent", flexFields, newQFilters, selFields, orderBy, distinctable);
            } else if (startPeriodId.longValue() != 0L) {
                newQFilters.add(new QFilter("period", ">=", startPeriodId));
                groupDataSet = AssistEntityQueryHelper.queryWithORM("gl_acccurrent", flexFields, newQFilters, selFields, orderBy, distinctable);
            } else if (endPeriodId.longValue() != 0L) {
                newQFilters.add(new QFilter("period", "<=", endPeriodId));
                groupDataSet = AssistEntityQueryHelper.queryWithORM("gl_acccurrent", flexFields, newQFilters, selFields, orderBy, distinctable);
            } else {
                groupDataSet = AssistEntityQueryHelper.queryWithORM("gl_acccurrent", flexFields, newQFilters, selFields, orderBy, distinctable);
            }

            // The first non-empty part replaces the empty placeholder; later parts are unioned
            // onto it.
            dataSet = dataSet.isEmpty() ? groupDataSet : dataSet.union(groupDataSet);
        }

        return dataSet;
    }


}
