/*
 * Runs a first-in-first-out automatic write-off over reciprocal balance records for one scheme.
 * autoWriteOff first totals the positive balances per account, assist group and currency
 * (getMinAmt), then streams records sorted by account, assist group, currency, business date and
 * id. Each record joins a debit or credit queue by sign and is matched against the oldest
 * opposite-direction records with the same base key in the other queue. doWriteOff logs each match
 * and drops fully settled records. Logs and changed balances are flushed in batches. All run state
 * lives in the ReciprocalContext given to the constructor, plus a counter in the distributed
 * write-off cache.
 */
package kd.fi.gl.reciprocal;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.reciprocal.vo.AcccuSegParam;
import kd.fi.gl.util.MultiIndexTreeCache;

public class FifoAutoWriteOffService {

    private static final Log logger = LogFactory.getLog(FifoAutoWriteOffService.class);
    /**
     * Distributed cache of the write-off module; only delBalZeroRecords uses it, keeping a per org
     * and book type count of successful write-offs when writeOffType is 1.
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.writeoff);
    /**
     * Projection shared by both balance queries; getRecord reads the values back by these aliases
     * (org, account, assval, and so on), so renaming an alias here breaks getRecord.
     */
    private static final String SELECTFIELDS = "id, org.id org, booktype.id booktype, accounttable.id accounttable, period.id period, account.id account, assgrp.id assgrp, assgrp.value assval, currency.id currency,amountfor,amountbalfor,localcurrency,amount,amountbal,masterid,voucherid,voucherentry,bizdate";
    /**
     * Columns kept after the optional voucher-filter join; the join's select narrows each row to
     * these names.
     */
    private static final String[] SELECTFIELDSALIAS = {"id", "org", "booktype", "accounttable",
            "period", "account", "assgrp", "assval", "currency","amountfor","amountbalfor",
            "localcurrency","amount","amountbal","masterid"};

    /**
     * Batch update keyed by master id; the parameter order built in reWriteReciprocalRecord must
     * match: local balance, foreign balance, status, modify time, writer, master id.
     */
    private static final String UPDATE_ACCCURRENT_SQL =
            "UPDATE T_GL_ACCCURRENT SET FAMOUNTBAL=?, FAMOUNTBALFOR=?, FSTATUS=?, FMODIFYTIME=?, " +
                    "FWRITEOFFPERSONID=? WHERE FMASTERID=?";
    private ReciprocalContext ctx;
    private final IReciprocalService reciprocalService = GLServiceFactory.getService(IReciprocalService.class);

    /**
     * The context is shared by every method here: scheme, log buffer, success records and
     * zero-balance records.
     */
    public FifoAutoWriteOffService(ReciprocalContext context) {
        this.ctx = context;
    }

