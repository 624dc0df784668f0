package kd.fi.gl.tools;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.gl.tools.dao.ReplaceRecordDAO;

/**
 * The usual finder: every t_gl_assist value held by more than one row keeps its lowest id, and
 * the other ids of that value are merged into it.
 */
public class DuplicateAssistIdFinder implements IAssistIdFinder {

    @Override
    public void prepareReplaceAssistIds() {
        Map<Long, Long> removeToReplace = new LinkedHashMap<>();
        String sql = "select fid, fvalue from t_gl_assist where fvalue in "
                + "(select fvalue from t_gl_assist group by fvalue having count(1) > 1) order by fvalue, fid";
        try (DataSet ds = DB.queryDataSet("DuplicateAssistIdFinder", DBRoute.of("fi"), sql)) {
            String value = null;
            long keepId = 0L;
            while (ds.hasNext()) {
                Row row = ds.next();
                String curValue = row.getString("fvalue");
                long id = row.getLong("fid");
                if (!curValue.equals(value)) {
                    value = curValue;
                    keepId = id;
                } else {
                    removeToReplace.put(id, keepId);
                }
            }
        }
        ReplaceRecordDAO.insert(removeToReplace);
    }
}
