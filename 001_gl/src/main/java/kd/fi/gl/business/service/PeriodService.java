/*
 * Holds static period lookups for the general ledger. One method lists the periods that have
 * balance rows for an organization, book type and account, by querying t_bd_period with an
 * existence check on t_gl_balance. The other reads a period's end date from the cached bd_period
 * entity; the two share no state.
 */
package kd.fi.gl.business.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.constant.GLConstants;

public class PeriodService {

    /**
     * 取id小于initPeriodId，且id不小于startPeriod的所有有余额的期间。<br/>
     * 如果startPeriod为0，则起始期间取initPeriodId所在年度的起始期间，主要用于实时统计，非实时统计则传入n年起始期间，**包括n年起始期间**。
     * @param orgId 组织
     * @param bookTypeId 账簿类型
     * @param startPeriod 起始期间
     * @param initPeriodId 初始期间
     * @param acctId 科目
     * @return 期间Id
     */
    public static List<Long> getAvailablePeriodIds(Long orgId, Long bookTypeId, long startPeriod, Long initPeriodId, Long acctId){
        List<Long> availablePeriodIds = new ArrayList<>(12);

        SqlBuilder sql = new SqlBuilder();
        sql.append("select p.fid from t_bd_period p where p.fid < ?", initPeriodId);
        // With startPeriod 0, integer division then multiplication rounds initPeriodId down to a
        // multiple of GLConstants.TYPE_PERIOD_L, which the Javadoc treats as the year's first
        // period; this lower bound is inclusive, while initPeriodId itself is excluded.
        sql.append(" and p.fid >= ? ", startPeriod == 0L ? (initPeriodId / GLConstants.TYPE_PERIOD_L) * GLConstants.TYPE_PERIOD_L : startPeriod);
        sql.append("and exists (select 1 from t_gl_balance where forgid = ? ", orgId);
        sql.append(" and fbooktypeid = ? ", bookTypeId);
        // Ties the subquery to the outer row, so a period is kept only when a balance row exists
        // for it.
        sql.append(" and fperiodid = p.fid ");
        sql.append(" and faccountid = ? )", acctId);
        try (DataSet ds = DB.queryDataSet("PeriodUtil.getAvailablePeriod", DBRoute.of("fi"), sql)) {
            for (Row row : ds) {
                availablePeriodIds.add(row.getLong("fid"));
            }
        }
        return availablePeriodIds;
    }

    public static Date getEndDate(long period) {
        DynamicObject periodDO = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "enddate",
                new QFilter("id", "=", period).toArray());
        return periodDO.getDate("enddate");

    }


}
