package kd.fi.gl.tools;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.gl.tools.dao.ReplaceRecordDAO;

/**
 * The tool's own finder: each t_gl_assist row whose FVALUE repeats another's is merged into the
 * lowest id with that value. These are the duplicates that fixUniqueIndex's unique index refuses.
 */
public class DuplicateAssistIdFinder implements IAssistIdFinder {

    @Override
    public void prepareReplaceAssistIds() {
        Map<Long, Long> removeToReplaceIds = new HashMap<>(8);
        // Example: ids 5, 7 and 9 with one FVALUE give 7 -> 5 and 9 -> 5. The lowest id is never a
        // remove id, so no chains arise. Rows with a null FVALUE never match the join and are left
        // alone.
        try (DataSet ds = DB.queryDataSet(getClass().getName(), DBRoute.of("fi"),
                "select a.fid, k.fid freplaceid from t_gl_assist a join (select fvalue, min(fid) fid from t_gl_assist "
                        + "group by fvalue) k on a.fvalue = k.fvalue where a.fid <> k.fid")) {
            for (Row row : ds) {
                removeToReplaceIds.put(row.getLong("fid"), row.getLong("freplaceid"));
            }
        }
        // An empty map writes nothing.
        ReplaceRecordDAO.insert(removeToReplaceIds);
    }
}
