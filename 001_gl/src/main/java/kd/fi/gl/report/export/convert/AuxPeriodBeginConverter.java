/*
 * Builds the opening-balance row (rowtype 1) of a subsidiary ledger from one balance row. All
 * lookups come from the query's custom-parameter map, and the account is found by master id and
 * loaded through SubsiDiaryHelper on a miss. The two private helpers derive the opening balance
 * and opening year totals by comparing the balance row's period span with the query's start
 * period. The org, flex values, account number and optional currency are joined into the group
 * key.
 */
package kd.fi.gl.report.export.convert;

import com.google.common.base.Joiner;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SubsiDiaryHelper;

/**
 * 
 * 明细账期初行转换
 *
 */
public class AuxPeriodBeginConverter implements IDatasetRowTypeConverter<SubsidiaryRow> {

	/**
	 * Only the ReportQueryParam overload is implemented; this one always returns null.
	 */
	@Override
	public SubsidiaryRow convertTo(Context ctx, Row row) {
		return null;
	}

	@Override
	public SubsidiaryRow convertTo(ReportQueryParam param, Row row) {
		Map<Long, Long> orgCurLocalMap = (Map<Long, Long>) param.getCustomParam().get(ContextKey.ORG_CURLOCAL_MAP);
		QueryParamRpt qpRpt = (QueryParamRpt) param.getCustomParam().get("queryParamRpt");
		Map<Long, SubsidiaryAccount> acctMID2IDMap = (Map<Long, SubsidiaryAccount>) param.getCustomParam()
				.get("acctMID2IDMap");
		List<String> flexFieldNames = (List<String>) param.getCustomParam().get(ContextKey.FLEX_FIELD_NAMES);
		Map<Long, SubsidiaryPeriod> periodMap= (Map<Long, SubsidiaryPeriod>) param.getCustomParam().get(ContextKey.PERIOD_MAP);
		String beginVoucherDesc = (String) param.getCustomParam().get(ContextKey.BEGIN_VOUCHER_DESC);
		List<Object> groupKeys = new ArrayList<>(16);
		SubsidiaryRow subsidiaryRow = new SubsidiaryRow();
		subsidiaryRow.setRowtype("1");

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

		// Account
		Long acctMid = row.getLong("account");
		SubsidiaryAccount account = acctMID2IDMap.get(acctMid);
		// On a cache miss the helper is asked to add the account, then the map is read again; if
		// it is still absent, account.getId() below throws NullPointerException.
		if (Objects.isNull(account)) {
			SubsiDiaryHelper.addAcctMID2IDMap(param, row, acctMID2IDMap, qpRpt);
			account = acctMID2IDMap.get(acctMid);
		}
		subsidiaryRow.setAccountId(account.getId());
		subsidiaryRow.setAccountMasterId(acctMid);
		subsidiaryRow.setAccountNumber(account.getNumber());
		subsidiaryRow.setAccountName(account.getName());
		groupKeys.add(account.getNumber());
		subsidiaryRow.setAccountDc(account.getDc());

		// 期初余额与年累按余额行的起止期间与查询起始期间计算
		Long startPeriod = row.getLong("period");
		Long endPeriod = row.getLong("endperiod");
		subsidiaryRow.setEndLocal(this.getEndBalance(row, "endlocal", qpRpt, startPeriod, endPeriod));
		subsidiaryRow.setYearDebitLocal(this.getYearBalance(row, "yeardebitlocal", qpRpt, startPeriod, endPeriod));
		subsidiaryRow.setYearCreditLocal(this.getYearBalance(row, "yearcreditlocal", qpRpt, startPeriod, endPeriod));
		subsidiaryRow.setBaseCurrency(orgCurLocalMap.get(orgId));

		// Currency id, foreign amounts and the currency part of the group key appear only when
		// querying by currency.
		if (qpRpt.isQueryCurrency()) {
			Long currency = row.getLong("currency");
			subsidiaryRow.setCurrencyId(currency);
			groupKeys.add(currency);
			subsidiaryRow.setEndFor(this.getEndBalance(row, "endfor", qpRpt, startPeriod, endPeriod));
			subsidiaryRow.setYearDebitFor(this.getYearBalance(row, "yeardebitfor", qpRpt, startPeriod, endPeriod));
			subsidiaryRow.setYearCreditFor(this.getYearBalance(row, "yearcreditfor", qpRpt, startPeriod, endPeriod));
		}

		if (qpRpt.isNoZeroAmount()) {
			subsidiaryRow.setCount(this.getCount(row, qpRpt));
		}

		// The opening row carries period id 0 and takes its year from the query start period, so
		// periodMap must contain that period.
		subsidiaryRow.setPeriodId(0L);
		subsidiaryRow.setPeriodYear(periodMap.get(qpRpt.getStartPeriod()).getPeriodyear());
		subsidiaryRow.setVoucherDesc(beginVoucherDesc);
		// Null parts become "_" in the key: org 100, one null flex value and account "1001" give
		// "100___1001".
		subsidiaryRow.setGroupKey(Joiner.on("_").useForNull("_").join(groupKeys));
		return subsidiaryRow;
	}
	
