// Stand-in for the platform's report cache: query parameters kept per report page.
package kd.bos.entity.report;

public interface IReportCache {
    void setReportQueryParam(String pageId, ReportQueryParam param);

    ReportQueryParam getReportQueryParam(String pageId);
}
