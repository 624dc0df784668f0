package kd.fi.gl.reciprocal;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.IRateCalculator;
import kd.fi.bd.rate.RateType;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.AccountUtils;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.cache.ThreadCacheKey;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.util.FlexUtils;

import org.apache.commons.lang3.tuple.Pair;

public class ReciprocalUtils {
	private static final IReciprocalService reciprocalService =  GLServiceFactory.getService(IReciprocalService.class);
	private static Map<Long, String> queryVchBillNoMap(ReciprocalRecord srcRecord, Map<Long, ReciprocalRecord> tgtRecords) {
		Map<Long, String> billnoMap = new HashMap<>(16);
		Set<Long> vchIdSet = new HashSet<>(8);
		vchIdSet.add(srcRecord.getVoucherId());
		tgtRecords.values().forEach(r -> vchIdSet.add(r.getVoucherId()));
		List<Long> vchIds = new ArrayList<>(vchIdSet);
		// Voucher ids are queried in chunks of at most 999 so that no single IN filter grows past
		// that size. The results of all chunks are merged into one id-to-billno map.
		List<List<Long>> vchIdlists = Lists.partition(vchIds, 999);
		for (List<Long> vchIdlist : vchIdlists) {
			QFilter vchFilter = new QFilter("id", "in", vchIdlist);
			try (DataSet voucherDt = VoucherQueryUtils.queryDataSet("id,billno", new QFilter[] { vchFilter }, null, -1)) {
				voucherDt.forEach(vch -> billnoMap.put(vch.getLong("id"), vch.getString("billno")));
			}
		}
		return billnoMap;
	}
	/**
	 * This builds the anti-write-off operation log entry from the source voucher number, the
	 * target voucher number and the log's original-currency amount.
	 */
	private static AppLogInfo getAppLogInfo(Map<Long, String> billnoMap, ReciprocalLog log, ReciprocalRecord srcRecord, ReciprocalRecord tgtRecord) {
		String initOpDesc = ResManager.loadKDString("初始化记录", "ReciprocalUtils_15", "fi-gl-common");
		String appId = AppMetadataCache.getAppInfo("gl").getId();
		MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("反核销", "ReciprocalUtils_13", "fi-gl-common");
		MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("挂账凭证号：%1$s，对应核销凭证号：%2$s，反核销金额%3$s。", "ReciprocalUtils_14", "fi-gl-common");
		OpLogAppInfo info = new OpLogAppInfo();
		info.setBizAppID(appId);
		info.setBizObjID("gl_reciprocal_log");
		info.setOpTime(TimeServiceHelper.now());
		info.setKeyWord("antiWriteOff");
		info.setOpName("antiWriteOff", opNameBridge);
		// If a voucher id has no billno in the map, the initialization-record text is shown in its
		// place.
		info.setOpDesc(opDescBridge, new String[] { 
				billnoMap.get(srcRecord.getVoucherId()) == null ? initOpDesc : billnoMap.get(srcRecord.getVoucherId()), 
				billnoMap.get(tgtRecord.getVoucherId()) == null ? initOpDesc : billnoMap.get(tgtRecord.getVoucherId()), 
				log.getAmountFor().toString() });
		return info;

	}
	
	public static Map<Long, DynamicObject> getAcccurrentMap(ListSelectedRowCollection rows) {
		Set<Object> acccuIds = new HashSet<>(6);
		rows.forEach(row -> acccuIds.add(row.getPrimaryKeyValue()));
		QFilter acccuIdsFilter = new QFilter("id", "in", acccuIds);
		DynamicObjectCollection acccuDyns = QueryServiceHelper.query("gl_acccurrent",
					"id, currency, currency.amtprecision amtprecision, assgrp.value assgrpvalue, amountbalfor, amountbal, biznum, voucherentry, voucherid, entrydc, amount", 
					new QFilter[] { acccuIdsFilter });
		// If ids are duplicated, the later row wins, so each id maps to exactly one
		// current-account object.
		return acccuDyns.stream().collect(Collectors.toMap(x -> x.getLong("id"), x -> x, (oldVal, newVal) -> newVal));
	}

