// Stand-in for the platform's report cache manager: one in-process cache.
package kd.bos.entity.report;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReportCacheManager {
    private static final ReportCacheManager INSTANCE = new ReportCacheManager();
    private final Map<String, ReportQueryParam> params = new ConcurrentHashMap<>();
    private final IReportCache cache = new IReportCache() {
        public void setReportQueryParam(String pageId, ReportQueryParam param) {
            params.put(pageId, param);
        }

        public ReportQueryParam getReportQueryParam(String pageId) {
            return params.get(pageId);
        }
    };

    public static ReportCacheManager getInstance() {
        return INSTANCE;
    }

    public IReportCache getCache() {
        return cache;
    }
}
