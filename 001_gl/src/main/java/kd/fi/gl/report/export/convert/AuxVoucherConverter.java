/*
 * Builds a voucher-line row (rowtype 2) of a subsidiary ledger from one voucher entry row, using
 * lookups from the query's custom-parameter map. The entry's account id is mapped to its master id
 * and then to the account record whose id, number and name are shown. Amounts are copied with a
 * net of debit minus credit, and currency and quantity fields are added only when the query asks
 * for them. Two keys are built: a group key in the same layout as the opening-row converter's, and
 * a voucher key for ordering lines.
 */
package kd.fi.gl.report.export.convert;

import com.google.common.base.Joiner;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.Row;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.bd.model.Context;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.export.constant.ContextKey;
import kd.fi.gl.report.subsidiary.SubsidiaryAccount;
import kd.fi.gl.report.subsidiary.SubsidiaryPeriod;
import kd.fi.gl.report.subsidiary.SubsidiaryRow;
import kd.fi.gl.util.SubsiDiaryHelper;

/**
 * 
 * 明细账凭证行转换
 *
 */
public class AuxVoucherConverter implements IDatasetRowTypeConverter<SubsidiaryRow> {

	/**
	 * Only the ReportQueryParam overload is implemented; this one always returns null.
	 */
	@Override
	public SubsidiaryRow convertTo(Context ctx, Row row) {
		return null;
	}