	public static Map<Long, DynamicObject> getVchEntryMap(Map<Long, DynamicObject> acccurrentMap) {
		Set<Long> voucherIds = new HashSet<>(6);
		Set<Long> vchentryIds = new HashSet<>(6);
		acccurrentMap.entrySet().forEach(x -> {
			voucherIds.add(x.getValue().getLong("voucherid"));
			vchentryIds.add(x.getValue().getLong("voucherentry"));
		});
		List<QFilter> voucherFilters = new ArrayList<>(2);
		voucherFilters.add(new QFilter("entries.id", "in", vchentryIds));
		voucherFilters.add(new QFilter("id", "in", voucherIds));
		DynamicObjectCollection vchEntryDyns = QueryServiceHelper.query("gl_voucher",
					"entries.id id,entries.account.id accountid, entries.assgrp.value assgrpvalue", 
					voucherFilters.toArray(new QFilter[0]));
		// Rows are keyed by voucher entry id, and both the entry id and voucher id filters must
		// match.
		return vchEntryDyns.stream().collect(Collectors.toMap(x -> x.getLong("id"), x -> x, (oldVal, newVal) -> newVal));
	}
	
	public static void updateAcccurrentAmount(IDataModel m, int curIndex, DynamicObject acccurrent, RateType rateType, Map<Long, ExchangeRate> exchangeRateMap) {
		int accountDC = ((DynamicObject) m.getValue("account", curIndex)).getInt("dc");
		String entryDCStr = acccurrent.getString("entrydc").trim();
		// When entrydc is blank, the direction is inferred from the sign of amount. A negative
		// amount takes the opposite of the account direction, while zero or a positive amount
		// takes the account direction.
		if (StringUtils.isEmpty(entryDCStr)) {
			BigDecimal amount = acccurrent.getBigDecimal("amount");
			if (BigDecimal.ZERO.compareTo(amount) > 0) {
				entryDCStr = String.valueOf(((accountDC)*-1));
			} else {
				entryDCStr = String.valueOf(accountDC);
			}
		}
		// From here on entryDC must be an integer string; any other value makes parseInt throw.
		int entryDC = Integer.parseInt(entryDCStr);
		BigDecimal amountBal = acccurrent.getBigDecimal("amountbal"); // 账簿本位币金额
		BigDecimal amountbalfor = acccurrent.getBigDecimal("amountbalfor");
		// 借方和贷方余额
		BigDecimal debitBal = BigDecimal.ZERO;
		BigDecimal creditBal = BigDecimal.ZERO;
		BigDecimal debitori = BigDecimal.ZERO;
		BigDecimal creditori = BigDecimal.ZERO;
		BigDecimal accountDcBigDecimal = new BigDecimal(accountDC);
		BigDecimal entryDcBigDecimal = new BigDecimal(entryDC);
		// The sign comes from account direction times entry direction. For example, with accountDC
		// 1, entryDC 1 and amountbal 100, creditlocal becomes 100 and debitlocal 0. With accountDC
		// -1 and the same entry, creditlocal becomes -100.
		BigDecimal creditOrDebitAmountBal = amountBal.multiply(accountDcBigDecimal).multiply(entryDcBigDecimal); // 往来余额乘科目方向乘凭证方向
		BigDecimal creditOrDebitAmountFor = amountbalfor.multiply(accountDcBigDecimal).multiply(entryDcBigDecimal); // 往来余额乘科目方向乘凭证方向
		if (entryDC == 1) { 
			// 贷方金额
			creditBal = creditOrDebitAmountBal; // 账簿本位币
			creditori = creditOrDebitAmountFor; // 原币
		} else {
			// 借方金额
			debitBal = creditOrDebitAmountBal; // 账簿本位币
			debitori = creditOrDebitAmountFor; // 原币
		}
		m.setValue("debitlocal", debitBal, curIndex);
		m.setValue("creditlocal", creditBal, curIndex);
		m.setValue("debitori", debitori, curIndex);
		m.setValue("creditori", creditori, curIndex);
		// 原币金额取往来原币余额的绝对值
		m.setValue("oriamount", amountbalfor.abs(), curIndex);

		// 汇率
		// 获取币别精度，用于计算汇率
		if (amountBal.compareTo(BigDecimal.ZERO) == 0 || amountbalfor.compareTo(BigDecimal.ZERO) == 0) {
			m.setValue("localrate", "", curIndex);
		} else {
			long currencyId = acccurrent.getLong("currency");
			ExchangeRate exchangeRate = exchangeRateMap.get(currencyId);
			// If the currency has no entry in exchangeRateMap, the rate precision falls back to 8.
			int precision = (exchangeRate == null) ? 8 : exchangeRate.getPrecision();
			IRateCalculator rateCalculator = rateType.getRateCalculator();
			BigDecimal localRate = rateCalculator.calRate(amountbalfor, amountBal, precision);
			// Trailing zeros are stripped so that a rate such as 6.50000000 is stored as 6.5.
			m.setValue("localrate", localRate.stripTrailingZeros(), curIndex);
		}

	}
	
