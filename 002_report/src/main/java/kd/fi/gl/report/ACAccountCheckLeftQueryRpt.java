/*
 * Builds the left-hand detail data of the account check report: for the account chosen in
 * "account1" it reads balance rows between that account's reciprocal end-initialization period and
 * the selected end period, then keeps only rows with at least one non-zero column. query stores
 * the filter in a field, and getColumns later reads that stored filter to add the accountancy type
 * columns. queryLeftHgIDsFast assembles the balance query from fixed filters plus the filters,
 * select list and entity type built by FlexUtils.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.util.ACAccountCheckHelper;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.GLUtil;

import org.apache.commons.lang3.tuple.Triple;

/**
 * DESC    ACAccountCheck 科目核对报表 左侧明细数据查询
 */
public class ACAccountCheckLeftQueryRpt extends AbstractReportListDataPlugin {
    private static final Log LOG = LogFactory.getLog(ACAccountCheckLeftQueryRpt.class);

    /**
     * Set on each query call and read by getColumns, so columns reflect the filter of the most
     * recent query.
     */
    private FilterInfo filterInfo;

    private final IReciprocalService reciprocalService = GLServiceFactory.getService(IReciprocalService.class);

    @Override
    public DataSet query(ReportQueryParam param, Object selectedObj) throws Throwable {
        try {
            filterInfo = param.getFilter();
            PerformanceWatch watch = new PerformanceWatch(ACAccountCheckLeftQueryRpt.class, "ACAccountCheckLeftQueryRpt_query", false);
            watch.start("=====queryLeftHgIDsFast==");
            //查询本期数据集
            DataSet dataSet = queryLeftHgIDsFast(param);
            // 只保留任一列不为0的行
            List<String> dataSetCols = GLUtil.getDataSetCols(dataSet);

            // Joins every column into one OR expression, e.g. columns a and b give "a !=0  or b
            // !=0 ", so a row is dropped only when all its columns are zero.
            StringBuilder colFilter = new StringBuilder();
            int colSize = dataSetCols.size();
            for (int i = 0; i < colSize; i++) {
                colFilter.append(dataSetCols.get(i)).append(" !=0 ");
                if (i!=colSize -1){
                    colFilter.append(" or ");
                }
            }
            watch.stop();
            LOG.info("======ACAccountCheckLeftQueryRpt_watchShorw:{}======", watch.show());
            return dataSet.filter(colFilter.toString());
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new KDBizException(e, BosErrorCode.systemError);
        }
    }

    /**
     * Returns an empty data set whose only column is the boolean totalRow.
     */
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        // totalRow就是用于标识是否汇总行的布尔字段
        RowMeta rowMeta = new RowMeta(new Field[] { new Field("totalRow",DataType.BooleanType)});
        return Algo.create("").createDataSetBuilder(rowMeta).build();
    }

    /**
     * 根据过滤条件生成核算类型列
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        List<AbstractReportColumn> reportColumns = columns == null ? new ArrayList<>() : columns;
        ACAccountCheckHelper.createAccountancyTypeColumns(reportColumns, filterInfo);
        return reportColumns;
    }

    /**
     * 按所选科目、期间范围和辅助核算条件查询余额表
     */
    private DataSet queryLeftHgIDsFast(ReportQueryParam param) {
        FilterInfo filter = param.getFilter();

        // 过滤条件
        long org = filter.getLong("org");
        long booktypeId = filter.getLong("booktype");
        long accounttableId = filter.getLong("accounttable");
        DynamicObject period = filter.getDynamicObject("endperiod");

        List<QFilter> queryFilters = new ArrayList<QFilter>(8);
        queryFilters.add(new QFilter("org", "=", org));
        queryFilters.add(new QFilter("booktype", "=", booktypeId));
        queryFilters.add(new QFilter("accounttable", "=", accounttableId));
        // Upper bound of the period range; the lower bound is added once the end-initialization
        // period is known.
        queryFilters.add(new QFilter("period", "<=", period.getLong("id")));

        long accountMasterId = filter.getDynamicObject("account1").getLong("masterid");

        String initQuerySelect = "endinitperiod";
        // 查询所选科目的往来结束初始化期间
        try (DataSet initDataSet = reciprocalService.queryCurEndInitDataSet(this.getClass().getName(), org, booktypeId, accounttableId,
                (Long) period.getPkValue(),
                Collections.singleton(accountMasterId), initQuerySelect, null)) {
            // An account without an end-initialization record has no defined start period, so the
            // query stops with a business error.
            if (initDataSet.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("该科目还未结束往来余额初始化。", "ACAccountCheckLeftQueryRpt_0", "fi-gl-report", new Object[0]));
            }
            Row initRow = initDataSet.next();
            Long endInitPeriodId = initRow.getLong("endinitperiod");
            DynamicObject endInitPeriod = PeriodUtil.getPeriodByPeriodId(endInitPeriodId, "isadjustperiod,periodtype,enddate");
            if (endInitPeriod != null) {
                boolean isadjustperiod = endInitPeriod.getBoolean("isadjustperiod");
                // An adjustment period is swapped for the period of the same period type sharing
                // its end date; if several match, the loop leaves the id of the last one returned.
                if (isadjustperiod) {// 结束初始化期间为调整期时，改取同一结束日期对应的期间
                    Date enddate = endInitPeriod.getDate("enddate");
                    long periodTypeId = endInitPeriod.getDynamicObject("periodtype").getLong("id");
                    DynamicObjectCollection periodCollection = PeriodUtil.getPeriodByDate(enddate, "id", periodTypeId, false);
                    for (DynamicObject dyn : periodCollection) {
                        endInitPeriodId = dyn.getLong("id");
                    }
                }
            }
            // Combined with the earlier "<=" filter, this keeps periods from the
            // end-initialization period through the selected end period inclusive.
            queryFilters.add(new QFilter("period", ">=", endInitPeriodId));
        }
        queryFilters.add(new QFilter("account", "=", accountMasterId));

        String currency = filter.getString("currency");
        // Any value other than the two aggregate choices must be a numeric currency id, since it
        // is parsed with Long.valueOf.
        if (!"allcurrency".equals(currency) && !"basecurrency".equals(currency)) {
            // 非全部和本位币查询可以设置币别过滤
            queryFilters.add(new QFilter("currency", "=", Long.valueOf(currency)));
        }

        // 查询行数上限，可通过参数配置，默认10000
        int groupSizeLimit = BillParamUtil.getIntegerValue("83bfebc8000017ac",
                "kd.fi.gl.report.acaccountcheck.groupsizelimit", 10000);

        Triple<MainEntityType, List<QFilter>, List<String>> ormInfos = FlexUtils.buildDynamicORMAssistOnBalance(param,
                "gl_balance", true);

        List<String> selectList = ormInfos.getRight();
        // Each select item is cut at its first space, dropping any alias, and sorted descending;
        // for example "a.b x" becomes "a.b desc".
        String orderby = selectList.stream()
                .map(s -> s.split(" ")[0])
                .map(assval -> assval + " desc")
                .collect(Collectors.joining(", "));

        ORM orm = ORM.create();
        orm.setDataEntityType("gl_balance", ormInfos.getLeft());
        queryFilters.addAll(ormInfos.getMiddle());
        // The row limit caps the result at groupSizeLimit rows, and the ORM uses the flex entity
        // type registered just above for gl_balance.
        return orm.queryDataSet(ACAccountCheckLeftQueryRpt.class.getName(), "gl_balance",
                String.join(",", selectList),
                queryFilters.toArray(new QFilter[0]), orderby, groupSizeLimit, WithDistinctable.get());

    }
}
