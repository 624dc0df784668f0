package kd.fi.gl.tools.dao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;

/**
 * The replace records of the assist merge: which assist id (FREMOVEID) is merged into which
 * (FREPLACID), with the time the pair was recorded.
 */
public class ReplaceRecordDAO {

    public static final String TABLE = "t_gl_assist_replace_record";

    private static final DBRoute ROUTE = DBRoute.of("fi");

    private ReplaceRecordDAO() {
    }

    public static void createTable() {
        // The table has no key or unique index, so recording the same pair twice stores two rows.
        DB.execute(ROUTE, "CREATE TABLE IF NOT EXISTS " + TABLE
                + " (FREMOVEID BIGINT NOT NULL, FREPLACID BIGINT NOT NULL, FCREATETIME TIMESTAMP NOT NULL)");
    }

    /**
     * Records the pairs remove id -> replace id. A pair merging an id into itself, or a chain (a
     * replace id that is also a remove id), is refused before anything is written.
     */
    public static void insert(Map<Long, Long> removeToReplaceIds) {
        if (removeToReplaceIds == null || removeToReplaceIds.isEmpty()) {
            return;
        }
        // One time for the whole batch; list with a beginDate taken before this call returns all
        // of it.
        Date now = new Date();
        List<Object[]> params = new ArrayList<>(removeToReplaceIds.size());
        for (Map.Entry<Long, Long> pair : removeToReplaceIds.entrySet()) {
            Long removeId = pair.getKey();
            Long replaceId = pair.getValue();
            // Every pair is checked before executeBatch, so one bad pair writes none of them.
            if (removeId == null || replaceId == null || removeId.equals(replaceId)) {
                throw new KDBizException(String.format(ResManager.loadKDString("维度替换记录无效：%1$s -> %2$s。",
                        "ReplaceRecordDAO_0", "fi-gl-common"), removeId, replaceId));
            }
            // Example: {7 -> 5, 5 -> 3} is refused, since 5 is both a replace id and a remove id.
            // Only pairs in this map are compared; rows already in the table are not.
            if (removeToReplaceIds.containsKey(replaceId)) {
                throw new KDBizException(String.format(ResManager.loadKDString("维度替换记录成链：%1$s -> %2$s -> %3$s。",
                        "ReplaceRecordDAO_1", "fi-gl-common"), removeId, replaceId, removeToReplaceIds.get(replaceId)));
            }
            params.add(new Object[]{removeId, replaceId, now});
        }
        DB.executeBatch(ROUTE, "insert into " + TABLE + " (FREMOVEID, FREPLACID, FCREATETIME) values (?, ?, ?)", params);
    }

    /** The pairs recorded at or after beginDate, ordered by replace id (columns FREMOVEID, FREPLACID). */
    public static DataSet list(Date beginDate) {
        // beginDate is inclusive. Ordering by FREPLACID, then FREMOVEID, keeps all pairs with one
        // target together.
        return DB.queryDataSet("ReplaceRecordDAO.list", ROUTE,
                "select FREMOVEID, FREPLACID from " + TABLE + " where FCREATETIME >= ? order by FREPLACID, FREMOVEID",
                new Object[]{beginDate});
    }
}
