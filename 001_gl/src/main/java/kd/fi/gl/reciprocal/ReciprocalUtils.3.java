package kd.fi.gl.reciprocal;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.bd.assign.OpLogHelper;
import kd.fi.gl.business.service.reciprocal.UnAcccurrentUpdateUtil;
import kd.fi.gl.business.vo.reciprocal.AccountGroup;

import org.apache.commons.lang3.tuple.Pair;

public class ReciprocalUtils {

	private static final Log logger = LogFactory.getLog(ReciprocalUtils.class);

	private static ReciprocalRecord getRecord(Row row) {

		ReciprocalRecord record = new ReciprocalRecord();
		record.setId(row.getLong("id"));
		record.setOrg(row.getLong("org"));
		record.setAccountTable(row.getLong("accounttable"));
		record.setBookType(row.getLong("booktype"));
		record.setPeriod(row.getLong("period"));
		record.setAccount(row.getLong("account"));
		record.setAssgrp(row.getLong("assgrp"));
		record.setCurrency(row.getLong("currency"));
		record.setAmountFor(row.getBigDecimal("amountfor"));
		record.setAmountBalFor(row.getBigDecimal("amountbalfor"));
		record.setLocalCurrency(row.getLong("localcurrency"));
		record.setAmount(row.getBigDecimal("amount"));
		record.setAmountBal(row.getBigDecimal("amountbal"));
		record.setBizNum(row.getString("biznum"));
		record.setVoucherId(row.getLong("voucherid"));
		record.setVchEntryId(row.getLong("vchentryid"));
		String key = row.getString("sourcetype");
		record.setSourceType(key);
		record.setModifyTime(row.getDate("modifytime"));
		record.setStatus(row.getString("status"));
		record.setMasterId(row.getLong("masterid"));
		record.setEffectiveDate(row.getDate("effectivedate"));
		record.setUneffectiveDate(row.getDate("uneffectivedate"));
		return record;
	}

