// Stand-in for the platform's batch information of a report query: the rows of the current batch.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.Row;

public interface IReportBatchQueryInfo {
    List<Row> getCurrentBatchRows();
}