	public static List<Long> getAssgrpIds(ListSelectedRowCollection rows, IDataModel m, Map<Long, DynamicObject> acccurrentMap, Map<Long, DynamicObject> voucherEntryMap) {
		int curIndex = m.getEntryCurrentRowIndex("entries");
		Long vchEntryAccount = ((DynamicObject)m.getValue("account", curIndex)).getLong("id");
		List<FlexEntireData> flexEntireDatas = new ArrayList<>(8);
		for (int i=0; i<rows.size(); i++) {
			ListSelectedRow seldata = rows.get(i);
			Object id = seldata.getPrimaryKeyValue();
			DynamicObject acccurrent = acccurrentMap.get(id);
			Long vchentryId = acccurrent.getLong("voucherentry");
			DynamicObject vchEntryRefAcccu = null;
			// A voucherentry of 0 means the current-account row has no voucher entry, so
			// vchEntryRefAcccu stays null. A nonzero id must be present in voucherEntryMap,
			// otherwise the error reports the 1-based row number.
			if (vchentryId != 0) {
				vchEntryRefAcccu = voucherEntryMap.get(vchentryId);
				if (vchEntryRefAcccu == null) {
					throw new KDBizException(ResManager.loadKDString("所选往来账第%s行，对应的凭证不存在。", "VoucherEdit_77",
							"fi-gl-formplugin", new Object[] { i + 1}));
				}
			}
			DynamicObject vchEntryAssgrp = (DynamicObject) m.getValue("assgrp", curIndex);
			FlexEntireData flexEntireData = getflexValueMap(acccurrent, vchEntryAssgrp, vchEntryAccount, vchEntryRefAcccu);
			flexEntireDatas.add(flexEntireData);
		}
		// One flex data item is built for each selected row, in row order, and then they are all
		// saved in one batch.
		return FlexUtils.batchSaveFlexData(flexEntireDatas);
	}

	// 按页面凭证过滤条件查询凭证分录，return 可能值为NULL
	public static DataSet getFilterVoucherDt(ReciprocalScheme scheme) {
		DataSet filterVoucherDt = null;
		QFilter vchFromPageQFilter = scheme.getVchQFilterFromPage();
		if (CollectionUtils.isEmpty(scheme.getReciprocalIdList()) && vchFromPageQFilter != null) {
			List<QFilter> vchFilters = new ArrayList<>(8);
			vchFilters.add(new QFilter("org", "=", scheme.getOrg()));
			vchFilters.add(new QFilter("booktype", "=", scheme.getBookType()));
			vchFilters.add(new QFilter("period", ">=", scheme.getStartPeriod()));
			vchFilters.add(new QFilter("period", "<=", scheme.getEndPeriod()));
			List<Long> accountListFromPage =  scheme.getAccountListFromPage();
			if (!CollectionUtils.isEmpty(accountListFromPage)) {
				vchFilters.add(new QFilter("entries.account.masterid", "in", accountListFromPage));
			}
			vchFilters.add(vchFromPageQFilter);
			filterVoucherDt = VoucherQueryUtils.queryDataSet("id fvoucherid, entries.id vchentryid", vchFilters.toArray(new QFilter[0]), null, -1);
		}
		return filterVoucherDt;
	}
	
	
	// 获取往来科目多辅助项映射
	public static Map<Pair<Long, Long>, Long> getAssgrpMap() {
		// The map is cached per thread. When the cache has no map, a new empty map is returned
		// without being stored, so changes to it persist only after setAssgrpMap is called.
		Map<Pair<Long, Long>, Long> assgrpMap  = (Map<Pair<Long, Long>, Long> )ThreadCache.get(ThreadCacheKey.buildAcctAssgrpToAccAssgrpKey());
		if (Objects.isNull(assgrpMap)) {
			assgrpMap = new HashMap<>(1);
		}
		return assgrpMap;
	}
	
	public static void setAssgrpMap(Map<Pair<Long, Long>, Long> assgrpMap) {
		ThreadCache.put(ThreadCacheKey.buildAcctAssgrpToAccAssgrpKey(), assgrpMap);
	}
	