	public static Map<Long, List<ReciprocalLog>> queryOppReciprocalLog(ReciprocalRecord record) {

		Long masterId = record.getMasterId();
		Set<Long> acctRefIds = new HashSet<Long>(8);
		// Collects every gl_acccurrent id under the same master id, so logs written against any
		// version of the record are found.
		try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalUtils.queryOppReciprocalLog",
				"gl_acccurrent", "id", new QFilter[] { new QFilter("masterid", "=", masterId) },
				"effectivedate")) {
			for (Row row : dSet) {
				acctRefIds.add(row.getLong("id"));
			}
		}
		String selectFields = "id, buyerentry, writeoffentry, amountfor, amount, writeoffdate,writer";
		Map<Long, List<ReciprocalLog>> map = new HashMap<>();
		DataSet buyerDs = QueryServiceHelper.queryDataSet("ReciprocalUtils.queryOppReciprocalLog",
				"gl_reciprocal_log", selectFields, new QFilter[] { new QFilter("buyerentry", "in", acctRefIds) },
				null);
		DataSet writeOffDs = QueryServiceHelper.queryDataSet("ReciprocalUtils.queryOppReciprocalLog",
				"gl_reciprocal_log", selectFields, new QFilter[] { new QFilter("writeoffentry", "in", acctRefIds) },
				null);
		// A log may name this record on either side, so the buyer-side and write-off-side queries
		// are combined.
		DataSet ds = buyerDs.union(writeOffDs);
		while (ds.hasNext()) {
			Row row = ds.next();
			ReciprocalLog rcpLog = new ReciprocalLog();
			rcpLog.setId(row.getLong("id"));
			rcpLog.setAmount(row.getBigDecimal("amount"));
			rcpLog.setAmountFor(row.getBigDecimal("amountfor"));
			rcpLog.setBuyerEntryId(row.getLong("buyerentry"));
			rcpLog.setWriteOffEntryId(row.getLong("writeoffentry"));
			rcpLog.setWriteOffDate(row.getDate("writeoffdate"));
			rcpLog.setWriter(row.getLong("writer"));
			// Logs are keyed by the counterpart entry. If this record's id is not the write-off
			// side, the write-off entry is the other party; otherwise the buyer entry is. Another
			// version under the same master id therefore counts as a counterpart.
			if (!record.getId().equals(row.getLong("writeoffentry"))) {
				map.computeIfAbsent(row.getLong("writeoffentry"), v -> new ArrayList<>(2)).add(rcpLog);
			} else {
				map.computeIfAbsent(row.getLong("buyerentry"), v -> new ArrayList<>(2)).add(rcpLog);
			}

		}
		return map;
	}

	public static String doUnWriteOff(ReciprocalRecord srcRecord, Map<Long, ReciprocalRecord> tgtRecords) {
		List<Long> vchids = new ArrayList<>(tgtRecords.size() + 1);
		Set<Long> recordIds = new HashSet<>(tgtRecords.size() + 1);
		Long srcRecordId = srcRecord.getId();
		recordIds.add(srcRecordId);
		vchids.add(srcRecord.getVoucherId());
		for (ReciprocalRecord record : tgtRecords.values()) {
			recordIds.add(record.getId());
			vchids.add(record.getVoucherId());
		}
		List<String> operationMsgs = new ArrayList<>();
		Map<AccountGroup, Pair<Set<Long>, Set<Long>>> acctGroupMap = new HashMap<>(1);
		// Runs in its own new transaction. Vouchers are locked before the records are read again,
		// so balances come from the locked state and not from the caller's copies.
		try (TXHandle handler = TX.requiresNew()) {
			try {
				lockVoucher(vchids);
				Map<Long, ReciprocalRecord> recordMap = queryRecordsById(recordIds, acctGroupMap);
				UnAcccurrentUpdateUtil.ongoingCalculateAccount(acctGroupMap);
				// The re-read map replaces the caller's records. Removing the source leaves only
				// targets. A deleted source or no remaining targets yields a message and changes
				// nothing.
				srcRecord = recordMap.remove(srcRecordId);
				tgtRecords = recordMap;
				if (srcRecord != null && !tgtRecords.isEmpty()) {
					Map<Long, List<ReciprocalLog>> map = queryOppReciprocalLog(srcRecord);
					List<Long> logIds = doUnWriteOffLogic(srcRecord, tgtRecords, map);
					String logMsg = delReciprocalLog(logIds);
					operationMsgs.add(logMsg);
					Map<Long, ReciprocalRecord> records = new HashMap<>();
					records.put(srcRecord.getId(), srcRecord);
					records.putAll(tgtRecords);
					String recordMsg = reWriteReciprocalRecord(records, false);
					operationMsgs.add(recordMsg);
				} else {
					operationMsgs.add(ResManager.loadKDString("选择的核销记录不存在，可能已被删除。",
							"ReciprocalUtils_1", "fi-gl-common", new Object[0]));
				}
			} catch (Exception e) {
				handler.markRollback();
				logger.error(e.getMessage(), e);
				// The transaction is rolled back, and any failure is rethrown wrapped as a
				// system-error business exception.
				throw new KDBizException(e, BosErrorCode.systemError);
			}
		}
		// Called after the transaction block has closed, so it runs after commit or rollback.
		UnAcccurrentUpdateUtil.asyncCalAndDeleteStatus(acctGroupMap);
		return String.join(",", operationMsgs.toArray(new String[] {}));
	}

	public static String doUnWriteOff(List<Long> logIdList) {
		// Each batch of up to 2000 log ids gets its own transaction. For example, 4500 ids run as
		// 2000, 2000 and 500, and batches already committed stay committed if a later one fails.
		List<List<Long>> logIdsPartition = Lists.partition(logIdList, 2000);
		List<String> operationMsgs = new ArrayList<>(8);
		Map<AccountGroup, Pair<Set<Long>, Set<Long>>> acctGroupMap = new HashMap<>(1);
		for (List<Long> logIds : logIdsPartition) {
			List<ReciprocalLog> logs = queryLogInfo(logIds);
			Set<Long> entryIds = new HashSet<>(logs.size() * 2);
			for (ReciprocalLog log : logs) {
				entryIds.add(log.getBuyerEntryId());
				entryIds.add(log.getWriteOffEntryId());
			}
			Set<Long> vchIds = new HashSet<>();
			// This first read, outside the transaction, only finds which vouchers to lock. Records
			// and logs are read again once the locks are held.
			Map<Long, ReciprocalRecord> recordMap = queryRecordsById(entryIds, acctGroupMap);
			UnAcccurrentUpdateUtil.ongoingCalculateAccount(acctGroupMap);
			recordMap.values().forEach(p -> vchIds.add(p.getVoucherId()));
			try (TXHandle handler = TX.requiresNew()) {
				try {
					lockVoucher(new ArrayList<>(vchIds));
					recordMap = queryRecordsById(entryIds, acctGroupMap);
					logs = queryLogInfo(logIds);
					List<Long> delLogIds = new ArrayList<>();
					unWriteOffRecord(logs, recordMap, operationMsgs, delLogIds);
					String logMsg = delReciprocalLog(delLogIds);
					operationMsgs.add(logMsg);
					String recordMsg = reWriteReciprocalRecord(recordMap, false);
					operationMsgs.add(recordMsg);
				} catch (Exception e) {
					handler.markRollback();
					// Unlike the single-record overload, the exception is rethrown unwrapped.
					throw e;
				}
			}
		}
		UnAcccurrentUpdateUtil.asyncCalAndDeleteStatus(acctGroupMap);
		return String.join(",", operationMsgs.toArray(new String[] {}));
	}

	private static void unWriteOffRecord(List<ReciprocalLog> logs, Map<Long, ReciprocalRecord> recordMap,
			List<String> operationMsgs, List<Long> delLogIds) {
		Map<Long, String> billnoMap = queryVchBillNoMap(recordMap);
		List<AppLogInfo> appLogInfos = new ArrayList<>(8);
		for (ReciprocalLog log : logs) {
			ReciprocalRecord srcRecord = recordMap.get(log.getBuyerEntryId());
			ReciprocalRecord tgtRecord = recordMap.get(log.getWriteOffEntryId());
			// A log with a missing side is reported and left undeleted. recordMap is shared, so a
			// record named by several logs gets all their amounts added back.
			if (srcRecord == null || tgtRecord == null) {
				// 不存在记录
				operationMsgs.add(ResManager.loadKDString("选择的核销记录不存在，可能已被删除。",
						"ReciprocalUtils_1", "fi-gl-common", new Object[0]));
			} else {

				unWriteOffRecordAmount(log, srcRecord, tgtRecord);
				delLogIds.add(log.getId());
				appLogInfos.add(getAppLogInfo(billnoMap, log, srcRecord, tgtRecord));
			}
		}
		OpLogHelper opLogHelper = new OpLogHelper();
		opLogHelper.addBatchOperateLog(appLogInfos);
	}

	private static List<ReciprocalLog> queryLogInfo(List<Long> logIds) {
		List<ReciprocalLog> logs = new ArrayList<>();
		try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalUtils.doUnWriteOff", "gl_reciprocal_log",
				"id,buyerentry,writeoffentry,amount,amountfor",
				new QFilter[] { new QFilter("id", "in", logIds) }, "id desc")) {
			while (dSet.hasNext()) {
				Row row = dSet.next();
				ReciprocalLog log = new ReciprocalLog();
				log.setId(row.getLong("id"));
				log.setBuyerEntryId(row.getLong("buyerentry"));
				log.setWriteOffEntryId(row.getLong("writeoffentry"));
				log.setAmount(row.getBigDecimal("amount"));
				log.setAmountFor(row.getBigDecimal("amountfor"));
				logs.add(log);
			}
		}
		return logs;
	}

	private static List<Long> doUnWriteOffLogic(ReciprocalRecord srcRecord,
			Map<Long, ReciprocalRecord> tgtRecords, Map<Long, List<ReciprocalLog>> map) {
		Map<Long, String> billnoMap = queryVchBillNoMap(srcRecord, tgtRecords);
		List<AppLogInfo> appLogInfos = new ArrayList<>(8);
		List<Long> lstLogs = new ArrayList<>(tgtRecords.size());
		for (ReciprocalRecord targetRecord : tgtRecords.values()) {
			List<ReciprocalLog> logs = map.get(targetRecord.getId());
			// Targets with no log linking them to the source are left untouched.
			if (logs == null || logs.isEmpty()) {
				continue;
			}

			for (ReciprocalLog log : logs) {
				unWriteOffRecordAmount(log, srcRecord, targetRecord);
				lstLogs.add(log.getId());
				appLogInfos.add(getAppLogInfo(billnoMap, log, srcRecord, targetRecord));
			}
		}
		OpLogHelper opLogHelper = new OpLogHelper();
		opLogHelper.addBatchOperateLog(appLogInfos);
		return lstLogs;
	}

	/**
	 * Adds the log's local and foreign amounts back to the balances of both records. The status
	 * becomes "0" only when both balances equal their original amounts, and "1" otherwise; "2" is
	 * never set here. Example: amount 100, balance 40, log 60 gives balance 100 and status "0"; a
	 * log of 30 gives 70 and status "1". compareTo ignores scale, so 100.00 equals 100.
	 */
	private static void unWriteOffRecordAmount(ReciprocalLog log, ReciprocalRecord srcRecord,
			ReciprocalRecord targetRecord) {
		// 回退核销金额
		BigDecimal writeOffAmt = log.getAmount();
		BigDecimal writeOffAmtFor = log.getAmountFor();
		srcRecord.addBalLocal(writeOffAmt);
		srcRecord.addBalFor(writeOffAmtFor);
		targetRecord.addBalLocal(writeOffAmt);
		targetRecord.addBalFor(writeOffAmtFor);
		// 设置核销状态
		if (srcRecord.getAmountBalFor().compareTo(srcRecord.getAmountFor()) == 0
				&& srcRecord.getAmountBal().compareTo(srcRecord.getAmount()) == 0) {
			srcRecord.setStatus("0");
		} else {
			srcRecord.setStatus("1");
		}
		if (targetRecord.getAmountBalFor().compareTo(targetRecord.getAmountFor()) == 0
				&& targetRecord.getAmountBal().compareTo(targetRecord.getAmount()) == 0) {
			targetRecord.setStatus("0");
		} else {
			targetRecord.setStatus("1");
		}
	}

	private static String delReciprocalLog(Collection<Long> logIds) {
		OperationResult result = OperationServiceHelper.executeOperate("delete", "gl_reciprocal_log",
				logIds.toArray(new Long[0]), OperateOption.create());
		// A failed delete returns a message instead of throwing, so it does not roll back the
		// surrounding transaction.
		if (result.isSuccess()) {
			return ResManager.loadKDString("核销日志删除成功。", "ReciprocalUtils_2", "fi-gl-common", new Object[0]);
		}
		return String.format(
				ResManager.loadKDString("删除核销日志失败：%s。", "ReciprocalUtils_3", "fi-gl-common", new Object[0]),
				result.getMessage());
	}

	public static String doWriteOff(List<Long> vchids, Map<Long, Long> recordAndOppRecordMap) {
		Set<Long> recordIds = new HashSet<>(recordAndOppRecordMap.size() * 2);
		for (Map.Entry<Long, Long> entry : recordAndOppRecordMap.entrySet()) {
			recordIds.add(entry.getKey());
			recordIds.add(entry.getValue());
		}
		List<String> operationMsgs = new ArrayList<>();
		Map<AccountGroup, Pair<Set<Long>, Set<Long>>> acctGroupMap = new HashMap<>(1);
		// Uses TX.required, so it joins a caller's transaction if one exists. The vouchers to lock
		// come from the caller and are not derived from the records.
		try (TXHandle handler = TX.required()) {
			try {
				lockVoucher(vchids);
				Map<Long, ReciprocalRecord> recordMap = queryRecordsById(recordIds, acctGroupMap);
				UnAcccurrentUpdateUtil.ongoingCalculateAccount(acctGroupMap);
				ReciprocalContext context = new ReciprocalContext();
				for (Map.Entry<Long, Long> entry : recordAndOppRecordMap.entrySet()) {
					ReciprocalRecord srcRecord = recordMap.get(entry.getKey());
					ReciprocalRecord tgtRecord = recordMap.get(entry.getValue());
					if (!checkRecordValidate(srcRecord, tgtRecord, operationMsgs)) {
						continue;
					}
					RcpWriteOffUtils.generateWriteOffLog(srcRecord, tgtRecord, context, Boolean.FALSE);
				}
				List<ReciprocalLog> saveLogs = context.getReciprocalLogs();
				if (!saveLogs.isEmpty()) {
					String logMsg = saveReciprocalLog(saveLogs);
					operationMsgs.add(logMsg);
				}

				Map<Long, ReciprocalRecord> reWriteRecords = context.getSuccessRecords().stream()
						.collect(Collectors.toMap(ReciprocalRecord::getId, x -> x, (oldVal, newVal) -> newVal));
				if (!reWriteRecords.isEmpty()) {
					String recordMsg = reWriteReciprocalRecord(reWriteRecords, true);
					operationMsgs.add(recordMsg);
				}

			} catch (Exception e) {
				handler.markRollback();
				throw e;
			}
		}
		UnAcccurrentUpdateUtil.asyncCalAndDeleteStatus(acctGroupMap);
		return String.join(",", operationMsgs.toArray(new String[] {}));
	}

	private static Boolean checkRecordValidate(ReciprocalRecord srcRecord, ReciprocalRecord tgtRecord,
			List<String> operationMsgs) {
		// A missing record or a record paired with itself is skipped without a message.
		if (srcRecord == null || tgtRecord == null) {
			return Boolean.FALSE;
		}
		if (srcRecord.getId().equals(tgtRecord.getId())) {
			return Boolean.FALSE;
		}
		if ("2".equals(srcRecord.getStatus())
				|| "2".equals(tgtRecord.getStatus())) {
			// 已核销、跳过
			operationMsgs
					.add(String.format(
							ResManager.loadKDString("核销记录%1$s，%2$s已存在完全核销，不允许核销。", "ReciprocalUtils_4",
									"fi-gl-common", new Object[0]),
							srcRecord.getId(), tgtRecord.getId()));
			return Boolean.FALSE;
		} else if (!srcRecord.getAccount().equals(tgtRecord.getAccount())
				|| !srcRecord.getAssgrp().equals(tgtRecord.getAssgrp())
				|| !srcRecord.getCurrency().equals(tgtRecord.getCurrency())
				|| !srcRecord.getBizNum().equals(tgtRecord.getBizNum())) {
			// 科目、币种、核算维度、业务编号存在不相同，不允许核销
			operationMsgs.add(String.format(
					ResManager.loadKDString("核销记录%1$s，%2$s科目、币种、核算维度、业务编号存在不相同，不允许核销。", "ReciprocalUtils_6",
							"fi-gl-common", new Object[0]),
					srcRecord.getId(), tgtRecord.getId()));
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

}