	@Override
	public SubsidiaryRow convertTo(ReportQueryParam param, Row row) {
		Tuple<Map<Long, String>, Map<Long, String>> vouchertypeMap = (Tuple<Map<Long, String>, Map<Long, String>>) param.getCustomParam()
				.get(ContextKey.VOUCHERTYPE_MAP);
		Map<Long, Long> orgCurLocalMap = (Map<Long, Long>) param.getCustomParam().get(ContextKey.ORG_CURLOCAL_MAP);
		Map<Long, SubsidiaryAccount> acctID2MIDMap = (Map<Long, SubsidiaryAccount>) param.getCustomParam()
				.get("acctID2MIDMap");
		Map<Long, SubsidiaryAccount> acctMID2IDMap = (Map<Long, SubsidiaryAccount>) param.getCustomParam()
				.get("acctMID2IDMap");
		QueryParamRpt qpRpt = (QueryParamRpt) param.getCustomParam().get("queryParamRpt");
		Map<Long, SubsidiaryPeriod> periodMap= (Map<Long, SubsidiaryPeriod>) param.getCustomParam().get(ContextKey.PERIOD_MAP);
		List<String> flexFieldNames = (List<String>) param.getCustomParam().get(ContextKey.FLEX_FIELD_NAMES);
		List<Object> groupKeys = new ArrayList<>(16);
		SubsidiaryRow subsidiaryRow = new SubsidiaryRow();
		subsidiaryRow.setRowtype("2");

		// Voucher
		subsidiaryRow.setVoucherId(row.getLong("voucherid"));
		String voucherNo = row.getString("billno");
		subsidiaryRow.setVoucherNo(voucherNo);
		Long voucherTypeId = row.getLong("vouchertype");
		// The type prefix is concatenated to the bill number, e.g. "A" and "0001" give "A0001"; an
		// unknown type yields "null0001".
		String voucherNumber = vouchertypeMap.item1.get(voucherTypeId) + voucherNo;
		subsidiaryRow.setVoucherNum(voucherNumber);
		subsidiaryRow.setVtNum(vouchertypeMap.item2.get(voucherTypeId));
		subsidiaryRow.setSeq(row.getInteger("accountseq"));
		subsidiaryRow.setBizDate(row.getDate("bizdate"));
		Date bookDate = row.getDate("bookeddate");
		subsidiaryRow.setBookedDate(bookDate);
		// A new formatter is made on each call, so no SimpleDateFormat instance is shared between
		// calls; a null booked date makes format throw.
		DateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd");
		subsidiaryRow.setBookedDateStr(dFormat.format(bookDate));
		// Org
		Long orgId = row.getLong("org");
		subsidiaryRow.setOrgId(orgId);
		groupKeys.add(orgId);
		// Flex Field
		Tuple<String, Object>[] flexTuple = new Tuple[flexFieldNames.size()];
		for (int i = 0; i < flexFieldNames.size(); i++) {
			flexTuple[i] = Tuple.create(flexFieldNames.get(i), row.get(flexFieldNames.get(i)));
			groupKeys.add(row.get(flexFieldNames.get(i)));
		}
		subsidiaryRow.setFlexTuple(flexTuple);

		subsidiaryRow.setVoucherEntryId(row.getLong("fentryid"));
		subsidiaryRow.setVoucherDesc(row.getString("desc"));
		Long accountId = row.getLong("account");
		// Two lookups: entry account id to master id through acctID2MIDMap, filled by the helper
		// on a miss, then master id to the account record through acctMID2IDMap, so lines on any
		// version of an account get that record's id, number and name.
		SubsidiaryAccount lastAccount = acctID2MIDMap.get(accountId);
		if (Objects.isNull(lastAccount)) {
			SubsiDiaryHelper.queryLastVersionAccount(param, row, acctID2MIDMap, qpRpt);
		}
		Long masterid = acctID2MIDMap.get(accountId).getMasterid();
		// Unlike the opening-row converter, a miss here is not loaded, so acctMID2IDMap must
		// already hold this master id.
		SubsidiaryAccount account = acctMID2IDMap.get(masterid);
		subsidiaryRow.setAccountId(account.getId());
		groupKeys.add(account.getNumber());
		subsidiaryRow.setAccountMasterId(account.getMasterid());
		subsidiaryRow.setAccountName(account.getName());
		subsidiaryRow.setAccountNumber(account.getNumber());
		subsidiaryRow.setAccountDc(account.getDc());
		subsidiaryRow.setEndDC(row.getInteger("entrydc"));
		subsidiaryRow.setCreditLocal(row.getBigDecimal("creditlocal"));
		subsidiaryRow.setDebitLocal(row.getBigDecimal("debitlocal"));
		// Net amount is debit minus credit: debit 100 gives 100, credit 30 gives -30.
		subsidiaryRow.setEndLocal(subsidiaryRow.getDebitLocal().subtract(subsidiaryRow.getCreditLocal()));
		subsidiaryRow.setBaseCurrency(orgCurLocalMap.get(orgId));
		if (qpRpt.isQueryCurrency()) {
			Long currency = row.getLong("currency");
			subsidiaryRow.setCurrencyId(currency);
			groupKeys.add(currency);
			subsidiaryRow.setDebitFor(row.getBigDecimal("debitfor"));
			subsidiaryRow.setCreditFor(row.getBigDecimal("creditfor"));
			subsidiaryRow.setEndFor(subsidiaryRow.getDebitFor().subtract(subsidiaryRow.getCreditFor()));
		}
		if (qpRpt.isShowQty()) {
			subsidiaryRow.setMeasureUnitId(row.getLong("measureunit"));
			// entrydc is read as text here; "1" selects the debit quantity, any other value the
			// credit quantity.
			String voucherDc = row.getString("entrydc");
			if (Objects.equals(voucherDc, "1")) {
				subsidiaryRow.setDebitQty(row.getBigDecimal("debitqty"));
			} else {
				subsidiaryRow.setCreditQty(row.getBigDecimal("creditqty"));
			}
			subsidiaryRow.setEndQty(subsidiaryRow.getDebitQty().subtract(subsidiaryRow.getCreditQty()));
		}
		
		// periodMap must contain the entry's period, or the year lookup throws
		// NullPointerException.
		Long period = row.getLong("period");
		subsidiaryRow.setPeriodId(period);
		subsidiaryRow.setPeriodYear(periodMap.get(period).getPeriodyear());
		
		subsidiaryRow.setGroupKey(Joiner.on("_").useForNull("_").join(groupKeys));
		
		// Sort key: period, booked date, voucher type, number, then line sequence (zero-padded, so that
		// line 10 sorts after line 2).
		List<Object> voucherKeys = new ArrayList<>(16);
		voucherKeys.add(subsidiaryRow.getPeriodId());
		voucherKeys.add(subsidiaryRow.getBookedDateStr());
		voucherKeys.add(subsidiaryRow.getVtNum());
		voucherKeys.add(subsidiaryRow.getVoucherNo());
		voucherKeys.add(String.format("%06d", subsidiaryRow.getSeq()));
		subsidiaryRow.setVoucherKey(Joiner.on("_").useForNull("_").join(voucherKeys));
		return subsidiaryRow;
	}



}