    /**
     * 自动核销，分步是计算、写入日志、批量更新、数据初始化
     */
    public void autoWriteOff(){

        // 余额表按照核销条件查询数据, org, booktype, currency, assgrpIdList
        List<QFilter> filters = getFilters(ctx.getScheme());
        // Adds the special-permission filter built from the scheme's time and user service
        // classes; an exception there aborts the run before any query.
        filters.add(this.getPermQFilter(ctx));
        ReciprocalScheme scheme = ctx.getScheme();

        // Account master ids come from the scheme and, for writeOffType 1, also from the page
        // selection; the set drops duplicates before segment parameters are fetched up to the
        // query end period.
        Set<Long> accountMIds = new HashSet<>(8);
        if (scheme.getAccountList().size() > 0) {
            accountMIds.addAll(scheme.getAccountList());
        }
        if (scheme.getWriteOffType() == 1 && CollectionUtils.isNotEmpty(scheme.getAccountListFromPage())){
            accountMIds.addAll(scheme.getAccountListFromPage());
        }
        List<AcccuSegParam> acccuSegParams = reciprocalService.getAcccuQueryParams(scheme.getOrg(), scheme.getAccountTableId(),
                accountMIds, scheme.getQueryEndPeriodId());
        // Totals are computed before matching; writeOff ignores any record whose account, assist
        // group and currency key has no entry here.
        MultiIndexTreeCache<Map<String,ThreeTuple<Integer, BigDecimal, BigDecimal>>> groupByMinAmt = getMinAmt(filters, acccuSegParams, scheme.getOrg());

        DataSet filterVoucherDt = ReciprocalUtils.getFilterVoucherDt(ctx.getScheme());

        // 按科目、核算维度、币别、业务日期、id的顺序查询数据
        DataSet ds = reciprocalService.queryAcccuDataSet("FifoAutoWriteOffService.autoWriteOff", acccuSegParams, filters, SELECTFIELDS,
                "account asc, assgrp asc, currency asc, bizdate asc, id asc");
        // FIFO depends on the sort above: within one key, queue heads are the records with the
        // earliest business date, with ties broken by id.
        if (filterVoucherDt != null){
            ds = ds.join(filterVoucherDt).on("voucherid","fvoucherid").on("voucherentry","vchentryid")
                    .select(SELECTFIELDSALIAS).finish();
        }
        // Both queues live for the whole scan and are never cleared when the key changes;
        // loopWriteOff sets aside records of other keys instead.
        Queue<ReciprocalRecord> buyerQueue = new LinkedList<>();
        Queue<ReciprocalRecord> writeoffQueue = new LinkedList<>();

        try {
            while(ds.hasNext()){
                Row row = ds.next();
                ReciprocalRecord curRecord = getRecord(row);

                // 匹配核销
                writeOff(curRecord, buyerQueue, writeoffQueue, groupByMinAmt);

                // 日志超过1000条或数据读取完毕时，保存日志并更新余额表
                if (ctx.getReciprocalLogs().size() > 1000 || (!ds.hasNext() && ctx.getReciprocalLogs().size() > 0)) {
                    // Logs are saved before balances are rewritten. The flush runs once more than
                    // 1000 logs are pending, or on the last row if any log exists.
                    RcpWriteOffUtils.saveReciprocalLog(ctx);
                    this.reWriteReciprocalRecord(ctx);
                }
            }
        } finally {
            // Closes the datasets even when matching throws, so a failed run does not hold query
            // resources.
            ds.close();
            if (filterVoucherDt != null) {
                filterVoucherDt.close();
            }
        }
        // 删除核销余额为0的数据
        delBalZeroRecords();
    }

