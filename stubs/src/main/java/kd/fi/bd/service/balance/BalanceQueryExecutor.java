// Stand-in for the base-data module's balance query: gl_balance rows valid at a period, with the opening amounts of that period.
package kd.fi.bd.service.balance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BalanceQueryExecutor {

    private static final BalanceQueryExecutor INSTANCE = new BalanceQueryExecutor();
    private static final String ALGO = "kd.fi.bd.service.balance.BalanceQueryExecutor";
    private static final String[] HELPERS = {"bqe_period", "bqe_endfor", "bqe_endlocal"};

    public static BalanceQueryExecutor getInstance() {
        return INSTANCE;
    }

    /**
     * Balance rows of the orgs, book type and account table that are valid at startPeriodId (period &lt;= start &lt;
     * endperiod), one per record, with the selected columns. beginfor/beginlocal are the opening amounts of
     * startPeriodId: the row's own when it starts there, else its ending amounts.
     */
    public DataSet getBalance(String selectFields, Long[] orgIds, long bookTypeId, long accountTableId, long startPeriodId,
                              long endPeriodId, QueryParam p) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", Arrays.asList(orgIds)));
        filters.add(new QFilter("booktype", "=", bookTypeId));
        filters.add(new QFilter("accounttable", "=", accountTableId));
        filters.add(new QFilter("period", "<=", startPeriodId));
        filters.add(new QFilter("endperiod", ">", startPeriodId));
        if (p.getAccountFilter() != null || p.isOnlyLeafAcctBal()) {
            List<QFilter> acctFilters = new ArrayList<>(2);
            if (p.getAccountFilter() != null) {
                acctFilters.add(p.getAccountFilter());
            }
            if (p.isOnlyLeafAcctBal()) {
                acctFilters.add(new QFilter("isleaf", "=", true));
            }
            if (p.getAccountFilter() == null) {
                acctFilters.add(new QFilter("accounttable", "=", accountTableId));
            }
            Set<Long> masterIds = new HashSet<>();
            for (DynamicObject a : QueryServiceHelper.query("bd_accountview", "masterid", acctFilters.toArray(new QFilter[0]))) {
                masterIds.add(a.getLong("masterid"));
            }
            filters.add(new QFilter("account", "in", masterIds));
        }
        if (p.getCurrencyIds() != null && p.getCurrencyIds().length > 0) {
            filters.add(new QFilter("currency", "in", Arrays.asList(p.getCurrencyIds())));
        }
        if (p.getAssGrpIds() != null) {
            filters.add(new QFilter("assgrp", "in", p.getAssGrpIds()));
        }
        if (p.getCustomFilter() != null) {
            filters.addAll(p.getCustomFilter());
        }
        String select = selectFields + ", period " + HELPERS[0] + ", endfor " + HELPERS[1] + ", endlocal " + HELPERS[2];
        ORM orm = ORM.create();
        if (p.getBalEntityType() != null) {
            orm.setDataEntityType("gl_balance", p.getBalEntityType());
        }
        try (DataSet raw = orm.queryDataSet(ALGO, "gl_balance", select, filters.toArray(new QFilter[0]))) {
            String[] names = raw.getRowMeta().getFieldNames();
            int n = names.length - HELPERS.length;
            Field[] fields = new Field[n];
            int beginFor = -1;
            int beginLocal = -1;
            for (int i = 0; i < n; i++) {
                fields[i] = new Field(names[i], raw.getRowMeta().getDataType(i));
                if ("beginfor".equalsIgnoreCase(names[i])) {
                    beginFor = i;
                } else if ("beginlocal".equalsIgnoreCase(names[i])) {
                    beginLocal = i;
                }
            }
            DataSetBuilder builder = Algo.create(ALGO).createDataSetBuilder(new RowMeta(fields));
            for (Row row : raw) {
                Object[] values = new Object[n];
                for (int i = 0; i < n; i++) {
                    values[i] = row.get(i);
                }
                if (row.getLong(HELPERS[0]) != startPeriodId) {
                    if (beginFor >= 0) {
                        values[beginFor] = row.getBigDecimal(HELPERS[1]);
                    }
                    if (beginLocal >= 0) {
                        values[beginLocal] = row.getBigDecimal(HELPERS[2]);
                    }
                }
                builder.append(values);
            }
            return builder.build();
        }
    }
}
