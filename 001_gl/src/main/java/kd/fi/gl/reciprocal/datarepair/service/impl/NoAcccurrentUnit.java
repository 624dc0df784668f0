/*
 * Lists voucher entries on reciprocal-check accounts that have no row in t_gl_acccurrent, and
 * repairs them by reprocessing their vouchers' reciprocal records. queryCheckDataSet scans each
 * org and book type group period by period and unions the matches up to a row cap. It then caches
 * a copy of the result in the distributed report cache, keyed by page id plus the class name.
 * repairByCondition reads that set back under the same key, so queryCheckDataSet must run for the
 * same page first. It splits the distinct voucher ids into batches for an eight-thread pool, and
 * repairSelected does the actual repair for both paths.
 */
package kd.fi.gl.reciprocal.datarepair.service.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.impl.ThreadPoolImpl;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.reciprocal.datarepair.service.AbstractDataCheckAndRepairService;
import kd.fi.gl.reciprocal.datarepair.util.ReciprocalDataRepairUtil;
import kd.fi.gl.util.GLUtil;

public class NoAcccurrentUnit extends AbstractDataCheckAndRepairService {

    /**
     * Shared select list for every per-period query; its aliases (id, entry, org, period, number,
     * the amounts, description) are the field keys used by getColums and by the "id" select in
     * repairByCondition.
     */
    private static final String VOUCHERENTRYFIELD =
                " ve.fid id,ve.fentryid entry ,vc.forgid org ,vc.fbooktypeid booktype,vc.fnumber number,ve.fperiodid period,"
                + "ve.faccountid account ,ve.fassgrpid assgrp,ve.foriginalcredit originalcredit,ve.foriginaldebit originaldebit,ve.flocalcredit localcredit,"
                + "ve.flocaldebit localdebit,ve.fdescription description";

    private static final Log logger = LogFactory.getLog(NoAcccurrentUnit.class);

	/**
	 * A null or empty selection returns a localized prompt instead of repairing; otherwise the ids
	 * go to ReciprocalUtils.processReciprocalRecord, and an empty string means the call returned
	 * normally.
	 */
	@Override
	public String repairSelected(String checkType, List<Long> selectedIds) {
		if (CollectionUtils.isEmpty(selectedIds)) {
			return ResManager.loadKDString("请选择需要修复的行", "ReciprocalDataCheckAndRepairPlugin_7", "fi-gl-common");
		}
		// The set drops duplicate ids, so a selection of 5, 5, 7 is processed as 5 and 7.
		Set<Long> vchSet = new HashSet<>(selectedIds);
		ReciprocalUtils.processReciprocalRecord(vchSet);
		return "";
	}