    /**
     * Looks up the key's remaining positive totals, queues the record by direction, matches it,
     * and then lowers the totals by what the record consumed. A record whose key has no entry or
     * no buyer tuple is neither queued nor matched.
     */
    private void writeOff(ReciprocalRecord curRecord, Queue<ReciprocalRecord> buyerQueue,
                          Queue<ReciprocalRecord> writeoffQueue, MultiIndexTreeCache<Map<String,ThreeTuple<Integer, BigDecimal, BigDecimal>>> groupByMinAmt ){

        Object[] baseKey = new Object[]{curRecord.getAccount(),curRecord.getAssgrp(),curRecord.getCurrency()};
        Map<String,ThreeTuple<Integer, BigDecimal, BigDecimal>> retrieval = groupByMinAmt.retrieval(baseKey);
        if (Objects.isNull(retrieval)){
            return;
        }
        ThreeTuple<Integer, BigDecimal, BigDecimal> buyer = retrieval.get("buyer");
        if (Objects.isNull(buyer)){
            return;
        }
        // Once both remaining totals are zero the slot is nulled, so later records of this key
        // stop at the null check. The current record still proceeds with the local tuple, and the
        // update below may store a tuple again.
        if (buyer.item2.compareTo(BigDecimal.ZERO) == 0 && buyer.item3.compareTo(BigDecimal.ZERO) == 0){
            retrieval.put("buyer",null);
        }

        // the balances before this run's matches; what they lose is taken off the dimension total
        BigDecimal startBalFor = curRecord.getAmountBalFor();
        BigDecimal startBal = curRecord.getAmountBal();
        // 按方向入队列
        if (curRecord.getAmountBalFor().compareTo(BigDecimal.ZERO) >= 0 &&
                curRecord.getAmount().compareTo(BigDecimal.ZERO) >= 0) {
            // A debit record is matched against the credit queue; loopWriteOff receives
            // writeoffQueue as the queue to scan.
            buyerQueue.add(curRecord);
            loopWriteOff(curRecord, writeoffQueue, buyerQueue);
        } else if (curRecord.getAmountBalFor().compareTo(BigDecimal.ZERO) <= 0 &&
                curRecord.getAmount().compareTo(BigDecimal.ZERO) <= 0){
            writeoffQueue.add(curRecord);
            loopWriteOff(curRecord, buyerQueue, writeoffQueue);
        } else {
            // 原币与本位币方向不一致，两个队列都参与核销
            buyerQueue.add(curRecord);
            writeoffQueue.add(curRecord);
            // Mixed-sign record: it sits in both queues and is matched first against debits, then
            // against credits. A zero balance on both sides removes it from both queues.
            loopWriteOff(curRecord, buyerQueue, writeoffQueue);
            loopWriteOff(curRecord, writeoffQueue, buyerQueue);
        }
        // 更新该维度剩余的金额
        if (curRecord.getAmountBalFor().compareTo(BigDecimal.ZERO) <= 0 || curRecord.getAmountBal().compareTo(BigDecimal.ZERO) <= 0){

            // Example: total 500, foreign balance starts at -200 and ends at -50; 150 was
            // consumed, so 500 - (200 - 50) = 350 remains. A positive record that ends at 0 from
            // 120 takes off the full 120.
            BigDecimal remainAmtBalFor = buyer.item2;
            if (curRecord.getAmountBalFor().compareTo(BigDecimal.ZERO) <= 0){
                remainAmtBalFor = buyer.item2.subtract(startBalFor.abs().subtract(curRecord.getAmountBalFor().abs()));
            }

            BigDecimal remainAmtBal = buyer.item3;
            if (curRecord.getAmountBal().compareTo(BigDecimal.ZERO) <= 0){
                remainAmtBal = buyer.item3.subtract(startBal.abs().subtract(curRecord.getAmountBal().abs()));
            }
            retrieval.put("buyer",new ThreeTuple<>(buyer.item1,remainAmtBalFor,remainAmtBal));

        }
    }

    /**
     * Scans the queue from its head. Records that are the current one, belong to another key, or
     * cannot be matched move aside. When the queue empties they are appended back in their
     * original order, so the oldest-first order survives. The loop keeps scanning after the
     * current record is settled.
     */
    private void loopWriteOff(ReciprocalRecord curRecord,
                              Queue<ReciprocalRecord> queue, Queue<ReciprocalRecord> negateQueue){
        Queue<ReciprocalRecord> noWfRecordQueue = new LinkedList<>();
        while (true) {
            ReciprocalRecord firstRecord = queue.peek();
            // 队列已遍历完，放回未核销的记录
            if (Objects.isNull(firstRecord)) {
                if (noWfRecordQueue.size() > 0) {
                    queue.addAll(noWfRecordQueue);
                }
                return;
            }
            // 同一记录或不是同核算维度,先移出
            if (firstRecord.getId().equals(curRecord.getId()) || !firstRecord.getBaseKey().equals(curRecord.getBaseKey())) {
                queue.remove(firstRecord);
                noWfRecordQueue.add(firstRecord);
                continue;
            }
            // 一方金额乘积为0且另一方金额同方向时不核销
            if ((RcpWriteOffUtils.isZeroByMultiply(firstRecord.getAmountBalFor(), curRecord.getAmountBalFor())
                    && RcpWriteOffUtils.isSameDc(firstRecord.getAmountBal(), curRecord.getAmountBal()))
                    || (RcpWriteOffUtils.isZeroByMultiply(firstRecord.getAmountBal(), curRecord.getAmountBal())
                    && RcpWriteOffUtils.isSameDc(firstRecord.getAmountBalFor(), curRecord.getAmountBalFor()))) {
                queue.remove(firstRecord);
                noWfRecordQueue.add(firstRecord);
                continue;
            }
            // 原币或本位币方向相反时核销，否则不核销
            if (curRecord.getAmountBalFor().multiply(firstRecord.getAmountBalFor()).signum() < 0
                    || curRecord.getAmountBal().multiply(firstRecord.getAmountBal()).signum() < 0) {
                doWriteOff(queue, negateQueue, firstRecord, curRecord);
            } else {
                queue.remove(firstRecord);
                noWfRecordQueue.add(firstRecord);
            }
        }
    }

