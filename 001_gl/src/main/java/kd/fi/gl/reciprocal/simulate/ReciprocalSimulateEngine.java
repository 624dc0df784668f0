/*
 * Runs a trial write-off for a list of reciprocal schemes and returns the outcome as a DataSet.
 * getFutures goes through each scheme and each child org that has an account book. For each one it
 * clones the scheme with fixed write-off settings and gathers, through returnWOAmount, the amounts
 * written off by entries booked after the booked date. It then cuts the ledger rows into batches
 * with splitLoadRecordIds and submits one SingleReciprocalSimulateEngine per batch to the thread
 * service. run and orderWriteOff both drain that queue in submit order and drop records that have
 * status "2" with a zero balance, and records already seen. run then builds a detail DataSet,
 * optionally grouped, while orderWriteOff feeds an aging summary, with the first scheme supplying
 * the assist dimensions, currency mode and age ranges.
 */
package kd.fi.gl.reciprocal.simulate;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.ext.fi.accountref.BookVersion;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IAccountReciVersionService;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.reciprocal.baldeduct.result.AgingSumarryResult;
import kd.fi.gl.business.vo.reciprocal.AccountFlexVO;
import kd.fi.gl.business.vo.reciprocal.AgeRangeVO;
import kd.fi.gl.enums.writeoff.WriteOffField;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.reciprocal.RcpTask;
import kd.fi.gl.reciprocal.RcpWriteOffUtils;
import kd.fi.gl.reciprocal.ReciprocalRecord;
import kd.fi.gl.reciprocal.ReciprocalScheme;
import kd.fi.gl.reciprocal.simulate.balance.vo.AssistVO;
import kd.fi.gl.reciprocal.vo.AcccuQueryParam;
import kd.fi.gl.reciprocal.vo.AcccuSegParam;
import kd.fi.gl.util.GLUtil;

/**
 * 执行往来试算的核销算法核心类
 */
public class ReciprocalSimulateEngine {

    /**
     * Name of the book-version field that holds the new account table; getNewAccountParams reads
     * it next to "oldaccttab".
     */
    private static final String ACCOUNTTABLE = "accounttable";

    /**
     * 需要查询出来的待核销的字段
     */
    private static final String SELECT_FIELDS =
        " id, org, booktype, account, assgrp, currency, sourcetype, amount, status, masterid, biznum, bizdate, createtime";

    /**
     * Columns read from the write-off log; buyerentry and writeoffentry are the two ledger entries
     * of each log line, and returnWOAmount joins both of them to ledger ids.
     */
    private static final String SELECT_LOG_FIELDS = "buyerentry,writeoffentry,amountfor,amount";

    /**
     * QFilter的初始化大小，减少内存开销
     */
    private static final int INIT_FILTER_CAPACITY = 8;

    private static final String MASTERID = "masterid";
    private static final String STATUS = "status";
    private static final String ID = "id";
    private static final String ASOPID = "id as opid";
    private static final String OPID = "opid";
    private static final String AMOUNT = "amount";
    private static final String AMOUNTFOR = "amountfor";
    private static final String BUYERENTRY = "buyerentry";
    private static final String WRITEOFFENTRY = "writeoffentry";
    private static final String WRITEOFFDATE = "writeoffdate";
    private static final String ORG = "org";
    private static final String BOOKTYPE = "booktype";
    private static final String PERIOD = "period";
    private static final String ACCOUNT = "account";
    private static final String CURRENCY = "currency";
    private static final String VOUCHERID = "voucherid";
    private static final String ASSGRP = "assgrp";
    private static final String SOURCETYPE = "sourcetype";
    private static final String BIZNUM = "biznum";
    private static final String BOOKEDDATE = "bookeddate";

    /**
     * Row threshold for starting a new task in splitLoadRecordIds; a task is only closed when the
     * account-assgrp-currency key changes, so a task can hold more rows than this.
     */
    private static final int BATCH_COUNT = 1000;
    /**
     * 需要进行核销试算的方案
     */
    private List<ReciprocalScheme> schemes;

    /**
     * 核销条目切分字段组合
     */
    private List<WriteOffField> groupFields = new ArrayList<>(0);
    /**
     * 核销条目聚合字段组合
     */
    private List<WriteOffField> sumFields = new ArrayList<>(0);
    /**
     * 核销条目科目辅助字段组合
     */
    private List<String> flexFields = new ArrayList<>(0);

