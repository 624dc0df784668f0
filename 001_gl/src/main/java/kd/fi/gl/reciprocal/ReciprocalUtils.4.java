package kd.fi.gl.reciprocal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexEntireData.FlexData;
import kd.bos.entity.flex.FlexEntireData.FlexFieldDataType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.exception.KDBizException;
import kd.bos.flex.FlexService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.GLUtil;

public class ReciprocalUtils {

	public static void lockVoucher(List<Long> vchids) {
		GLUtil.lockVouchers(vchids);
	}

	/**
	 * 构建一条核销日志
	 */
	protected static ReciprocalLog buildReciprocalLog(ReciprocalRecord buyerRecord, ReciprocalRecord writeOffRecord,
													  BigDecimal writeOffAmount, BigDecimal writeOffAmountFor) {
		ReciprocalLog rcpLog = new ReciprocalLog();
		// Org, book, period, account, assistant group and currencies are all taken from the buyer
		// record. The write-off record contributes only its id.
		rcpLog.setOrg(buyerRecord.getOrg());
		rcpLog.setBookType(buyerRecord.getBookType());
		rcpLog.setPeriod(buyerRecord.getPeriod());
		// The write-off date is the current server time, not the record's own date.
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
			saveObj.set("writeofftype", "0");

			lstSaveDatas.add(saveObj);
		}
        
        // Failure is reported through the returned message, not thrown, so callers must check the
        // text.
        OperationResult result = OperationServiceHelper.executeOperate("save", "gl_reciprocal_log", lstSaveDatas.toArray(new DynamicObject[0]), OperateOption.create());