	/**
	 * Rebuilds the cached check result, repairs every distinct voucher id in it in batches, and
	 * returns only after all pooled batches have finished and the pool is closed.
	 */
	@Override
	public String repairByCondition(ReportQueryParam param) {
	    // 获取缓存的未勾对凭证
        Map<String, Object> customParam = param.getCustomParam();
        String pageId = (String)customParam.get("pageId");
        // Must match the key written by queryCheckDataSet for the same page, or a different result
        // set is read.
        String cacheKey = pageId + "NoAcccurrentUnit";
        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.report);
        String cacheId = distributeCache.get(cacheKey);
        DataSet dataSet = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create(getClass().getName() + "#repairByCondition"), true);
        String checkType = (String)param.getFilter().getValue("checktype");
        logger.info("=============== repairing reciprocal data....");

        int totalCnt = 0;
        int threadCnt = 8;
        // Fixed pool of eight threads with an unbounded work queue; the pool's own queue never
        // fills, so throttling comes from taskQueue instead.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(threadCnt, threadCnt, 10L,
            TimeUnit.SECONDS, new LinkedBlockingQueue(), new ThreadFactory() {
            private AtomicInteger atomicInteger = new AtomicInteger(0);
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "fi.gl.reciprocal.repair-" + atomicInteger.incrementAndGet());
            }
        });
        // 允许核心线程超时退出
        executor.allowCoreThreadTimeOut(true);
        ThreadPool threadPool = new ThreadPoolImpl(ThreadLifeCycleManager.wrapExecutorService(executor));
        // 队列容量限制同时在执行的任务数
        BlockingQueue<MyTask> taskQueue = new LinkedBlockingQueue<>(threadCnt);
        // 每个线程处理的数据量由参数配置
        int batchRepairSize = BillParamUtil.getIntegerValue("83bfebc8000017ac",
            "fi.gl.reciprocal.repair.batch", 1999);
        int taskIndex = 0;
        // Distinct ids mean a voucher with several flagged entries lands in only one batch.
        DataSet idDS = dataSet.select("id").distinct();
        List<Long> batchVchIds = new ArrayList<>(batchRepairSize);
        while (idDS.hasNext()) {
            long vid = idDS.next().getLong("id");
            batchVchIds.add(vid);
            // With batch size 1999 and 4500 distinct ids, this fires twice, sending 1999 ids each
            // time, and leaves 502 ids for the calling thread.
            if (batchVchIds.size() >= batchRepairSize) {
                // 满一批的凭证交给线程池处理
                totalCnt += batchVchIds.size();
                taskIndex++;
                // The task gets its own copy because batchVchIds is cleared and reused right after
                // submission.
                MyTask task = new MyTask(checkType, new ArrayList<>(batchVchIds), taskQueue, taskIndex);
                try {
                    // The entry is queued before execute, so the wait loop below already counts
                    // this batch before it can finish and poll.
                    taskQueue.put(task);
                } catch (InterruptedException e) {
                    logger.error(e);
                }
                threadPool.execute(task);
                batchVchIds.clear();
            }
        }
        idDS.close();
        dataSet.close();
        // 剩下的凭证数据不多则在本线程中处理
        if (!batchVchIds.isEmpty()) {
            totalCnt += batchVchIds.size();
            logger.info("had repair batch count: {}, taskIndex: {}", batchVchIds.size(), taskIndex);
            repairSelected(checkType, batchVchIds);
        }
        // 阻塞等待线程池中的所有任务完成后释放线程池
        while (taskQueue.size() > 0) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.error(e);
            }
        }
        threadPool.close();
        logger.info("=============== finished this repair task, total count: {}", totalCnt);
        return "";
	}

    /**
     * One batch of voucher ids plus the shared taskQueue used as a completion counter; taskIndex
     * only appears in the log line.
     */
    private static class MyTask implements Runnable {
        private final String checkType;
        private final List<Long> vids;
        private final BlockingQueue<MyTask> queue;
        private final int taskIndex;

        public MyTask(String checkType, List<Long> vids, BlockingQueue<MyTask> queue, int taskIndex) {
            this.checkType = checkType;
            this.vids = vids;
            this.queue = queue;
            this.taskIndex = taskIndex;
        }

        @Override
        public void run() {
            // Each worker uses its own service instance and repairs its batch of voucher ids on
            // the pool thread. Its queue entry is removed even when the repair fails, so the wait
            // loop in repairByCondition ends.
            try {
                new NoAcccurrentUnit().repairSelected(checkType, vids);
                logger.info("had repair batch count: {}, taskIndex: {}", vids.size(), taskIndex);
            } finally {
                this.queue.poll();
            }
        }
    }

	/**
	 * Builds the check result by querying each group's periods in turn, stopping once limitSize is
	 * reached, and caches a copy of the result for repairByCondition.
	 */
	@Override
	public DataSet queryCheckDataSet(ReportQueryParam param) {
		FilterInfo filterInfo = param.getFilter();
		Long orgId = filterInfo.getLong("org");
		Long bookTypeId = filterInfo.getLong("booktype");
		Long accountTableId = filterInfo.getLong("accounttable");
		Long startPeriodId =  filterInfo.getLong("startperiod");
		Long endPeriodId =  filterInfo.getLong("endperiod");
		List<QFilter> customFilters = new ArrayList<>(8);
		// Choosing an org requires a book type and narrows the groups to that org, book type and
		// account table. With no org, no filter is added, so every group returned by
		// getMinInitStatusMap is scanned.
		if (orgId != null && orgId != 0L) {
			if (bookTypeId == null || bookTypeId == 0L) {
				throw new KDBizException(ResManager.loadKDString("请选择账簿类型。", "ReciprocalDataCheckAndRepairPlugin_4", "fi-gl-common"));
			}
			customFilters.add(new QFilter("org", "=", orgId));
			customFilters.add(new QFilter("booktype", "=", bookTypeId));
			customFilters.add(new QFilter("accounttable", "=", accountTableId));
		}
		// The row cap defaults to 100000, and a positive querynumber filter value replaces it.
		int limitSize = 100000;
		if (filterInfo.containProp("querynumber")) {
			int queryNum = filterInfo.getInt("querynumber");
			if (queryNum > 0) {
				limitSize = queryNum;
			}
		}
		logger.info("queryCheckDataSet_limitsize:{}", limitSize);
		boolean useQueryPeriod  = filterInfo.getBoolean("usequeryperiod");
		DataSet resultDt = null;
		Map<String, DynamicObject> minInitStatusMap = ReciprocalDataRepairUtil.getMinInitStatusMap(customFilters);
		int totalCount = 0;
		int i = 0;
		for(Map.Entry<String, DynamicObject> entry : minInitStatusMap.entrySet()) {
			String groupKey = entry.getKey();
			DynamicObject reciInit = entry.getValue();
			// Group keys have the form orgId-bookTypeId, so the first part is the org id and the
			// second the book type id.
			String[] groupKeyArr = groupKey.split("-");
			Long initOrgId = Long.valueOf(groupKeyArr[0]);
			Long initBookTypeId = Long.valueOf(groupKeyArr[1]);
			logger.info("=====queryprogress orgid:{}. account:{}/{}" ,initOrgId,(i+1),minInitStatusMap.size());
			Long acctMasterId = reciInit.getLong("accmasterid");
			long accId = reciInit.getLong("accid");
			String accNumber = reciInit.getString("accnumber");
			DynamicObjectCollection accDy = AccountVersionUtil.listAccountFullVersion(accId, acctMasterId,
					accNumber, initOrgId, "id,accheck");
			// Only account versions flagged accheck are queried; a group whose versions all lack
			// the flag is skipped.
			List<Object> accountIds = accDy.stream().filter(x -> x.getBoolean("accheck")).map(a -> a.getLong("id")).collect(Collectors.toList());
			if (accountIds.isEmpty()) {
				continue;
			}
			long endInitPeriod = reciInit.getLong("endinitperiod");
			List<Long> availablePeriods = new ArrayList<>(16);
			if (useQueryPeriod) {
				// The scan of each group never starts before the period where its reciprocal setup
				// ended.
				long groupStartPeriodId = Math.max(startPeriodId, endInitPeriod);
				// A group whose setup ends after the requested end period has no periods to scan.
				if (endInitPeriod > endPeriodId) {
					continue;
				}
				availablePeriods.addAll(PeriodUtil.getPeriodIds(groupStartPeriodId, endPeriodId));
			} else {
				// Without a query period, the scan covers the org's available end periods at or
				// after endInitPeriod, and endInitPeriod is added if the helper leaves it out.
				List<Long> resultAvailablePeriods = PeriodUtil.getAvailableEndPeriodIds(">=", endInitPeriod, new Long[] {initOrgId});
				if (!resultAvailablePeriods.contains(endInitPeriod)) {
					resultAvailablePeriods.add(endInitPeriod);
	            }
				availablePeriods.addAll(resultAvailablePeriods);
			}
			for (Long period : availablePeriods) {
				SqlBuilder sql = new SqlBuilder();
				sql.append("select " + VOUCHERENTRYFIELD);
				sql.append(" from t_gl_voucherentry ve join t_gl_voucher vc on ve.fid = vc.fid ");
				// The left join combined with "acct.fid is null" keeps only entries that have no
				// t_gl_acccurrent row for the same voucher and entry.
				sql.append(" left join t_gl_acccurrent acct on acct.fvchentryid = ve.fentryid "
						+ " and acct.fvoucherid = ve.fid ");
				// Entry and voucher header are both restricted to the group's org and the current
				// period; the book type is checked on the header.
				sql.append(" where vc.fbooktypeid = ? and ve.forgid =? and ve.fperiodid = ? and vc.forgid = ? and vc.fperiodid = ? ",
						initBookTypeId,initOrgId,period,initOrgId,period);
				sql.appendIn("and ve.faccountid ", accountIds);
				// Vouchers with status 'A' or source type 'e' are excluded.
				sql.append("and vc.fbillstatus != 'A' and acct.fid is null and vc.fsourcetype != 'e'");

				DataSet voucherDt = DB.queryDataSet(getClass().getName(), DBRoute.of("fi"), sql);
				if (voucherDt.isEmpty()) {
					voucherDt.close();
				} else {
					// Counting happens on a copy so that voucherDt itself is still unread when it
					// is unioned into resultDt.
					try (DataSet copy = voucherDt.copy()) {
						int count = copy.count("id", false);
						if (count <= 0) {
							voucherDt.close();
						} else {
							// This truncates the set to the remaining room. With limitSize 100000,
							// totalCount 99000 and count 2500, only the first 1000 rows are kept,
							// while totalCount still grows by 2500 and the cap check below ends
							// both loops.
							if (count > limitSize - totalCount) {
								voucherDt = voucherDt.limit(0, limitSize - totalCount);
							}
							totalCount += count;
							resultDt = resultDt == null ? voucherDt : resultDt.union(voucherDt);
						}
					}
				}
				if (totalCount >= limitSize) {
					break;
				}
			}
			if (totalCount >= limitSize) {
				break;
			}
			i++;
		}
		// When no period matched, an empty data set is returned and cached, so repairByCondition
		// finds nothing to repair.
		DataSet dataSet = resultDt == null ? GLUtil.getEmptyDS(getClass()) : resultDt;
        if (DebugTrace.enable()) {
            logger.info("queryCheckDataSet_totalCount:{}, limitsize:{}, resultDt size: {}",
                totalCount, limitSize, dataSet.copy().count("id", false));
        }
        // 缓存未勾对的凭证
        Map<String, Object> customParam = param.getCustomParam();
        String pageId = (String)customParam.get("pageId");
        String cacheKey = pageId + "NoAcccurrentUnit";
        // A copy is cached so the returned data set is not consumed by caching; the cache id
        // stored under the page key lets repairByCondition read the same rows later.
        CachedDataSet cachedDataSet = dataSet.copy().cache(CacheHint.getDefault());
        String cacheId = cachedDataSet.getCacheId();
        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.report);
        distributeCache.put(cacheKey, cacheId);
		return dataSet;
	}

	/**
	 * Puts org and period first, then the caller's columns, then voucher number, the four amounts,
	 * description, voucher id and entry id, each keyed by a select-list alias.
	 */
	@Override
	public List<AbstractReportColumn> getColums(List<AbstractReportColumn> columns) {
		List<AbstractReportColumn> customColumns = new ArrayList<>(8);
		LocaleString orgName = new LocaleString(ResManager.loadKDString("组织", "NoAcccurrentUnit_0", "fi-gl-common"));
		ReportColumn orgColumn = ReciprocalDataRepairUtil.createColumn(orgName, "org", "basedata", false);
		orgColumn.setEntityId("bos_org");
		orgColumn.setDisplayProp("name");
		customColumns.add(orgColumn);
		LocaleString periodName = new LocaleString(ResManager.loadKDString("期间", "NoAcccurrentUnit_1", "fi-gl-common"));
		ReportColumn periodColumn = ReciprocalDataRepairUtil.createColumn(periodName, "period", "basedata",false);
		periodColumn.setEntityId("bd_period");
		customColumns.add(periodColumn);
		customColumns.addAll(columns);
		LocaleString voucherNumberName = new LocaleString(ResManager.loadKDString("凭证号","NoAcccurrentUnit_2","fi-gl-common"));
        ReportColumn voucherNumberColumn = ReciprocalDataRepairUtil.createColumn(voucherNumberName, "number","text", false);
        customColumns.add(voucherNumberColumn);
        LocaleString originaldebitName = new LocaleString(ResManager.loadKDString("原币借方金额", "NoAcccurrentUnit_3", "fi-gl-common"));
		ReportColumn originaldebitColumn = ReciprocalDataRepairUtil.createColumn(originaldebitName, "originaldebit","amount", false);
        customColumns.add(originaldebitColumn);
        LocaleString originalcreditName = new LocaleString(ResManager.loadKDString("原币贷方金额", "NoAcccurrentUnit_4", "fi-gl-common"));
		ReportColumn originalcreditColumn = ReciprocalDataRepairUtil.createColumn(originalcreditName, "originalcredit", "amount", false);
        customColumns.add(originalcreditColumn);
        LocaleString localdebitName = new LocaleString(ResManager.loadKDString("本位币借方金额", "NoAcccurrentUnit_5", "fi-gl-common"));
        ReportColumn localdebitColumn = ReciprocalDataRepairUtil.createColumn(localdebitName, "localdebit", "amount", false);
        customColumns.add(localdebitColumn);
        LocaleString localcreditName = new LocaleString(ResManager.loadKDString("本位币贷方金额", "NoAcccurrentUnit_6", "fi-gl-common"));
        ReportColumn localcreditColumn = ReciprocalDataRepairUtil.createColumn(localcreditName, "localcredit", "amount", false);
        customColumns.add(localcreditColumn);
		LocaleString descName = new LocaleString(ResManager.loadKDString("摘要", "NoAcccurrentUnit_7", "fi-gl-common"));
		ReportColumn descColumn = ReciprocalDataRepairUtil.createColumn(descName, "description", "text",false);
		descColumn.setDisplayProp("number");
        customColumns.add(descColumn);
        LocaleString idName = new LocaleString(ResManager.loadKDString("凭证id","NoAcccurrentUnit_8","fi-gl-common"));
        ReportColumn idColumn = ReciprocalDataRepairUtil.createColumn(idName, "id","text", false);
        customColumns.add(idColumn);
        LocaleString entryIdName = new LocaleString(ResManager.loadKDString("凭证分录id","NoAcccurrentUnit_9","fi-gl-common"));
        ReportColumn entryIdColumn = ReciprocalDataRepairUtil.createColumn(entryIdName, "entry","text", false);
        customColumns.add(entryIdColumn);
		return customColumns;
	}
}