    /**
     * The two queue parameters receive whatever pair loopWriteOff holds, so their names do not fix
     * direction. A record leaves both queues only when both its balances are exactly zero after
     * the log call.
     */
    private void doWriteOff(Queue<ReciprocalRecord> buyerQueue,Queue<ReciprocalRecord> writeoffQueue,
                            ReciprocalRecord firstRecord, ReciprocalRecord curRecord) {

        RcpWriteOffUtils.generateWriteOffLog(firstRecord, curRecord, ctx, Boolean.FALSE);

        if (curRecord.getAmountBalFor().compareTo(BigDecimal.ZERO) == 0
                && curRecord.getAmountBal().compareTo(BigDecimal.ZERO) == 0) {
            buyerQueue.remove(curRecord);
            writeoffQueue.remove(curRecord);
        }
        if (firstRecord.getAmountBalFor().compareTo(BigDecimal.ZERO) == 0
                && firstRecord.getAmountBal().compareTo(BigDecimal.ZERO) == 0) {
            buyerQueue.remove(firstRecord);
            writeoffQueue.remove(firstRecord);
        }
        // Runs after every single match, so zero-balance records and the cache counter are updated
        // once per match, not once per run.
        delBalZeroRecords();
    }

    /**
     * Builds a record from a query row. The assist-group values are parsed from JSON only when the
     * string is non-empty. The business date and voucher ids are not copied into the record.
     */
    public ReciprocalRecord getRecord(Row row) {
        ReciprocalRecord record = new ReciprocalRecord();

        record.setId(row.getLong("id"));

        // 以下核销维度
        record.setMasterId(row.getLong("masterid"));
        record.setOrg(row.getLong("org"));
        record.setBookType(row.getLong("booktype"));
        record.setAccountTable(row.getLong("accounttable"));
        record.setAccount(row.getLong("account"));
        record.setAssgrp(row.getLong("assgrp"));
        String assgrpVal = row.getString("assval");
        if (StringUtils.isNotEmpty(assgrpVal)) {
            record.setAssgrpVals(JSONObject.parseObject(assgrpVal));
        }
        record.setCurrency(row.getLong("currency"));

        record.setAmountFor(row.getBigDecimal("amountfor"));
        record.setAmountBalFor(row.getBigDecimal("amountbalfor"));
        record.setLocalCurrency(row.getLong("localcurrency"));
        record.setAmount(row.getBigDecimal("amount"));
        record.setAmountBal(row.getBigDecimal("amountbal"));
        record.setPeriod(row.getLong("period"));

        return record;
    }