        if (result.isSuccess()) {
            return ResManager.loadKDString("核销日志保存成功。", "ReciprocalUtils_8", "fi-gl-common");
        } else {
            return String.format(ResManager.loadKDString("核销日志保存失败：%s。", "ReciprocalUtils_9", "fi-gl-common"),
                    result.getMessage());
        }
	}

	/**
	 * Writes the in-memory balance and status of each record back to T_GL_ACCCURRENT, matched by
	 * FMASTERID.
	 */
	private static String reWriteReciprocalRecord(Map<Long, ReciprocalRecord> records, boolean isWriteOff) {
		Date modifyDate = TimeServiceHelper.now();
		List<Object[]> updateParams = new ArrayList<>(8);
		Long zeroId = Long.valueOf(0);
		for (ReciprocalRecord record : records.values()) {
			if (record.getMasterId().equals(zeroId)) {
				// masterid 为 0，忽略该行
				continue;
			}
			// The element order must follow the placeholders in the UPDATE statement. The
			// write-off person is reset to 0 when isWriteOff is false.
			updateParams.add(new Object[] { record.getAmountBal(), record.getAmountBalFor(), record.getStatus(),
					modifyDate, isWriteOff ? ContextUtil.getUserId() : Long.valueOf(0), record.getMasterId() });
		}
		// An empty batch is skipped. The success message is still returned when no row was
		// written.
		if (!updateParams.isEmpty()) {
			DB.executeBatch(new DBRoute("gl"),
					"UPDATE T_GL_ACCCURRENT SET FAMOUNTBAL=?, FAMOUNTBALFOR=?, FSTATUS=?, FMODIFYTIME=?, FWRITEOFFPERSONID=? WHERE FMASTERID=?",
					updateParams);
		}
		return ResManager.loadKDString("往来账记录反写成功。", "ReciprocalUtils_10", "fi-gl-common");
	}


	public static Map<String, Long> saveNewAssgrpVal(List<FlexEntireData> flexEntireDatas) {
		MainEntityType mainEntity = new MainEntityType();
		mainEntity.setAlias("T_GL_ASSIST");
		mainEntity.setDBRouteKey("gl");
		return FlexSaveService.batchSaveFlexData(mainEntity, flexEntireDatas);
	}

	public static FlexEntireData buildFlexEntireData(Map<String, Object> flexFieldValueMap) {
		Map<String, Integer> map = getFlexIndexCache();
		FlexEntireData flexEntireData = new FlexEntireData();
		List<FlexData> flexDatas = new ArrayList<>();
		for (Entry<String, Object> entry : flexFieldValueMap.entrySet()) {
			String flexField = entry.getKey();
			Object value = entry.getValue();
			FlexData flexData = flexEntireData.new FlexData();
			// Every non-String value, including Integer and BigDecimal, is typed LONG here.
			if (value instanceof String) {
				flexData.setDbType(FlexFieldDataType.STRING);
			} else {
				flexData.setDbType(FlexFieldDataType.LONG);
			}
			// Fields with no entry in the index table keep the FlexData default index.
			if (null != map.get(flexField)) {
				flexData.setIndex(map.get(flexField));
			}

			flexData.setPropId(flexField);
			flexData.setValue(value);
			// Null values are dropped only after the FlexData is built, so they never reach the
			// saved combination.
			if (value != null) {
				flexDatas.add(flexData);
			}
		}
		flexEntireData.setFlexDatas(flexDatas);
		return flexEntireData;
	}

	private static Map<String, Integer> getFlexIndexCache() {
		// Cached per thread under "flexproperty-index". The asstacttype index table is read only
		// on the first call in a thread, and later changes are not seen until the thread cache is
		// cleared.
		Map<String, Integer> map = (Map<String, Integer>) ThreadCache.get("flexproperty-index");
		if (map == null) {
			map = new HashMap<>(50);
			DataSet ds = QueryServiceHelper.queryDataSet("kd.fi.gl.reciprocal.ReciprocalUtils.getFlexIndexCache", "bd_asstacttype", "flexfield,index", null, null);
			for (Row row : ds) {
				map.put(row.getString("flexfield"), row.getInteger("index"));
			}
			ThreadCache.put("flexproperty-index", map);
		}
		return map;
	}

	public static Long rebuildAssgrpId(Map<String, Object> flexFieldValueMap) {
		Map<String, Integer> map = getFlexIndexCache();
		List<FlexData> flexDatas = new ArrayList<>();
		FlexEntireData flexEntireData = new FlexEntireData();
		for (Entry<String, Object> entry : flexFieldValueMap.entrySet()) {
			String flexField = entry.getKey();
			Object value = entry.getValue();
			FlexData flexData = flexEntireData.new FlexData();
			// Unlike buildFlexEntireData, only Long and Integer get LONG here. Values of any other
			// non-String type are left without a db type.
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
		// Saves a single combination and returns its id. Use saveNewAssgrpVal for batches, which
		// returns a map of ids.
		return FlexService.saveFlexData(mainEntity, flexEntireData);
	}

	/**
	 * 加载方案
	 */
	public static List<ReciprocalScheme> loadRcpSchemes(FilterInfo filterInfo) {
		long orgId = 0;
		QFilter pOrgF = (QFilter) filterInfo.getCommFilter().get("parentOrg");
		// Without a parentOrg filter the org stays 0. A non-numeric filter value makes parseLong
		// throw.
		if (pOrgF != null) {
			String s = pOrgF.getValue().toString();
			orgId = Long.parseLong(s);
		}

		Long actTableId = filterInfo.getLong("accounttable");
		Long currencyId = Long.valueOf(0);
		String curStr = filterInfo.getString("currency");
		// The two keywords mean no specific currency and map to 0. Any other value must parse as a
		// long, or Long.valueOf throws NumberFormatException.
		if (!"allcurrency".equals(curStr) && !"basecurrency".equals(curStr)) {
			currencyId = Long.valueOf(curStr);
		}

		List<Long> accountids = new ArrayList<>();
		FilterItemInfo itemInfo = filterInfo.getFilterItem("account");
		// If there is no account filter item, accountids stays empty and the overload returns an
		// empty list.
		if (itemInfo != null) {
			List<DynamicObject> value = (List<DynamicObject>) itemInfo.getValue();
			if (value != null) {// 选择了科目属性
				for (DynamicObject dyn : value) {
					// Accounts are collected by masterid, because schemes are matched on
					// account.fbasedataid.masterid.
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
		// Keyed by scheme id so that several accounts resolving to the same scheme are merged into
		// one entry that collects all their accounts and currencies.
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
			// The org is overwritten with the requested org on every hit, whatever useorg the
			// scheme row carried.
			scheme.setOrg(orgId);
			// Ids of 0 mean "unspecified" and are never added to the scheme's account or currency
			// lists.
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
		// Batch loading uses write-off way 2 and the single-scheme lookup uses 1. Both also accept
		// schemes marked 0.
		filters.add(ReciprocalUtils.getWriteOffWayFilter("2"));

		DynamicObjectCollection schemeCollection = QueryServiceHelper.query("gl_reciprocal_scheme", selectFields, filters.toArray(new QFilter[0]), null);
		return schemeCollection;
	}

	/**
	 * 加载方案
	 */
	public static ReciprocalScheme loadRcpScheme(Long orgId, Long acctTableId, Long accountid, Long currencyId) {
		ReciprocalScheme rstScheme = null;
		String selectFields = "id,number,name,useorg org,verifiorder,reverordersamedire,equalamountpriority,verifidiffbusino,noverifibusinoempty,moneyequacanverfi,excluunpostvoucher, account.fbasedataid.masterid account, currency.fbasedataid currency,voucherfilterjson,writeoffmode";
		// Unlike loadReciScheme, a currencyId of 0 here admits only currency-less schemes, because
		// the filter requires the currency to be null.
		List<QFilter> filters = getSchemeFilter(orgId, acctTableId, accountid, currencyId);
		try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalUtils.loadRcpScheme", "gl_reciprocal_scheme", selectFields, filters.toArray(new QFilter[0]), null)) {
			int matchLevel = 0;
			while (dSet.hasNext()) {
				Row row = dSet.next();
				long account = row.getLong("account");
				long currency = row.getLong("currency");
				Integer level = getSchemePriorityLevel(account, currency);
				// The query already restricts rows to matching or empty account and currency, so
				// the highest level wins. With equal levels the first row is kept. Returns null if
				// no row matches.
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
			boolean flag = false;
			// A scheme matches when its account equals the requested one or is empty, and its
			// currency equals the requested one or is empty. A requested currency of 0 matches any
			// currency-specific scheme here.
			if (account != 0L && account == accountid.longValue() && currency != 0L
					&& (currency == currencyId.longValue() || currencyId.longValue() == 0L)) {
				flag = true;
			} else if (account != 0L && account == accountid.longValue() && currency == 0L) {
				flag = true;
			} else if (account == 0L && currency != 0L
					&& (currency == currencyId.longValue() || currencyId.longValue() == 0L)) {
				flag = true;
			} else if (account == 0L && currency == 0L) {
				flag = true;
			}
			if (!flag) {
				continue;
			}
			Integer level = getSchemePriorityLevel(account, currency);
			// The strict comparison keeps the first scheme found among equal levels. Level 0 never
			// wins because matchLevel starts at 0.
			if (level.intValue() > matchLevel) {
				matchLevel = level.intValue();
				rstScheme = buildSchemeByDynamicObject(schDynamicObj);
			}
		}

		return rstScheme;
	}

	/**
	 * Ranks scheme specificity: account plus currency is 4, account only is 3, currency only is 2,
	 * neither is 1. Negative ids fall through to 0, and such a scheme is never selected.
	 */
	private static Integer getSchemePriorityLevel(long account, long currency) {
		Integer level = Integer.valueOf(0);
		if (account > 0 && currency > 0) {// 科目+币别
			level = Integer.valueOf(4);
		} else if (account > 0 && currency == 0) {// 科目
			level = Integer.valueOf(3);
		} else if (account == 0 && currency > 0) {// 币别
			level = Integer.valueOf(2);
		} else if (account == 0 && currency == 0) {// 默认方案
			level = Integer.valueOf(1);
		}
		return level;
	}

	private static List<QFilter> getSchemeFilter(Long orgId, Long acctTableId, Long accountid, Long currencyId) {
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
						"id,number,name,useorg,account,currency,verifiorder,verifidiffbusino,reverordersamedire,equalamountpriority,noverifibusinoempty,moneyequacanverfi,excluunpostvoucher,enable,voucherfilterjson,writeoffmode",
						qFilterList.toArray(new QFilter[0]));
	}

	/**
	 * 获取适用不同核销方式的核销方案的过滤器
	 * 
	 * @param writeoffWay 核销方式，只允许 1 或 2
	 * @return {@linkplain QFilter} 核销方案过滤器
	 */
	public static QFilter getWriteOffWayFilter(String writeoffWay) {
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

}
