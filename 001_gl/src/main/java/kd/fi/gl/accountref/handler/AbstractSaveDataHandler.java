package kd.fi.gl.accountref.handler;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;

/**
 * A step of an account-table switch that writes the rows gathered in the context.
 */
public abstract class AbstractSaveDataHandler {

    public abstract void handle(SingleAccountRefContext context);

    /** Runs sql once per parameter set, as one batch. */
    protected void patchExecute(String sql, List<Object[]> params) {
        // Every statement goes to the gl route, whichever table the sql names.
        DB.executeBatch(DBRoute.of("gl"), sql, params);
    }
}