	/**
	 * 期初年累 = 年累 - 本期发生（仅起始期间取本期发生）
	 */
	private BigDecimal getYearBalance(Row row, String yearBalanceKey, QueryParamRpt qpRpt, Long startPeriod, Long endPeriod){
		// Example: a balance row starting at the query start gives yeardebitlocal minus
		// debitlocal, so the start period's own amount is left out of the opening year total.
		BigDecimal tempBalance = BigDecimal.ZERO;
		BigDecimal tempYearBalance = BigDecimal.ZERO;
		// getStartPeriod() is a primitive long, so startPeriod is unboxed and the values are compared.
		if (startPeriod == qpRpt.getStartPeriod()){
			tempBalance = row.getBigDecimal(yearBalanceKey.replace("year", ""));
		}
		
		/**
		 * 跨年：期初年累 = 0
		 */
		long yearFlag = qpRpt.getStartPeriod() / GLUtil.YEAR_PERIOD_L * GLUtil.YEAR_PERIOD_L;

		// The division above rounds the query start period down to a multiple of YEAR_PERIOD_L;
		// the year total counts only when the balance row spans the query start and begins after
		// that boundary, otherwise it stays zero.
		if(endPeriod > qpRpt.getStartPeriod() && startPeriod <= qpRpt.getStartPeriod() && startPeriod > yearFlag){
			tempYearBalance = row.getBigDecimal(yearBalanceKey);
		}
		return tempYearBalance.subtract(tempBalance);
	}
	
	/**
	 * 期初余额：起始期间取期初，跨越查询起始期间取期末，否则为 0
	 */
	private BigDecimal getEndBalance(Row row, String balanceKey, QueryParamRpt qpRpt, Long startPeriod, Long endPeriod) {
		// Example with query start 5: a row spanning 5..8 gives beginlocal, one spanning 3..8
		// gives endlocal, and one spanning 6..9 or 3..5 gives zero.
		if (startPeriod == qpRpt.getStartPeriod()){
			return row.getBigDecimal(balanceKey.replace("end", "begin"));
		} else if (startPeriod < qpRpt.getStartPeriod() && endPeriod > qpRpt.getStartPeriod()){
			return row.getBigDecimal(balanceKey);
		} else {
			return BigDecimal.ZERO;
		}
	}

	private Long getCount(Row row, QueryParamRpt qpRpt) {
		// The count is kept only when the balance row's period lies between the query start and
		// end periods inclusive; otherwise it is 0.
		if (qpRpt.getStartPeriod() <= row.getLong("period") && row.getLong("period") <= qpRpt.getEndPeriod()) {
			return row.getLong("count");
		} else {
			return 0L;
		}
	}



}