    /**
     * Second pass over the same filters, with no ordering and no voucher-filter join, so totals
     * cover rows the main scan may later drop. Rows with both balances negative are skipped. The
     * tree cache is created with capacity 1000000.
     */
    private MultiIndexTreeCache<Map<String,ThreeTuple<Integer, BigDecimal, BigDecimal>>> getMinAmt( List<QFilter> filters,
                                                                      List<AcccuSegParam> acccuSegParams, Long orgId) {

        MultiIndexTreeCache<Map<String,ThreeTuple<Integer, BigDecimal, BigDecimal>>>  groupByAmt = new MultiIndexTreeCache<>("fifoAutoWriteAmt_groupByAmt", 1000000);

        try (DataSet dataSet = reciprocalService.queryAcccuDataSet("LoadRcpRecordUtils.splitWriteOffRecords", acccuSegParams, filters, SELECTFIELDS, null)) {
            ReciprocalRecord record;
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                record = getRecord(row);
                // 核算维度粒度统计，原币和本位币余额都为负的不计入
                if (record.getAmountBalFor().compareTo(BigDecimal.ZERO) < 0 && record.getAmountBal().compareTo(BigDecimal.ZERO) < 0) {
                    continue;
                }
                buyerAmt(record,groupByAmt,"buyer");
            }
        }
        return groupByAmt;
    }

    /**
     * Adds only the positive part of each balance. Example: foreign 100 and local -5 add 100 and
     * 0. The direction flag is 1 only when the foreign balance is positive, and each merge
     * overwrites it with the latest record's flag.
     */
    private void buyerAmt(ReciprocalRecord record, MultiIndexTreeCache<Map<String, ThreeTuple<Integer, BigDecimal, BigDecimal>>> groupByAmt, String type) {
        Object[] dimensionKey = new Object[]{record.getAccount(),record.getAssgrp(),record.getCurrency()};
        Map<String, ThreeTuple<Integer, BigDecimal, BigDecimal>> retrieval = groupByAmt.retrieval(dimensionKey);
        Integer amtDc =  record.getAmountBalFor().compareTo(BigDecimal.ZERO) > 0 ? 1 : -1;
        BigDecimal amtbalFor =  record.getAmountBalFor().compareTo(BigDecimal.ZERO) > 0 ? record.getAmountBalFor() : BigDecimal.ZERO;
        BigDecimal amtbal =  record.getAmountBal().compareTo(BigDecimal.ZERO) > 0 ? record.getAmountBal() : BigDecimal.ZERO;
        if (Objects.isNull(retrieval)){
            retrieval = new HashMap<>(2);
            retrieval.put(type,new ThreeTuple<>(amtDc,
                    amtbalFor, amtbal));
            groupByAmt.addData(retrieval,dimensionKey);
        } else {
            ThreeTuple<Integer, BigDecimal, BigDecimal> threeTuple = retrieval.get(type);
            if (Objects.isNull(threeTuple)){
                retrieval.put(type,new ThreeTuple<>(amtDc,
                        amtbalFor, amtbal));
            } else {
                retrieval.put(type,new ThreeTuple<>(amtDc,
                        threeTuple.item2.add(amtbalFor), threeTuple.item3.add(amtbal)));
            }
        }
    }



    /**
     * 核销过滤条件: 组织、账簿类型、币别、状态、核算维度、期间
     */
    private List<QFilter> getFilters(ReciprocalScheme scheme) {

        List<QFilter> lstFilters = new ArrayList<>();
        lstFilters.add(new QFilter("org", "=", scheme.getOrg()));
        lstFilters.add(new QFilter("booktype", "=", scheme.getBookType()));
        if (scheme.getCurrencyList().size() > 0) {
            lstFilters.add(new QFilter("currency", "in", scheme.getCurrencyList()));
        }
        // Only status values 0 and 1 are read.
        lstFilters.add(new QFilter("status", "in", Arrays.asList("0", "1")));
        lstFilters.add(new QFilter("uneffectivedate", "=", BalanceTransferUtils.getEndDate()));

        if (scheme.getAssgrpIdList() != null && scheme.getAssgrpIdList().size() > 0) {
            lstFilters.add(new QFilter("assgrp", "in", scheme.getAssgrpIdList()));
        }
        if (scheme.getReciprocalIdList() != null && scheme.getReciprocalIdList().size() > 0) {
            lstFilters.add(new QFilter("id", "in", scheme.getReciprocalIdList()));
        }
        // A period bound applies only when it is positive; when both are set they are ANDed into
        // one filter. Example: start 0 and end 5 give only period <= 5.
        QFilter periodFilter = null;
        if (scheme.getStartPeriod() != null && scheme.getStartPeriod() > 0) {
            periodFilter = new QFilter("period", ">=" , scheme.getStartPeriod());
        }
        if (scheme.getEndPeriod() != null && scheme.getEndPeriod() > 0) {
            if (periodFilter != null){
                periodFilter.and(new QFilter("period", "<=", scheme.getEndPeriod()));
            } else {
                periodFilter = new QFilter("period", "<=", scheme.getEndPeriod());
            }
        }
        if (periodFilter != null){
            lstFilters.add(periodFilter);
        }
        return lstFilters;
    }

    /**
     * Writes the balances and status of successful records back by master id, stamped with one
     * modify time and the context writer.
     */
    protected void reWriteReciprocalRecord(ReciprocalContext context) {

        // masterId为0的记录不更新
        List<ReciprocalRecord> lstSuccessRecords = context.getSuccessRecords();
        Date modifyDate = TimeServiceHelper.now();
        List<Object[]> updateParams = new ArrayList<>(1024);
        Long zeroId = 0L;
        for (ReciprocalRecord record : lstSuccessRecords) {
            if (zeroId.equals(record.getMasterId())) {
                continue;
            }
            updateParams.add(new Object[]{record.getAmountBal(), record.getAmountBalFor(), record.getStatus(), modifyDate,
                    context.getWriter(), record.getMasterId()});
        }
        // The success list is cleared only when a batch ran; if every record had master id 0,
        // those records stay in the list until the next call.
        if (!updateParams.isEmpty()) {
            DB.executeBatch(DBRoute.of("fi"), UPDATE_ACCCURRENT_SQL, updateParams);
            lstSuccessRecords.clear();
        }
    }

    /**
     * Removes settled records from the context and clears the zero-balance list.
     */
    private void delBalZeroRecords() {
        List<ReciprocalRecord> balZeroRecords = ctx.getBalZeroRecords();
        // 单方核销记录核销数量
        if (ctx.getScheme().getWriteOffType() == 1){
            // The key concatenates org and book type with no separator; the count is stored as a
            // string and parsed back, with empty meaning 0.
            String key = ctx.getScheme().getOrg() + "" + ctx.getScheme().getBookType() + "haswriteoffcount";
            String writeOffCount = cache.get(key);
            int num = StringUtils.isEmpty(writeOffCount)? 0 : Integer.parseInt(writeOffCount);
            cache.put(key , (num + ctx.getSuccessWriteOffSize().get()) + "");
        }
        Set<Long> excludeIds = null;
        // In simulation, records whose local balance is still non-zero are excluded from removal.
        if (ctx.isSimulate()){
            excludeIds = balZeroRecords.stream().filter(x -> x.getAmountBal().compareTo(BigDecimal.ZERO) != 0).map(x -> x.getId()).collect(Collectors.toSet());
        }
        ctx.removeRecords(balZeroRecords,excludeIds);
        balZeroRecords.clear();
    }
    /**
     * Instantiates the time and user service classes named in the scheme by reflection, which
     * needs public no-argument constructors. It returns null when no special-permission rule id is
     * found. Any exception is logged and rethrown as IllegalStateException.
     */
    private QFilter getPermQFilter(ReciprocalContext context){
        try {
            ITimeService timeService = (ITimeService) Class.forName(context.getScheme().getTimeService()).newInstance();
            IUserService userService = (IUserService) Class.forName(context.getScheme().getUserService()).newInstance();
            String ruleId = ReciprocalUtils.checkSpecialPerm(true);
            if (!StringUtils.isNotEmpty(ruleId)) {
                return null;
            }
            return ReciprocalUtils.getSpecialPermFilter(ruleId, timeService, userService);
        }catch (Exception e){
            logger.error(e.toString());
            throw new IllegalStateException(e);
        }
    }
}
