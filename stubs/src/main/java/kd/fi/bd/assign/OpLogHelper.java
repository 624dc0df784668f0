// Stand-in for the base-data module's operation-log writer: writes the entries to the platform log (stderr).
package kd.fi.bd.assign;

import java.util.List;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OpLogHelper {
    private static final Log LOG = LogFactory.getLog(OpLogHelper.class);

    /** Writes every entry as one operation-log line; an empty or null list writes nothing. */
    public void addBatchOperateLog(List<AppLogInfo> logs) {
        if (logs == null) {
            return;
        }
        for (AppLogInfo info : logs) {
            String keyWord = info instanceof OpLogAppInfo ? ((OpLogAppInfo) info).getKeyWord() : null;
            LOG.info("oplog app={} object={} time={} op={} key={} desc={}", info.getBizAppID(), info.getBizObjID(), info.getOpTime(),
                    info.getOpName(), keyWord, info.getOpDescription());
        }
    }
}
