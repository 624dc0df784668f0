/*
 * Loads reciprocal (acccurrent) data for an untransfer into the shared context in two passes. Rows
 * of the old account table, up to the previous period, become old balance data. Rows of the new
 * account table become existing new data, keyed by balance key. Each pass first turns account ids
 * into master ids through bd_accountview. It then passes an org, account table and period
 * parameter, plus a list of filters, to the reciprocal service.
 */
package kd.fi.gl.accountref.handler.untrans;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accountref.constant.AcccurrentData;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;
import kd.fi.gl.accountref.handler.AcccurrentDataHandler;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.PeriodService;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.reciprocal.vo.AcccuQueryParam;

public class UntransAcccurrentDataHandler extends AcccurrentDataHandler {
    /**
     * The reciprocal query service is looked up once per handler instance through the GL service
     * factory.
     */
    private final IReciprocalService reciprocalService = GLServiceFactory.getService(IReciprocalService.class);
    @Override
    public void handle(SingleAccountRefContext context) {
        // Old-table rows are built with the third argument true and added as old balance data;
        // try-with-resources closes the DataSet after iteration.
        try (DataSet dSet = queryOldAcccurrentData(context)) {

            for (Row row : dSet) {
                AcccurrentData acccurrentData = this.buildAcccurrentData(context, row, true);
                context.addOldBalData(acccurrentData);
            }
        }

        // New-table rows are built with the third argument false and stored under the key that
        // getBalKey derives from the same row.
        try (DataSet resultSet = queryNewAcccurrentData(context)) {
            for (Row row : resultSet) {
                AcccurrentData balData = this.buildAcccurrentData(context, row, false);
                context.addExistNewAcctBalDatas(getBalKey(row), balData);
            }
        }
    }

    private DataSet queryOldAcccurrentData(SingleAccountRefContext context) {
        List<QFilter> filters = getOldAcccurrentFilter(context);
        // 得到要转出科目的masterid
        Set<Long> acctMasterIdSet = new HashSet<>(1024);
        // The reciprocal query takes account master ids, not account ids, so each old account id
        // is looked up in bd_accountview for its masterid.
        try (DataSet acctSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".account", "bd_accountview",
                "id,masterid",
                new QFilter[] { new QFilter("id", "in", context.getOldAccountIds()) }, null)) {
            for (Row row : acctSet) {
                acctMasterIdSet.add(row.getLong("masterid"));
            }
        }
        AcccuQueryParam acccuQueryParam = new AcccuQueryParam().setOrgId(context.getOrgId())
                .setAccountTableId(context.getAcctTblRef().getOldAccountTableId())
                .setPeriodId(context.getPrePeriodId())
                .setAccountMIdList(acctMasterIdSet);
        return reciprocalService.queryAcccuDataSet(this.getClass().getName(), acccuQueryParam, filters,
                SELECT_FIELDS, null);
    }

    private List<QFilter> getOldAcccurrentFilter(SingleAccountRefContext context) {
        Long prePeriodId = context.getPrePeriodId();

        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", QCP.equals, context.getOrgId()));
        filters.add(new QFilter("booktype", QCP.equals, context.getBookTypeId()));
        filters.add(new QFilter("accounttable", QCP.equals, context.getAcctTblRef().getOldAccountTableId()));
        // Two bounds combine here: for previous period P the filters give period <= P and
        // bookeddate <= the end date of P, so a row of an earlier period booked after P ends is
        // still excluded.
        filters.add(new QFilter("period", QCP.less_equals, prePeriodId));

        Date endDate = PeriodService.getEndDate(prePeriodId);
        filters.add(new QFilter("bookeddate", QCP.less_equals, endDate));
        // Only rows whose uneffectivedate equals the context date are selected.
        filters.add(new QFilter("uneffectivedate", QCP.equals, context.getDate()));
        return filters;
    }

    private DataSet queryNewAcccurrentData(SingleAccountRefContext context) {
        List<QFilter> filters = getNewAcccurrentFilter(context);

        AccountTableRef accountTableRef = context.getAcctTblRef();

        // Old account ids with no mapping in the account table ref are skipped, so the new-side
        // master ids cover only mapped accounts.
        Set<Long> newAccountIds = new HashSet<>(1024);
        for (Long oldAccountId : context.getOldAccountIds()) {
            Long newAccountId = accountTableRef.getNewAccountId(oldAccountId);
            if (newAccountId != null) {
                newAccountIds.add(newAccountId);
            }
        }
        Set<Long> acctMasterIdSet = new HashSet<>(1024);
        try (DataSet acctSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".account", "bd_accountview",
                "id,masterid",
                new QFilter[] { new QFilter("id", "in", newAccountIds) }, null)) {
            for (Row row : acctSet) {
                acctMasterIdSet.add(row.getLong("masterid"));
            }
        }
        // Unlike the old side, this query uses the new account table and the current period rather
        // than the previous one.
        AcccuQueryParam acccuQueryParam = new AcccuQueryParam().setOrgId(context.getOrgId())
                .setAccountTableId(accountTableRef.getNewAccountTableId())
                .setPeriodId(context.getPeriodId())
                .setAccountMIdList(acctMasterIdSet);
        DataSet dSet = reciprocalService.queryAcccuDataSet(this.getClass().getName(), acccuQueryParam, filters,
                SELECT_FIELDS, null);
        // Keeps only rows whose id differs from masterid; rows where the two are equal never reach
        // handle.
        return dSet.filter("id!=masterid");
    }

    private List<QFilter> getNewAcccurrentFilter(SingleAccountRefContext context) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", QCP.equals, context.getOrgId()));
        filters.add(new QFilter("booktype", QCP.equals, context.getBookTypeId()));
        filters.add(new QFilter("accounttable", QCP.equals, context.getAcctTblRef().getNewAccountTableId()));
        // New-table rows must have an uneffectivedate equal to the utility's end date rather than
        // the context date, and no period or booked-date filter is added here.
        filters.add(new QFilter("uneffectivedate", QCP.equals, BalanceTransferUtils.getEndDate()));
        return filters;
    }
}
