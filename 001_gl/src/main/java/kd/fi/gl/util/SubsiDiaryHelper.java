package kd.fi.gl.util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bd.business.service.PeriodService;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.ReportBalanceUtil;
import kd.fi.gl.report.export.constant.ContextKey;
import kd.fi.gl.report.subsidiary.SubsidiaryAccount;

/**
 * Helpers of the subsidiary-ledger style reports.
 */
public class SubsiDiaryHelper {

    /** The filter key set on a report filter when the report is exported rather than shown. */
    public static final String EXPORT_KEY = "isexport";

    /**
     * Whether the report runs for an export: then its flex filter items carry the sets of value ids
     * themselves instead of the selected base-data objects.
     */
    public static boolean isExport(FilterInfo filter) {
        // The key must be present before getBoolean is read; a filter without it is not an export.
        return filter != null && filter.containProp(EXPORT_KEY) && filter.getBoolean(EXPORT_KEY);
    }

    /** Puts under the row's account (a master id) the account version in force at the query's end. */
    public static void addAcctMID2IDMap(ReportQueryParam param, Row row, Map<Long, SubsidiaryAccount> acctMID2IDMap,
            QueryParamRpt qpRpt) {
        // Queries every time, even when the master is already in the map, and overwrites the
        // entry.
        Long masterId = row.getLong("account");
        acctMID2IDMap.put(masterId, loadAccount(param, qpRpt, masterId));
    }

    /**
     * Puts under the row's account (a version id) the version of its master in force at the query's
     * end, and keeps that version under the master id in the param's acctMID2IDMap.
     */
    @SuppressWarnings("unchecked")
    public static void queryLastVersionAccount(ReportQueryParam param, Row row, Map<Long, SubsidiaryAccount> acctID2MIDMap,
            QueryParamRpt qpRpt) {
        Long accountId = row.getLong("account");
        // The row holds a version id; its masterid ties together all versions of that account.
        DynamicObject account = QueryServiceHelper.queryOne("bd_accountview", "masterid", new QFilter("id", "=", accountId).toArray());
        if (account == null) {
            // An unknown version id stops the report with a business error.
            throw new KDBizException(String.format(ResManager.loadKDString("科目%s不存在。", "SubsiDiaryHelper_0", "fi-gl-common"), accountId));
        }
        // The master-to-version map lives in the param's custom params. Every call for the same
        // query shares it, so each master is loaded once.
        Map<Long, SubsidiaryAccount> mid2Id = (Map<Long, SubsidiaryAccount>) param.getCustomParam()
                .computeIfAbsent(ReportBalanceUtil.ACCT_MID2ID_MAP, k -> new HashMap<Long, SubsidiaryAccount>());
        // Versions of one master map to the same SubsidiaryAccount object.
        acctID2MIDMap.put(accountId, mid2Id.computeIfAbsent(account.getLong("masterid"), mid -> loadAccount(param, qpRpt, mid)));
    }

    /** The latest version of the master begun by the end of the query's end period (else its first one). */
    private static SubsidiaryAccount loadAccount(ReportQueryParam param, QueryParamRpt qpRpt, long masterId) {
        // A caller's name field, such as "fullname", is selected under the alias name, so the code
        // below reads "name" either way.
        Object nameField = param.getCustomParam().get(ContextKey.ACCOUNT_NAME_FIELD);
        // Without a query param or an end period, the current time is the reference date.
        Date date = qpRpt == null || qpRpt.getEndPeriod() == 0L ? TimeServiceHelper.now()
                : PeriodService.loadSingle(qpRpt.getEndPeriod()).getEndDate();
        DynamicObjectCollection versions = QueryServiceHelper.query("bd_accountview",
                "id, number, " + (nameField == null ? "name" : nameField) + " name, dc, startdate",
                new QFilter("masterid", "=", masterId).toArray(), "startdate desc");
        if (versions.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("科目%s没有版本。", "SubsiDiaryHelper_1", "fi-gl-common"), masterId));
        }
        DynamicObject account = versions.stream()
                .filter(v -> v.getDate("startdate") == null || !v.getDate("startdate").after(date))
                .findFirst().orElse(versions.get(versions.size() - 1));
        return new SubsidiaryAccount(account.getLong("id"), masterId, account.getString("number"),
                account.getString("name"), "-1".equals(account.getString("dc")) ? -1 : 1);
    }
}