    private final static IAccountReciVersionService reciVersionService = BDGLServiceFactory.getService(IAccountReciVersionService.class);

    /**
     * Shared by all instances; every ledger and log query in this class goes through this service.
     */
    private final static IReciprocalService reciprocalService = GLServiceFactory.getService(IReciprocalService.class);

    /**
     * schemelist must hold at least one scheme, since get(0) is read here and again in run and
     * orderWriteOff; the flex column order follows the key order of the first scheme's assist map.
     */
    public ReciprocalSimulateEngine(List<ReciprocalScheme> schemelist) {
        this.schemes = schemelist;
        // 取第一个方案的辅助字段
        this.flexFields = new ArrayList<>(schemelist.get(0).getAssistVOMap().keySet());
    }

    public ReciprocalSimulateEngine(List<ReciprocalScheme> schemelist, List<WriteOffField> groupFields,
        List<WriteOffField> sumFields, List<String> flexFields) {
        // The delegated constructor first fills flexFields from the first scheme; the given list
        // then replaces it, so the caller's order decides the flex column order.
        this(schemelist);
        this.groupFields = groupFields;
        this.sumFields = sumFields;
        this.flexFields = flexFields;
    }

    private static Log logger = LogFactory.getLog(ReciprocalSimulateEngine.class);

