package kd.fi.gl.tools.dao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * The log of every reference the assist merge rewrote: table, field, row key, old (remove) and
 * new (replace) assist id, and the time.
 */
public class ReplaceLogDAO {

    public static final String TABLE = "t_gl_assist_replace_log";

    private static final DBRoute ROUTE = DBRoute.of("fi");

    private ReplaceLogDAO() {
    }

    public static void createTable() {
        // IF NOT EXISTS makes repeated calls harmless; an existing table is left as it is,
        // whatever its columns.
        DB.execute(ROUTE, "CREATE TABLE IF NOT EXISTS " + TABLE + " (FID BIGINT NOT NULL PRIMARY KEY, "
                + "FTABLENAME VARCHAR(100), FFIELDNAME VARCHAR(100), FPK BIGINT, FREMOVEID BIGINT, FREPLACEID BIGINT, "
                + "FCREATETIME TIMESTAMP)");
    }

    /** Writes the records, in the caller's transaction when one is open. */
    public static void insert(List<AssistReplaceLogVO> logs) {
        // Returns before genLongIds, so no ids are taken for nothing.
        if (logs == null || logs.isEmpty()) {
            return;
        }
        // One id per log, matched by position: ids[i] belongs to logs.get(i).
        long[] ids = DB.genLongIds(TABLE, logs.size());
        // All records written by one call share one FCREATETIME.
        Date now = new Date();
        List<Object[]> params = new ArrayList<>(logs.size());
        for (int i = 0; i < logs.size(); i++) {
            AssistReplaceLogVO log = logs.get(i);
            params.add(new Object[]{ids[i], log.getTableName(), log.getFieldName(), log.getPk(), log.getRemoveId(),
                    log.getReplaceId(), now});
        }
        DB.executeBatch(ROUTE, "insert into " + TABLE
                + " (FID, FTABLENAME, FFIELDNAME, FPK, FREMOVEID, FREPLACEID, FCREATETIME) values (?, ?, ?, ?, ?, ?, ?)", params);
    }
}
