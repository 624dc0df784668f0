// Stand-in for the platform's report query parameter: the filter, custom parameters and batch info.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ReportQueryParam implements Serializable {
    private FilterInfo filter = new FilterInfo();
    private final Map<String, Object> customParam = new HashMap<>();
    private transient IReportBatchQueryInfo batchInfo;

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    /** The current batch; a query run in one piece has no batch rows. */
    public IReportBatchQueryInfo byBatchInfo() {
        return batchInfo != null ? batchInfo : ArrayList::new;
    }

    public void setByBatchInfo(IReportBatchQueryInfo batchInfo) {
        this.batchInfo = batchInfo;
    }
}
