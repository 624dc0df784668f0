package kd.fi.gl.reciprocal.datarepair.service;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;

/**
 * 往来数据检查与修复单元: the check lists the faulty rows, the repair mends the selected ones (a
 * non-empty result is a prompt to show).
 */
public abstract class AbstractDataCheckAndRepairService {

    /**
     * Returns an empty string when there is nothing to tell the user.
     */
    public abstract String repairSelected(String checkType, List<Long> selectedIds);

    /**
     * Repairs every row the check finds under the report's filter.
     */
    public abstract String repairByCondition(ReportQueryParam param);

    public abstract DataSet queryCheckDataSet(ReportQueryParam param);

    public abstract List<AbstractReportColumn> getColums(List<AbstractReportColumn> columns);
}
