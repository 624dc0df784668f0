/*
 * Runs automatic reciprocal write-off for a list of schemes as a Callable whose result says
 * whether any scheme recorded an error. Schemes are sorted and handled one by one under a
 * distributed lock keyed by org and book type. Inside the lock, the scheme's account groups are
 * marked as being calculated, then either a balance-mode write-off runs or the matching
 * current-account records are split into batched tasks, each run by a SingleReciprocalEngine.
 * Success flags and error messages go into a distributed cache under keys that start with org and
 * book type.
 */
package kd.fi.gl.reciprocal;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.impl.RequestContextRunnable;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.dao.recip.AcccurrentDAO;
import kd.fi.gl.business.service.reciprocal.UnAcccurrentUpdateUtil;
import kd.fi.gl.business.vo.reciprocal.AccountGroup;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.constant.AccCurrent;
import kd.fi.gl.enums.WriteOffMode;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.lock.Lock;
import kd.fi.gl.lock.LockKey;
import kd.fi.gl.reciprocal.simulate.WriteOff;
import kd.fi.gl.reciprocal.vo.AcccuQueryParam;
import kd.fi.gl.util.GLUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 对账核销引擎
 */
public class ReciprocalEngine implements Callable<Boolean> {

	private static final String ORG = "org";
	private static final String BOOKTYPE = "booktype";
	private static final String ACCOUNT = "account";
	private static final String CURRENCY = "currency";
	private static final String ASSGRP = "assgrp";
	private static final String SOURCETYPE = "sourcetype";
	private static final String BIZNUM = "biznum";
	/**
	 * A task is closed only at a group boundary once it holds at least this many ids, so one group
	 * is never split across tasks and a task can go over the limit; for example, groups of 600 and
	 * 500 ids give one task of 1100.
	 */
	private static final int BATCH_COUNT = 1000;
	private static final String MASTERID = "masterid";
	/**
	 * amountbal is selected as its absolute value, so ordering by amountbal sorts by size whatever
	 * the sign. The same list is split on commas to pick the columns after the voucher join.
	 */
	private static final String ACCCUQUERYFIELD="id, org, booktype, account, assgrp, currency, abs(amountbal) amountbal, amountfor, amount, sourcetype, voucherid, voucherentry, bizdate, biznum, createtime";
	private RequestContext requestCtx;
	private List<ReciprocalScheme> schemes;
	private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.writeoff);
	/**
	 * Starts TRUE and is set FALSE only by addErrMsg; call returns it once all schemes are
	 * processed.
	 */
	private Boolean isSuccess = Boolean.TRUE;

	private static final Log logger = LogFactory.getLog(ReciprocalEngine.class);

	public ReciprocalEngine(List<ReciprocalScheme> lstSchemes, RequestContext requestCtx) {
		this.requestCtx = requestCtx;
		this.schemes = lstSchemes;
	}

	@Override
	public Boolean call() throws Exception {
		// run() is called directly, so the work runs on the calling thread with the stored request
		// context, and call returns only after doWriteOff ends.
		new RequestContextRunnable(new Runnable() {
			@Override
			public void run() {
				doWriteOff();
			}
		}, requestCtx).run();
		return isSuccess;
	}

	private void doWriteOff() {
		// Sorts the caller's list in place, using ReciprocalScheme's natural ordering.
		Collections.sort(schemes);
		for (ReciprocalScheme scheme : schemes) {
			// Org and book type are joined with no separator; for example, org 100 and book type 2
			// give "1002". This prefixes the isSuccess, errMsg and isFinish cache keys.
			String taskId = scheme.getOrg() + "" + scheme.getBookType();
			try {
				// A false result means the lock for this org, book type and Reciprocal key was not
				// obtained. That case is reported below as a run that has not yet finished.
				boolean lock = Lock.tryLock(scheme.getOrg(), scheme.getBookType(), LockKey.Reciprocal, () -> {
					Map<AccountGroup, Pair<Set<Long>, Set<Long>>> acctGroupMap = getAccountGroupByScheme(scheme);
					// The account groups are marked as being calculated before the write-off and
					// released after it, also when the write-off throws.
					UnAcccurrentUpdateUtil.ongoingCalculateAccount(acctGroupMap);
					try {
						// BALANCE mode hands the whole scheme to WriteOff. Every other mode builds
						// batched tasks and runs them in order on this thread.
						if (scheme.getWriteOffMode() == WriteOffMode.BALANCE) {
							WriteOff.getWriteOffInstance().schemeAutoWriteOff(scheme);
						} else {
							List<RcpTask> tasks = splitLoadRecordIds(scheme);
							for (RcpTask task : tasks) {
								SingleReciprocalEngine engine = new SingleReciprocalEngine(scheme, task);
								engine.run();
							}
						}
					} finally {
						UnAcccurrentUpdateUtil.asyncCalAndDeleteStatus(acctGroupMap);
					}
				});
				// A lock that was not obtained records a user message and a log message naming the
				// key and marks the run failed. The loop then goes on to the next scheme.
				if (!lock) {
					addErrMsg(taskId, ResManager.loadKDString("当前组织，上一次执行的自动核销尚未完成，请稍后再试。", "ReciprocalEngine_0", "fi-gl-common", new Object[0]), String.format(ResManager.loadKDString("分布式锁%s未释放，请联系管理员。", "ReciprocalEngine_1", "fi-gl-common", new Object[0]), taskId));
				}
			} catch (Exception e) {
				cache.put(taskId + "isFinish", String.valueOf(true));
				String errMsg = GLUtil.printError(e);
				addErrMsg(taskId, errMsg, errMsg);
				logger.error(e.getMessage(),e);
				throw new KDBizException(e, BosErrorCode.systemError);
			}
		}
	}


	/**
	 * 根据方案，查询出需要核销的科目分组
	 */
	private static Map<AccountGroup, Pair<Set<Long>, Set<Long>>> getAccountGroupByScheme(ReciprocalScheme scheme) {

		// Explicit reciprocal record ids take precedence over accounts from the page. Each
		// AccountGroup maps to a pair whose left set holds assgrp ids and whose right set is left
		// empty here. If neither source is set, the map is empty.
		Map<AccountGroup, Pair<Set<Long>, Set<Long>>> accountGroups = new HashMap<>(scheme.getAccountList().size());
		if (DebugTrace.enable()) {
			logger.info("ReciprocalEngine#getAccountGroupByScheme scheme:{}", scheme);
		}
		if (Objects.nonNull(scheme.getReciprocalIdList())&&scheme.getReciprocalIdList().size()>0) {
			QFilter filter = new QFilter("id","in",scheme.getReciprocalIdList());
			DataSet dataSet = QueryServiceHelper.queryDataSet(AcccurrentDAO.class.getName(), 
					AccCurrent.ENTITY, "account,assgrp,currency", filter.toArray(), null);
			try {
				while(dataSet.hasNext()) {
					Row row = dataSet.next();
					Long acctMasterId = row.getLong(ACCOUNT);
					Long currencyId = row.getLong(CURRENCY);
					// Records that share account and currency fall into one group, and their
					// assgrp ids gather in the left set.
					AccountGroup acctGroup = AccountGroup.of(scheme.getOrg(), scheme.getBookType(),
							scheme.getAccountTableId(), acctMasterId, currencyId);
					
					Pair<Set<Long>, Set<Long>> pair = accountGroups.get(acctGroup);
					if (Objects.isNull(pair)) {
						accountGroups.put(acctGroup, Pair.of(Sets.newHashSet(row.getLong(ASSGRP)), Sets.newHashSet()));
					} else {
						pair.getLeft().add(row.getLong(ASSGRP));
					}
				}
			}
			finally {
				if(dataSet != null) {
					dataSet.close();
				}
			}
		}
		else if (Objects.nonNull(scheme.getAccountListFromPage())) {
			scheme.getAccountListFromPage().forEach(accountId -> {
				// The book is looked up once per account. Setting the scheme's accountTableId here
				// changes the value that splitLoadRecordIds later passes to the record query.
				AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(scheme.getOrg(), scheme.getBookType());
				scheme.setAccountTableId(bookInfo.getAccountTableId());
				if (scheme.getCurrencyList().size() > 0) {
					scheme.getCurrencyList().forEach(currencyId -> {
						AccountGroup acctGroup = AccountGroup.of(scheme.getOrg(), scheme.getBookType(),
								scheme.getAccountTableId(), accountId, currencyId);

						Pair<Set<Long>, Set<Long>> pair = accountGroups.get(acctGroup);
						if (Objects.isNull(pair)) {
							accountGroups.put(acctGroup, Pair.of(Sets.newHashSet(), Sets.newHashSet()));
						}
					});
				} else {
					// With no currency list, each account gets a single group with currency id 0.
					AccountGroup acctGroup = AccountGroup.of(scheme.getOrg(), scheme.getBookType(),
							scheme.getAccountTableId(), accountId, 0L);
					accountGroups.put(acctGroup, Pair.of(Sets.newHashSet(), Sets.newHashSet()));
				}
			});
		}
		return accountGroups;
	}

	/**
	 * Writes the isSuccess and errMsg cache entries, logs logMsg and turns the overall result to
	 * false.
	 */
	private void addErrMsg(String taskId, String errMsg, String logMsg) {
		cache.put(taskId + "isSuccess", String.valueOf(false));
		cache.put(taskId + "errMsg", errMsg);
		logger.info(logMsg);
		isSuccess = Boolean.FALSE;
	}


	/***
	 * 根据组织、凭证过账与否、科目核算维度，生成对账核销任务
	 */
	private List<RcpTask> splitLoadRecordIds(ReciprocalScheme scheme) {
		// 结果集合
		List<RcpTask> tasks = new ArrayList<>();

		// 过滤AcccurrentDAO条件
		Tuple<List<QFilter>, List<QFilter>> qfs = getFilters(scheme);
		// item1 filters current-account records and item2 filters vouchers.
		List<QFilter> lstFilters = qfs.item1;
		List<QFilter> voucherFilters = qfs.item2;
		// 排序字段，核销基本逻辑：同账户-核算维度-币别的凭证分录放在一个任务包
		String orderFields = getOrderString(scheme);
		Set<Long> postSet = new HashSet<>(8);
		// postSet is filled only when unposted vouchers are excluded. The voucher filters already
		// require ispost, so it holds posted voucher ids only.
		if (scheme.isExcludeUnPostVoucher()) {
			DataSet vouSt =  QueryServiceHelper.queryDataSet(getClass().getName(), "gl_voucher", "id", voucherFilters.toArray(new QFilter[0]), null);
			for (Row row : vouSt) {
				postSet.add(row.getLong("id"));
			}
			vouSt.close();
		}
		// 通过父界面传递的凭证过滤条件进行获取
		DataSet filterVoucherDt = ReciprocalUtils.getFilterVoucherDt(scheme);
		// 过滤指定的科目，对账核销增加从父界面过滤的情况
		Set<Long> accountMIds = new HashSet<>(8);
		// The scheme's account master ids are always used. The page's list is added only when
		// writeOffType is 1.
		if (scheme.getAccountList().size() > 0) {
			accountMIds.addAll(scheme.getAccountList());
		}
		if (scheme.getWriteOffType() == 1 && CollectionUtils.isNotEmpty(scheme.getAccountListFromPage())) {
			accountMIds.addAll(scheme.getAccountListFromPage());
		}
		IReciprocalService reciprocalService = GLServiceFactory.getService(IReciprocalService.class);
		AcccuQueryParam acccuQueryParam = new AcccuQueryParam().setOrgId(scheme.getOrg())
				.setAccountTableId(scheme.getAccountTableId())
				.setPeriodId(scheme.getQueryEndPeriodId())
				.setAccountMIdList(accountMIds);
		DataSet dt = reciprocalService.queryAcccuDataSet(getClass().getName(), acccuQueryParam,
				lstFilters, ACCCUQUERYFIELD, orderFields);
		// Keeps only records whose voucher and entry appear in the voucher set from the page,
		// matching voucherid to fvoucherid and voucherentry to vchentryid.
		if (filterVoucherDt != null) {
			dt = dt.join(filterVoucherDt).on("voucherid", "fvoucherid").on("voucherentry", "vchentryid")
					.select(ACCCUQUERYFIELD.split(","),new String[0]).finish();
		}
		// Sorting after the optional join puts rows with the same account, assgrp and currency
		// next to each other. The boundary check in the loop relies on that order.
		dt = dt.orderBy(orderFields.split(","));
		String currentKey = "";
		RcpTask task = new RcpTask();
		int iCount = 0;
		// 按来源类型分组的分录id
		Map<String, Set<Long>> srcTypeAndEntryIdMap = new HashMap<>();
		boolean iExistSrcRecords = false;
		boolean iExistTgtRecords = false;

		for (Row row : dt) {
			// 处理是否判断凭证过账
			Long voucherid = row.getLong("voucherid");
			// Records with voucher id 0 are kept even when unposted vouchers are excluded.
			if (scheme.isExcludeUnPostVoucher() && voucherid.longValue() != 0L && !postSet.contains(voucherid)) {
				continue;
			}
			Long id = row.getLong("id");
			// 凭证分录记录类型
			String srcType = row.getString(SOURCETYPE);
			// For example, account 12, assgrp 34 and currency 1 give the key "12-34-1".
			String key = row.get(ACCOUNT) + "-" + row.get(ASSGRP) + "-" + row.get(CURRENCY);
			if (StringUtils.isEmpty(currentKey)) {
				currentKey = key;
			}

			// When the key changes, the finished group is added to the task only if it has both a
			// source-side and a target-side record. Otherwise its ids are dropped.
			if (!currentKey.equals(key)) { // 核心分组条件
				if (iExistSrcRecords && iExistTgtRecords) {
					int curCount = addIdsToTask(task, srcTypeAndEntryIdMap);
					iCount += curCount;
					task.addKey(currentKey);
					logger.info(String.format("%s添加到task：%s，数量为%s", currentKey, task.getTaskId(), curCount));
				}
				currentKey = key;
				srcTypeAndEntryIdMap.clear();
				iExistSrcRecords = false;
				iExistTgtRecords = false;
				// The batch size is checked only after a group ends, so the next group starts a
				// new task.
				if (iCount >= BATCH_COUNT) { // 记录数已经大于单个批次设置，需要额外分配一个批次任务
					tasks.add(task);
					task = new RcpTask(); // 初始化任务模型
					iCount = 0;
				}
			}
			// 按照分录类别进行分组
			Set<Long> ids = srcTypeAndEntryIdMap.computeIfAbsent(srcType, k -> new LinkedHashSet<>());
			ids.add(id);
			// One row can set both flags. For example, amountfor 100 with amount 0 sets source
			// from amountfor and target from amount, so a one-record group passes the check.
			if (row.getBigDecimal("amountfor").compareTo(BigDecimal.ZERO) > 0) {
				iExistSrcRecords = true;
			} else {
				iExistTgtRecords = true;
			}

			// 借贷判断
			if (row.getBigDecimal("amount").compareTo(BigDecimal.ZERO) > 0) {
				iExistSrcRecords = true;
			} else {
				iExistTgtRecords = true;
			}
		}
		dt.close();
		if (filterVoucherDt != null) {
			filterVoucherDt.close();
		}
		// Flushes the last group, which no key change closed.
		if (iExistSrcRecords&&iExistTgtRecords) {
			int curCount = addIdsToTask(task, srcTypeAndEntryIdMap);
			iCount += curCount;
			task.addKey(currentKey);
			logger.info(String.format("%s添加到task：%s，数量为%s", currentKey, task.getTaskId(), curCount));
		}
		// 对剩余尾数进行处理
		if (iCount > 0) {
			tasks.add(task);
		}
		return tasks;
	}

	/**
	 * Copies ids into the task by source type and returns how many were added. LinkedHashSet keeps
	 * the sorted row order within each type.
	 */
	private int addIdsToTask(RcpTask task, Map<String, Set<Long>> srcTypeAndEntryIdMap) {
		int iCount = 0;
		for (Map.Entry<String, Set<Long>> entry : srcTypeAndEntryIdMap.entrySet()) {
			String type = entry.getKey();
			Set<Long> idSet = entry.getValue();
			for (Long tmpId : idSet) {
				task.addEntryId(type, tmpId);
				iCount++;
			}
		}
		return iCount;
	}

	/**
	 * Builds two filter lists: record filters for the current-account query and voucher filters
	 * for the posted-voucher lookup. Org and book type go into both lists.
	 */
	private Tuple<List<QFilter>, List<QFilter>> getFilters(ReciprocalScheme scheme) {
		List<QFilter> lstFilters = new ArrayList<>(); // 往来记录过滤条件
		List<QFilter> voucherFilters = new ArrayList<>(); // 凭证分录数据

		lstFilters.add(new QFilter(ORG, "=",scheme.getOrg()));
		voucherFilters.add(new QFilter(ORG,"=", scheme.getOrg()));
		lstFilters.add(new QFilter(BOOKTYPE, "=", scheme.getBookType()));
		voucherFilters.add(new QFilter(BOOKTYPE, "=", scheme.getBookType()));
		// 按科目主键对应的科目id过滤凭证
		if (scheme.getAccountList().size() > 0) {
			List<Long> accountMasterIdList = scheme.getAccountList();
			List<Long> accountIds = getAccountIds(accountMasterIdList);
			// Account master ids are turned into account view ids, because voucher entries are
			// filtered on entries.account. The scheme list and the page list each add their own
			// filter.
			voucherFilters.add(new QFilter("entries.account", "in", accountIds));
		}
		if (scheme.getWriteOffType() == 1 && CollectionUtils.isNotEmpty(scheme.getAccountListFromPage())) {
			List<Long> accountMasterIdListFromPage = scheme.getAccountListFromPage();
			List<Long> accountIds = getAccountIds(accountMasterIdListFromPage);
			voucherFilters.add(new QFilter("entries.account", "in", accountIds));
		}

		// 币别过滤
		if (scheme.getCurrencyList().size() > 0) {
			lstFilters.add(new QFilter(CURRENCY, "in", scheme.getCurrencyList()));
		}

		// Only records with status "0" or "1" are queried.
		List<String> lstStatus = new ArrayList<>();
		lstStatus.add("0");
		lstStatus.add("1");
		lstFilters.add(new QFilter("status", "in", lstStatus));

		// 排除业务号为空的记录
		if (scheme.isNoVerifiBusiNoEmpty()) {
			// Excludes records whose business number equals a single space.
			lstFilters.add(new QFilter(BIZNUM, "!=", " "));
		}
		// 未生效日期需要等于结束日期
		lstFilters.add(new QFilter("uneffectivedate", "=", BalanceTransferUtils.getEndDate()));

		// 核算维度过滤
		if (scheme.getAssgrpIdList() != null && scheme.getAssgrpIdList().size() > 0) {
			lstFilters.add(new QFilter(ASSGRP, "in", scheme.getAssgrpIdList()));
		}

		// 根据传入的查询条件过滤
		if (scheme.getVchQFilterFromPage() != null) {
			voucherFilters.add(scheme.getVchQFilterFromPage());
		}

		if (scheme.getReciprocalIdList() != null && scheme.getReciprocalIdList().size() > 0) {
			lstFilters.add(new QFilter("id", "in", scheme.getReciprocalIdList()));
		}

		// 过滤界面选中的期间
		QFilter periodFilter = null;
		// Only positive bounds are used. Start 5 and end 8 give period >= 5 and period <= 8, and
		// end 8 alone gives period <= 8. The same filter object is added to both lists.
		if (scheme.getStartPeriod() != null && scheme.getStartPeriod() > 0) {
			periodFilter = new QFilter("period", ">=", scheme.getStartPeriod());
		}
		if (scheme.getEndPeriod() != null && scheme.getEndPeriod() > 0) {
			if (periodFilter != null) {
				periodFilter.and(new QFilter("period", "<=", scheme.getEndPeriod()));
			} else {
				periodFilter = new QFilter("period", "<=", scheme.getEndPeriod());
			}
		}
		if (periodFilter != null) {
			lstFilters.add(periodFilter);
			voucherFilters.add(periodFilter);
		}

		voucherFilters.add(new QFilter("ispost", "=", true));
		return new Tuple<>(lstFilters, voucherFilters);
	}

	/**
	 * Queries bd_accountview for ids whose masterid is in the list. An empty result gives an empty
	 * list.
	 */
	private List<Long> getAccountIds(List<Long> accountMasterIdList) {
		QFilter masterIdFilter = new QFilter(MASTERID, "in", accountMasterIdList);
        DataSet accountDataSet = QueryServiceHelper.queryDataSet("ReciprocalEngine.getFilters.queryacct", "bd_accountview",
                "id", new QFilter[] {masterIdFilter}, null);
        List<Long> accountIds = new ArrayList<>();
        for (Row row:accountDataSet){
            accountIds.add(row.getLong("id"));
        }
        accountDataSet.close();
		return accountIds;
	}

	private String getOrderString(ReciprocalScheme scheme) {
		StringBuilder orderFields = new StringBuilder();
		orderFields.append("org, booktype, account, assgrp, currency, amountbal");

		// A verifiOrder of "0" sorts by bizdate before biznum. Any other value, null included,
		// sorts by biznum first. createtime then breaks ties.
		if ("0".equals(scheme.getVerifiOrder())) {
			orderFields.append(",bizdate, biznum");
		} else {
			orderFields.append(",biznum, bizdate");
		}
		orderFields.append(",createtime");

		return orderFields.toString();
	}


}
