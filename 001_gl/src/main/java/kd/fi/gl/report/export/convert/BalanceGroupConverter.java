/*
 * Produces the group row for one balance row, reading the flex field names and account cache from
 * the query's custom-parameter map. The account is found by master id and loaded through
 * SubsiDiaryHelper on a miss. The key parts are joined in the same order the subsidiary converters
 * use, so the resulting key lines up with theirs.
 */
package kd.fi.gl.report.export.convert;

import com.google.common.base.Joiner;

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
import kd.fi.gl.report.subsidiary.BalanceGroupRow;
import kd.fi.gl.report.subsidiary.SubsidiaryAccount;
import kd.fi.gl.util.SubsiDiaryHelper;

/**
 * Turns a balance row into a group row carrying the org, flex, account and (when querying by
 * currency) currency key plus its count.
 */
public class BalanceGroupConverter implements IDatasetRowTypeConverter<BalanceGroupRow> {

	/**
	 * Only the ReportQueryParam overload is implemented; this one always returns null.
	 */
	@Override
	public BalanceGroupRow convertTo(Context ctx, Row row) {
		return null;
	}

	@Override
	public BalanceGroupRow convertTo(ReportQueryParam param, Row row) {
		Map<Long, SubsidiaryAccount> acctMID2IDMap = (Map<Long, SubsidiaryAccount>) param.getCustomParam().get("acctMID2IDMap");
		List<String> flexFieldNames = (List<String>) param.getCustomParam().get(ContextKey.FLEX_FIELD_NAMES);
		List<Object> groupKeys = new ArrayList<>(8);
		BalanceGroupRow balanceGroupRow = new BalanceGroupRow();
		
		// Org
		Long orgId = row.getLong("org");
		balanceGroupRow.setOrgId(orgId);
		groupKeys.add(orgId);
		// Flex Field
		Tuple<String, Object>[] flexTuple = new Tuple[flexFieldNames.size()];
		for (int i = 0; i < flexFieldNames.size(); i++) {
			flexTuple[i] = Tuple.create(flexFieldNames.get(i), row.get(flexFieldNames.get(i)));
			groupKeys.add(row.get(flexFieldNames.get(i)));
		}
		balanceGroupRow.setFlexTuple(flexTuple);
		
		// Account
		Long acctMid = row.getLong("account");
		SubsidiaryAccount account = acctMID2IDMap.get(acctMid);
		// qpRpt is needed both by the helper on a miss and by the currency check below, which
		// dereferences it for every row, so the "queryParamRpt" entry must be present.
		QueryParamRpt qpRpt = (QueryParamRpt) param.getCustomParam().get("queryParamRpt");
		if(Objects.isNull(account)){
			SubsiDiaryHelper.addAcctMID2IDMap(param, row, acctMID2IDMap, qpRpt);
			account = acctMID2IDMap.get(acctMid);
		}
		balanceGroupRow.setAccountId(account.getId());
		balanceGroupRow.setAccountMasterId(acctMid);
		balanceGroupRow.setAccountNumber(account.getNumber());
		groupKeys.add(account.getNumber());
		// Currency
		Long currency = row.getLong("currency");
		// The currency id is stored on every group row even when it is left out of the key.
		balanceGroupRow.setCurrencyId(currency);
		// Like the subsidiary rows, the key carries the currency only when querying by currency.
		if (qpRpt.isQueryCurrency()) {
			groupKeys.add(currency);
		}
		
		balanceGroupRow.setPeriodId(row.getLong("period"));
		balanceGroupRow.setCount(row.getInteger("count"));
		// Example without currency: org 100, flex value 7 and account "1001" give "100_7_1001".
		balanceGroupRow.setGroupKey(Joiner.on("_").useForNull("_").join(groupKeys));
		return balanceGroupRow;
	}



}