	/**
	 * This returns the ids among the given entries of vchId whose gl_acccurrent record has a
	 * status other than "0". The set is empty when vchId is null or ids is empty.
	 */
	public static Set<Long> writeOffEndtryIds(Long vchId, List<Long> ids) {
		Set<Long> idset = new HashSet<>();
		if (vchId != null && ids.isEmpty() == false) {
			// 判断该分录是否已核销
			QFilter fvchId = new QFilter("voucherid", "=", vchId);
			QFilter fentryId = new QFilter("voucherentry", "in", ids);
			QFilter fstatus = new QFilter("status", "!=", "0");
			try (DataSet ds = QueryServiceHelper.queryDataSet("queryReciprocal", "gl_acccurrent", "voucherentry",
					new QFilter[]{fvchId, fentryId, fstatus}, null)) {
				for (Row row : ds) {
					idset.add(row.getLong("voucherentry"));
				}
			}
			return idset;
		}
		return idset;
	}

	/**
	 * 往来科目：只保留已结束初始化的科目；所选科目都不匹配时取第一个，无可用科目时清空
	 */
	public static void setAccount(IDataModel model, Set<Long> childOrgSet, Long accountTableId, Long bookTypeId, Long periodId) {
		// With no book type, no child orgs or a period id of 0, the account field is cleared and
		// nothing is queried.
		if (bookTypeId == null || childOrgSet.isEmpty() || periodId.longValue() == 0) {
			model.setValue("account", null);
			return;
		}
		QFilter acctFilter = reciprocalService.getEndInitAcctMIdFilter(childOrgSet, Collections.singleton(bookTypeId),
				accountTableId, periodId, null);
		List<QFilter> acctIdFilters = new ArrayList<>(1);
		acctIdFilters.add(acctFilter);
		Set<Long> accountIds = new HashSet<>(8);
		QFilter dateFilter = AccountUtils.buildAccountBaseFilter(periodId, accountTableId);
		acctFilter.and(dateFilter);
		try (DataSet accountDt = AccountUtils.queryAccountDataSet(childOrgSet, accountTableId.longValue(), "id", acctIdFilters, null)) {
			accountDt.forEach(row -> accountIds.add(row.getLong("id")));
		}
		DynamicObject[] accountObjs = BusinessDataServiceHelper.load("bd_accountview", "id,masterid", new QFilter[] { new QFilter("id", "in", accountIds) });
		
		// Selected accounts are matched to end-initialized accounts by masterid rather than id.
		// Each match replaces the selection with the end-initialized version of the same master
		// account.
		DynamicObjectCollection selectedCollection = (DynamicObjectCollection) model.getValue("account");
		List<Long> selectedAcctIds = selectedCollection.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toList());
		DataSet selectedAcctDt =  QueryServiceHelper.queryDataSet("ReciprocalUtils_queryAccountById", "bd_accountview", "id,masterid", new QFilter[] { new QFilter("id", "in", selectedAcctIds) }, null, -1);
		Map<Long, Long> acctId2MIdMap = new HashMap<>(8);
		selectedAcctDt.forEach(row -> acctId2MIdMap.put(row.getLong("id"), row.getLong("masterid")));
		
		if (accountObjs.length > 0) {
			DynamicObjectCollection accountColls = new DynamicObjectCollection(
					((DynamicObjectCollection) model.getValue("account")).getDynamicObjectType(), null);
			boolean hasValue = false;
			for (Long selectedAcctId : selectedAcctIds) {
				if (!acctId2MIdMap.containsKey(selectedAcctId)) {
					continue;
				}
				Long selectedAcctMId = acctId2MIdMap.get(selectedAcctId);
				for (DynamicObject accountObj : accountObjs) {
					long endInitAcctMId = accountObj.getLong("masterid");
					if (selectedAcctMId.longValue() == endInitAcctMId) {
						DynamicObject dynamicObject = accountColls.addNew();
						dynamicObject.set("fbasedataid_id", accountObj.getPkValue());
						dynamicObject.set("fbasedataid", accountObj);
						model.setValue("account", accountColls);
						hasValue = true;
					}
				}
			}
			// If none of the selected accounts match, the first loaded end-initialized account is
			// used instead.
			if (!hasValue) {
				DynamicObject dynamicObject = accountColls.addNew();
				dynamicObject.set("fbasedataid_id", accountObjs[0].getPkValue());
				dynamicObject.set("fbasedataid", accountObjs[0]);
				model.setValue("account", accountColls);
			}
		} else {
			model.setValue("account", null);
		}
	}
	
	private static String buildIntKey(Long orgId, Long bookTypeId, Long accountTableId, Long periodId) {
		return orgId + "_" + bookTypeId + "_" + accountTableId + "_" +  periodId;
	}

}