    /**
     * 试算入口方法
     *
     * @return 试算结果数据集
     */
    public DataSet run() {
        // 1.获取异步的check结果
        Queue<Future<List<ReciprocalRecord>>> taskQueue = getFutures();
        // 2.核销明细结构
        List<WriteOffField> fields = new ArrayList<>(groupFields.size() + sumFields.size());
        fields.addAll(groupFields);
        fields.addAll(sumFields);
        // Width of each output row: write-off columns first, then one column per flex field; it is
        // recomputed below if the default columns are added.
        int fieldLen = fields.size() + flexFields.size();
        List<String> buildFields = new ArrayList<>(fieldLen);
        List<DataType> buildDt = new ArrayList<>(fieldLen);
        // 没有分组和汇总字段,默认以全字段输出
        if (fields.size() == 0) {
            // With no group or sum fields every write-off field is output; groupFields stays
            // empty, so the result below is returned ungrouped.
            fields.addAll(RcpWriteOffUtils.writeoffAllField());
            fieldLen = fields.size() + flexFields.size();
        }
        // 组装核销条目结构:核销分组字段+汇总字段+辅助核算维度字段
        for (WriteOffField field : fields) {
            buildFields.add(field.getField());
            buildDt.add(field.getType());
        }
        for (String flexField : flexFields) {
            buildFields.add(flexField);
            // Flex columns are typed as Long and filled from the record's assgrp values map.
            buildDt.add(DataType.LongType);
        }
        DataSetBuilder dataSetBuilder = RcpWriteOffUtils.buildWriteOffDs(buildFields, buildDt);
        // Cleared for each future, so duplicate ids are only caught within one task's records, not
        // across tasks.
        Set<Long> existSet = new HashSet<>(32);
        // 3.将每个单条check的结果添加到dataSet[核销明细分录]
        int count = 0;
        while (!taskQueue.isEmpty()) {
            try {
                // get() blocks until that task is done; a failure in any task is wrapped at the
                // catch and ends the loop, so later futures are not read.
                List<ReciprocalRecord> records = taskQueue.poll().get();
                existSet.clear();
                if (records != null) {
                    // The assist filter of the first scheme is applied to records from every
                    // scheme.
                    Map<String, AssistVO> assistVOMap = schemes.get(0).getAssistVOMap();
                    for (ReciprocalRecord record : records) {
                        // 跳过状态为2且剩余金额为0的记录及重复记录
                        if (("2".equals(record.getStatus()) && BigDecimal.ZERO.compareTo(record.getAmountBal()) == 0)
                            || existSet.contains(record.getId())) {
                            continue;
                        }
                        existSet.add(record.getId());
                        count++;
                        Object[] params = new Object[fieldLen];
                        for (int i = 0; i < fields.size(); i++) {
                            if (WriteOffField.CURRENCYID == fields.get(i)) {
                                // The currency column takes the local currency when the first
                                // scheme synchronizes currency, and the record currency otherwise.
                                params[i] = this.schemes.get(0).isSynCurrency() ? record.getLocalCurrency()
                                    : record.getCurrency();
                            } else {
                                params[i] = fields.get(i).getFunction().apply(record);
                            }
                        }
                        // 往来明细记录的数据辅助核算不含当前核销处理所选的核算维度信息
                        boolean isMatch = true;
                        // The flex columns come after the write-off fields and must be in the same
                        // order as flexFields, because params is built by position.
                        for (int i = fields.size(); i < fieldLen; i++) {
                            String flexField = flexFields.get(i - fields.size());
                            // Any record without assgrp values is dropped whenever at least one
                            // flex field is configured.
                            if (Objects.isNull(record.getAssgrpVals())) {
                                isMatch = false;
                                break;
                            }
                            Object assVal = record.getAssgrpVals().get(flexField) == null ? null
                                : record.getAssgrpVals().get(flexField);
                            // With an empty assist map the flex params stay null and the record is
                            // still kept. Otherwise a flex field missing from the map drops the
                            // record, and a non-empty value list must contain the record's value.
                            // For example, with values [101, 102], a record with 103 is dropped
                            // and one with 101 is kept; an empty or null list accepts any value.
                            if (assistVOMap.size() > 0) {
                                AssistVO assistVO = assistVOMap.get(flexField);
                                if (Objects.isNull(assistVO) || (Objects.nonNull(assistVO.getAssValue())
                                    && assistVO.getAssValue().size() > 0 && !assistVO.getAssValue().contains(assVal))) {
                                    isMatch = false;
                                    break;
                                }
                                params[i] = assVal;
                            }
                        }
                        if (isMatch) {
                            // Appended only after every flex column has passed; params positions
                            // match buildFields.
                            dataSetBuilder.append(params);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("failed to do reciprocal simulate on :" + e.getMessage(), e);
                throw new KDBizException(e, BosErrorCode.systemError);
            }
        }
        // count includes records that later fail the assist check, so it can exceed the number of
        // rows built.
        logger.info("=====reciprocalAging_ReciprocalSimulateEngine_run_rstRecords_size:{}=====", count);
        DataSet build = dataSetBuilder.build();
        // 6.明细分录DataSet按汇总组合分组
        if (groupFields.size() > 0) {
            // Grouping keys are the group fields followed by the flex fields, so rows with the
            // same assist values are merged; each sum field is totalled per group.
            List<String> groupList = groupFields.stream().map(WriteOffField::getField).collect(Collectors.toList());
            groupList.addAll(flexFields);
            GroupbyDataSet groupbyDataSet = build.groupBy(groupList.toArray(new String[groupList.size()]));
            for (WriteOffField field : sumFields) {
                groupbyDataSet.sum(field.getField());
            }
            return groupbyDataSet.finish();
        } else {
            return build;
        }
    }

    /**
     * 试算排序后不进行汇总
     *
     * @return 试算结果数据集
     */
    public DataSet orderWriteOff() {
        // 1.获取异步的排序核销结果
        Queue<Future<List<ReciprocalRecord>>> taskQueue = getFutures();
        // Same duplicate rule as in run: only ids repeated within one task's result are skipped.
        Set<Long> existSet = new HashSet<>(32);
        ReciprocalScheme scheme = schemes.get(0);
        // 2.使用试算明细对象进行输出
        Map<String, AssistVO> assistVOMap = scheme.getAssistVOMap();
        List<AccountFlexVO> acctFlexVOs = new ArrayList<>(assistVOMap.size());
        // One AccountFlexVO per assist dimension of the first scheme, carrying the allowed values
        // for that dimension.
        assistVOMap.forEach((k, v) -> acctFlexVOs.add(new AccountFlexVO(k, v.getAssValue())));
        List<AgeRangeVO> ageRangeVOS = AgeRangeVO.convert(scheme.getOverDueRangeMap(), scheme.getUnDueRangeMap());
        // Age ranges, the show-by-expire-date switch, the expiry date and the currency mode all
        // come from the first scheme and apply to every record added below.
        AgingSumarryResult agingResult =
            new AgingSumarryResult(ageRangeVOS, acctFlexVOs, scheme.isShowByExpireDate(), scheme.getExpiredate(),
                scheme.isSynCurrency());
        while (!taskQueue.isEmpty()) {
            try {
                List<ReciprocalRecord> records = taskQueue.poll().get();
                DebugTrace.action(() -> logger.info("ReciprocalSimulateEngine#orderWriteOff:{}", records));
                existSet.clear();
                if (records != null) {
                    for (ReciprocalRecord record : records) {
                        if (("2".equals(record.getStatus()) && BigDecimal.ZERO.compareTo(record.getAmountBal()) == 0)
                            || existSet.contains(record.getId())) {
                            continue;
                        }
                        existSet.add(record.getId());
                        // The summary accumulates each kept record; getAgingResult turns the
                        // totals into the returned DataSet.
                        agingResult.add(record);
                    }
                }
            } catch (Exception e) {
                logger.error("failed to do reciprocal simulate on :" + e.getMessage(), e);
                throw new KDBizException(e, BosErrorCode.systemError);
            }
        }
        return agingResult.getAgingResult();
    }

    /**
     * 分组查询核销条目对象
     *
     * @return 核销条目队列
     */
    protected Queue<Future<List<ReciprocalRecord>>> getFutures() {
        // 1.获取异步的check结果
        Queue<Future<List<ReciprocalRecord>>> taskQueue = new ArrayDeque<>(10);
        for (ReciprocalScheme comScheme : schemes) {
            Set<Long> childOrgs = comScheme.getChildOrgs();
            // Looks up the period that contains the booked date for the scheme's period type; when
            // none is found, the query end period keeps whatever the scheme already held.
            DynamicObject bookDatePeriod =
                GLUtil.getPeriodByDate(comScheme.getBookedDate(), comScheme.getPeriodType().longValue());
            if (bookDatePeriod != null) {
                comScheme.setQueryEndPeriodId(bookDatePeriod.getLong(ID));
            }
            // 以账簿为单位执行试算
            for (Long org : childOrgs) {
                // Orgs that have no account book for the scheme's book type produce no tasks.
                AccountBookInfo bookInfo =
                    AccSysUtil.getBookFromAccSys(org.longValue(), comScheme.getBookType().longValue());
                if (Objects.isNull(bookInfo)) {
                    continue;
                }
                // clone一份new一份新的方案给异步使用
                ReciprocalScheme scheme = comScheme.clone();
                scheme.setOrg(org);
                // 试算使用固定的核销参数
                scheme.setVerifiDiffBusiNo(true);
                scheme.setNoVerifiBusiNoEmpty(false);
                scheme.setEquaCanVerfi(false);
                scheme.setExcludeUnPostVoucher(false);
                Map<Long, SimulateRecord> returnWOAmountMap = new HashMap<Long, SimulateRecord>();
                // Must run before the split, because splitLoadRecordIds looks up each row's master
                // id in this map.
                returnWOAmount(scheme, returnWOAmountMap);
                List<RcpTask> tasks = splitLoadRecordIds(scheme, returnWOAmountMap);

                if (DebugTrace.enable()) {
                    logger.info(
                        "=====reciprocalAging_ReciprocalSimulateEngine_当前方案:{}_组织:{}_tasks:{}=====",
                        scheme.getNumber(), scheme.getOrg(), JSON.toJSONString(tasks));
                }
                for (RcpTask task : tasks) {
                    if (DebugTrace.enable()) {
                        String taskId = task.getTaskId();
                        Set<Long> entryIds = task.getEntryIds("-1");
                        logger.info("=====reciprocalAging_taskId:{}_ReciprocalSimulateEngine_run_当前方案:{}_组织:{}_tasksEntryIds:{}=====",
                            taskId, scheme.getNumber(), scheme.getOrg(),
                            entryIds == null ? 0 : JSON.toJSONString(entryIds));
                    }
                    // The scheme is cloned after setSimulateMap, so each submitted task gets its
                    // own scheme object while the loop goes on to set the next task's map on
                    // scheme.
                    scheme.setSimulateMap(task.getRecordAndWOAmountMap());
                    ReciprocalScheme snapshotScheme = scheme.clone();
                    Future<List<ReciprocalRecord>> future = ThreadService.submit(
                        new SingleReciprocalSimulateEngine(snapshotScheme, task),
                        TaskType.GL_ACCCURRENT_SIMULATE_WRITEOFF);
                    taskQueue.add(future);
                }
            }
        }
        // One future per batch per org, summed over all schemes.
        logger.info("generate_tasks count {}", taskQueue.size());
        return taskQueue;
    }

    /**
     * 分页查询当前方案下的核销条目对象
     *
     * @param scheme
     *            核销方案
     * @return 核销条目任务
     */
    protected List<RcpTask> splitLoadRecordIds(ReciprocalScheme scheme, Map<Long, SimulateRecord> returnWOAmountMap) {
        List<RcpTask> tasks = new ArrayList<>(16);
        Map<Long, SimulateRecord> recordAndWOAmountMap = new HashMap<>(8);
        // Returns an empty task list when the org has no book for this book type.
        AccountBookInfo bookInfo =
            AccSysUtil.getBookFromAccSys(scheme.getOrg().longValue(), scheme.getBookType().longValue());
        if (Objects.isNull(bookInfo)) {
            return tasks;
        }
        // true selects rows booked on or before the booked date, in the book's periods up to the
        // query end period or period 0.
        List<QFilter> lstFilters = getFilters(scheme, true);
        // The order starts with org, book type, account, assgrp and currency, and org and book
        // type are fixed by the filters, so rows sharing a key arrive next to each other; the key
        // check below relies on this.
        String orderFields = getOrderString(scheme);
        // 一次从流水取指定条目,可取的记录有两类:1.未记账基础数据 2.已记账净结存[待试算对象需要剔除已核销金额]
        Set<Long> accountMIdList = new HashSet<>(scheme.getAccountList());
        AcccuQueryParam acccuQueryParam = new AcccuQueryParam().setOrgId(scheme.getOrg())
            .setAccountTableId(scheme.getAccountTableId()).setPeriodId(scheme.getQueryEndPeriodId())
            .setAccountMIdList(accountMIdList);
        try (DataSet dsRst = reciprocalService.queryAcccuDataSet(this.getClass().getName(), acccuQueryParam,
            lstFilters, SELECT_FIELDS, orderFields)) {
            String currentKey = "";
            RcpTask task = new RcpTask();
            task.setRecordAndWOAmountMap(recordAndWOAmountMap);
            int iCount = 0;
            // 2分批次读取私有账簿核销流水
            for (Row row : dsRst) {
                Long id = row.getLong(ID);
                String key = row.get(ACCOUNT) + "-" + row.get(ASSGRP) + "-" + row.get(CURRENCY);
                String srcType = row.getString(SOURCETYPE);
                if (currentKey.equals(key)) {
                    task.addEntryId(srcType, id);
                } else {
                    currentKey = key;
                    // A batch is closed only at a key change, so all rows of one key stay in one
                    // task. With BATCH_COUNT 1000, if key A has 990 rows and key B has 50, iCount
                    // is 990 at B's first row, so B joins the same task and it ends with 1040
                    // rows; the next key change then starts a new task.
                    if (iCount >= BATCH_COUNT) {
                        iCount = 0;
                        tasks.add(task);
                        task = new RcpTask();
                        // Each task gets a fresh map, so it only carries reversal amounts for its
                        // own records.
                        recordAndWOAmountMap = new HashMap<>(8);
                        task.setRecordAndWOAmountMap(recordAndWOAmountMap);
                    }
                    task.addEntryId(srcType, id);
                    // Account and assgrp are recorded once per key, at the key's first row.
                    task.addAccount((Long) row.get(ACCOUNT));
                    task.addAssgrp((Long) row.get(ASSGRP));
                }
                iCount++;
                // Rows with status "0" still count toward the batch but skip the reversal lookup.
                if ("0".equals(row.getString(STATUS))) {
                    continue;
                }
                // The lookup uses masterid because returnWOAmount re-keys its amounts to master
                // ids when the book uses account table versions.
                Long masterId = row.getLong(MASTERID);
                SimulateRecord simulateRecord = returnWOAmountMap.get(masterId);
                if (simulateRecord == null) {
                    continue;
                }
                recordAndWOAmountMap.put(masterId, simulateRecord);
            }
            // The last open task is kept only if it received rows, so an empty result gives an
            // empty list.
            if (iCount > 0) {
                tasks.add(task);
            }
        }
        return tasks;
    }

    /**
     * 获取往来流水相关的过滤条件
     *
     * @param scheme
     *            核销方案
     * @param isBeforeBookedDate
     *            是否取账簿日期之前,是则查询账簿日期及之前的核销条目,否则查询账簿日期之后的核销条目
     * @return 过滤条件
     */
    protected List<QFilter> getFilters(ReciprocalScheme scheme, boolean isBeforeBookedDate) {
        List<QFilter> lstFilters = new ArrayList<>(INIT_FILTER_CAPACITY);
        // 过滤条件：核算组织
        lstFilters.add(new QFilter(ORG, "=", scheme.getOrg()));
        // 过滤条件：账簿类型
        lstFilters.add(new QFilter(BOOKTYPE, "=", scheme.getBookType()));
        // An empty currency list adds no currency filter, so all currencies are read.
        if (scheme.getCurrencyList().size() > 0) {
            lstFilters.add(new QFilter(CURRENCY, "in", scheme.getCurrencyList()));
        }
        // 过滤条件：账簿日期及之前、截至查询结束期间的核销条目
        if (isBeforeBookedDate) {
            List<Long> periodIds = new ArrayList<>(16);
            AccountBookInfo bookInfo =
                AccSysUtil.getBookFromAccSys(scheme.getOrg().longValue(), scheme.getBookType().longValue());
            // Period ids of the book's period type up to the query end period; period 0 is added
            // next so rows without a period also pass.
            periodIds.addAll(getPeriodIds(bookInfo.getPeriodTypeId(), scheme.getQueryEndPeriodId()));
            // 包含期间为0的记录
            periodIds.add(0L);
            lstFilters.add(new QFilter(BOOKEDDATE, "<=", scheme.getBookedDate()));
            lstFilters.add(new QFilter(PERIOD, "in", periodIds));
        } else {
            // 过滤条件：账簿日期之后则查询账簿日期之后的核销条目
            lstFilters.add(new QFilter(BOOKEDDATE, ">", scheme.getBookedDate()));
            // 过滤条件：状态不为0
            lstFilters.add(new QFilter(STATUS, "!=", '0'));
        }
        // The effective check uses exact midnight of the booked date.
        Calendar calendar = Calendar.getInstance();
        // 取账簿日期当天零点作为生效判断日期
        calendar.setTime(scheme.getBookedDate());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date effectiveDate = calendar.getTime();
        // Keeps rows whose effective range covers midnight of the booked date; a booked date of
        // 15:30 is compared as 00:00 of the same day.
        lstFilters.add(new QFilter("uneffectivedate", ">=", effectiveDate));
        lstFilters.add(new QFilter("effectivedate", "<=", effectiveDate));
        return lstFilters;
    }

    /**
     * 获取期间类型下截至结束期间的期间ID
     *
     * @return 期间ID
     */
    protected List<Long> getPeriodIds(Long periodtype, Long endPeriod) {
        List<QFilter> periodFilters = new ArrayList<QFilter>(16);
        QFilter periodTypeFilter = new QFilter("periodtype.id", "=", periodtype);
        periodFilters.add(periodTypeFilter);
        // With no end period every period of the type is returned; otherwise the filter compares
        // period ids numerically.
        if (endPeriod != null) {
            QFilter endPeriodFilter = new QFilter(ID, "<=", endPeriod);
            periodFilters.add(endPeriodFilter);
        }
        Map<Object, DynamicObject> periodDynMap =
            BusinessDataServiceHelper.loadFromCache("bd_period", ID, periodFilters.toArray(new QFilter[] {}));
        List<Long> periodList = new ArrayList<Long>(16);
        for (DynamicObject entry : periodDynMap.values()) {
            periodList.add(entry.getLong(ID));
        }
        return periodList;
    }

    /**
     * 获取核销排序字段
     *
     * @param scheme
     *            核销方案
     * @return 排序字段
     */
    protected String getOrderString(ReciprocalScheme scheme) {
        StringBuilder orderFields = new StringBuilder();
        orderFields.append("org, booktype, account, assgrp, currency, sourcetype");
        // verifiOrder "0" sorts by bizdate before biznum, and any other value puts biznum first;
        // createtime and id break ties. For "0" the result is "org, booktype, account, assgrp,
        // currency, sourcetype,bizdate, biznum,createtime,id".
        if ("0".equals(scheme.getVerifiOrder())) {
            orderFields.append(",bizdate, biznum");
        } else {
            orderFields.append(",biznum, bizdate");
        }
        orderFields.append(",createtime,id");
        return orderFields.toString();
    }

    /**
     * 获取往来明细记录相关的过滤条件
     *
     * @param scheme
     *            核销方案
     * @return 过滤条件
     */
    protected List<QFilter> getLogFilters(ReciprocalScheme scheme) {
        // Same org, book type and currency filters as getFilters, without the date, period, status
        // or effective-date conditions, because the log rows are limited by joining them to the
        // filtered ledger rows.
        List<QFilter> lstFilters = new ArrayList<>(INIT_FILTER_CAPACITY);
        // 过滤条件：核算组织
        lstFilters.add(new QFilter(ORG, "=", scheme.getOrg()));
        // 过滤条件：账簿类型
        lstFilters.add(new QFilter(BOOKTYPE, "=", scheme.getBookType()));
        if (scheme.getCurrencyList().size() > 0) {
            lstFilters.add(new QFilter(CURRENCY, "in", scheme.getCurrencyList()));
        }
        return lstFilters;
    }

    /**
     * 获取与账簿日期之后的往来流水相关的核销金额,用于冲回
     *
     * @param scheme
     *            核销方案
     * @param returnWOAmountMap
     *            返回数据要剔除的金额Map
     */
    public void returnWOAmount(ReciprocalScheme scheme, Map<Long, SimulateRecord> returnWOAmountMap) {
        // 过滤条件：核算组织
        List<QFilter> logFilters = getLogFilters(scheme);
        // Empty unless the book uses account table versions; otherwise it holds segments of the
        // new table mapped from the scheme's accounts.
        List<AcccuSegParam> newAccountParams = getNewAccountParams(scheme);
        Set<Long> accountMIdList = new HashSet<>(scheme.getAccountList());
        List<AcccuSegParam> acccuSegParams =
            reciprocalService.getAcccuQueryParams(scheme.getOrg(), scheme.getAccountTableId(), accountMIdList,
                scheme.getQueryEndPeriodId());
        // newAccountParams receives the segments of the current table, so the log and entry
        // queries below cover both tables.
        newAccountParams.addAll(acccuSegParams);
        // 查询核销记录用于冲回
        DataSet logDt = reciprocalService.queryReciLogDataSet(this.getClass().getName(), logFilters, newAccountParams,
            SELECT_LOG_FIELDS, null);
        String[] logDtField = GLUtil.getDataSetCols(logDt).toArray(new String[] {});
        // 冲回时还需要判断流水的期间月有效性
        List<QFilter> acctFilters = getFilters(scheme, false);
        DataSet acctDt = reciprocalService.queryAcccuDataSet(this.getClass().getName(), newAccountParams, acctFilters, ID,
            null);
        String[] acctDtField = GLUtil.getDataSetCols(acctDt).toArray(new String[] {});
        // 针对受核销和核销的条目进行正负冲回
        try (DataSet writeOffEntryDt = logDt.copy().join(acctDt.copy(), JoinType.INNER).on(BUYERENTRY, ID)
            .select(logDtField, acctDtField).finish().groupBy(new String[] {WRITEOFFENTRY}).sum(AMOUNT).sum(AMOUNTFOR)
            .finish()) {
            while (writeOffEntryDt.hasNext()) {
                Row row = writeOffEntryDt.next();
                Long acctId = row.getLong(WRITEOFFENTRY);
                BigDecimal amountfor = row.getBigDecimal(AMOUNTFOR);
                BigDecimal amount = row.getBigDecimal(AMOUNT);
                SimulateRecord sr = returnWOAmountMap.get(acctId);
                if (sr == null) {
                    sr = new SimulateRecord();
                    returnWOAmountMap.put(acctId, sr);
                }
                sr.addAmountFor(amountfor);
                sr.addAmount(amount);
            }
        }
        // The mirror case: when writeoffentry is the later entry, the sums go to the buyerentry's
        // record; a line whose two entries are both later adds to both.
        try (DataSet buyerEntryDt = logDt.join(acctDt, JoinType.INNER).on(WRITEOFFENTRY, ID)
            .select(logDtField, acctDtField).finish().groupBy(new String[] {BUYERENTRY}).sum(AMOUNT).sum(AMOUNTFOR)
            .finish()) {
            while (buyerEntryDt.hasNext()) {
                Row row = buyerEntryDt.next();
                Long acctId = row.getLong(BUYERENTRY);
                BigDecimal amountfor = row.getBigDecimal(AMOUNTFOR);
                BigDecimal amount = row.getBigDecimal(AMOUNT);
                SimulateRecord sr = returnWOAmountMap.get(acctId);
                if (sr == null) {
                    sr = new SimulateRecord();
                    returnWOAmountMap.put(acctId, sr);
                }
                sr.addAmountFor(amountfor);
                sr.addAmount(amount);
            }
        }
        Long orgId = scheme.getOrg();
        Long bookTypeId = scheme.getBookType();
        // For books with account table versions, ids are moved onto their master ids so
        // splitLoadRecordIds can find them by masterid.
        boolean isTableVersion = BalanceTransferUtils.isAccountTableVersion(orgId, bookTypeId);
        if (isTableVersion) {
            // 老的核销记录ID转换成主对应的
            List<Long> acccurrentIds = new ArrayList<>(returnWOAmountMap.keySet());
            // Ids are queried in chunks of 999 to keep each "in" list at that size.
            List<List<Long>> partition = Lists.partition(acccurrentIds, 999);
            for (List<Long> ids : partition) {
                // 按ID查询流水对应的主ID
                QFilter idsFilter = new QFilter(ID, "in", ids);
                DataSet acccurrentDt = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "gl_acccurrent", "id, masterid", new QFilter[] {idsFilter}, null);
                for (Row row : acccurrentDt) {
                    Long acccurrentId = row.getLong(ID);
                    Long acccurrentMId = row.getLong(MASTERID);
                    // Only ids that differ from their master are moved. Amounts of ids that share one
                    // master, or whose master has its own record, are added together.
                    if (!acccurrentId.equals(acccurrentMId)) {
                        SimulateRecord simulateRecord = returnWOAmountMap.remove(acccurrentId);
                        SimulateRecord masterRecord = returnWOAmountMap.putIfAbsent(acccurrentMId, simulateRecord);
                        if (masterRecord != null) {
                            masterRecord.addAmountFor(simulateRecord.getAmountFor());
                            masterRecord.addAmount(simulateRecord.getAmount());
                        }
                    }
                }
                // Each chunk's DataSet is closed before the next query.
                acccurrentDt.close();
            }
        }
    }

    /**
     * 获取科目表版本升级后新科目表对应的查询参数
     *
     * @param scheme
     *            已经设置查询条件的核销方案
     * @return 查询参数
     */
    private static List<AcccuSegParam> getNewAccountParams(ReciprocalScheme scheme) {
        List<Long> accountList = scheme.getAccountList();
        Long orgId = scheme.getOrg();
        Long bookTypeId = scheme.getBookType();
        boolean isTableVersion = BalanceTransferUtils.isAccountTableVersion(orgId, bookTypeId);
        List<AcccuSegParam> queryParams = new ArrayList<>(8);
        // Books without account table versions need no extra segments.
        if (!isTableVersion) {
            return queryParams;
        }
        Long accountTableId = scheme.getAccountTableId();
        QFilter qforg = new QFilter(ORG, "=", orgId);
        QFilter qfBooktype = new QFilter(BOOKTYPE, "=", bookTypeId);
        // Loads every book version of this org and book type from the cache.
        Map<Object, DynamicObject> versionDOs =
            BusinessDataServiceHelper.loadFromCache("gl_book_version", new QFilter[] {qforg, qfBooktype});
        for (DynamicObject tableVersion : versionDOs.values()) {
            long oldAccountTableId = tableVersion.getLong(BookVersion.id_("oldaccttab"));
            long newAccountTableId = tableVersion.getLong(BookVersion.id_(ACCOUNTTABLE));
            // Only a version whose old table is the scheme's table is used: each scheme account is
            // mapped to its account in the new table, and the segments for those accounts are
            // queried up to the query end period.
            if (accountTableId.equals(oldAccountTableId)) {
                AccountTableRef accountTableRef =
                    AccountRefUtils.getMasterAccountTableRef(orgId, oldAccountTableId, newAccountTableId);
                Set<Long> newAcctMIdList = new HashSet<>(8);
                for (Long oldAccountId : accountList) {
                    Long newAccountId = accountTableRef.getNewAccountId(oldAccountId);
                    newAcctMIdList.add(newAccountId);
                }
                List<AcccuSegParam> acccuSegParams =
                    reciprocalService.getAcccuQueryParams(scheme.getOrg(), newAccountTableId, newAcctMIdList,
                        scheme.getQueryEndPeriodId());
                queryParams.addAll(acccuSegParams);
            }
        }
        return queryParams;
    }

}
