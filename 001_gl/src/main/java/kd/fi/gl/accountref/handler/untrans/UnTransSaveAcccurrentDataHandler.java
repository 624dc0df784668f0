package kd.fi.gl.accountref.handler.untrans;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.gl.accountref.constant.AbstractBalData;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;
import kd.fi.gl.accountref.handler.SaveAcccurrentDataHandler;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;

/**
 * Undo of an account-table switch, reciprocal records: deletes the copies the switch made in the new
 * table and reopens the old rows it closed, both as gathered by {@link UntransAcccurrentDataHandler}.
 */
public class UnTransSaveAcccurrentDataHandler extends SaveAcccurrentDataHandler {

    private static final String DELETE_NEWACCT_SQL = "DELETE FROM T_GL_ACCCURRENT WHERE FID=?";

    @Override
    public void handle(SingleAccountRefContext context) {
        // The copies are deleted before the old rows are reopened.
        List<Object[]> deleteParams = new ArrayList<>(context.getExistNewAcctBalDatas().size());
        for (AbstractBalData newBalData : context.getExistNewAcctBalDatas().values()) {
            deleteParams.add(new Object[] {newBalData.getId()});
        }
        execute(DELETE_NEWACCT_SQL, deleteParams);

        Date date = TimeServiceHelper.now();
        List<Object[]> updateParams = new ArrayList<>(context.getOldBalDatas().size());
        for (AbstractBalData oldBalData : context.getOldBalDatas()) {
            // Parameters follow UPDATE_OLDACCT_SQL's placeholders: current time, open end date,
            // row id.
            updateParams.add(new Object[] {date, BalanceTransferUtils.getEndDate(), oldBalData.getId()});
        }
        execute(UPDATE_OLDACCT_SQL, updateParams);
    }

    /** Runs the parameter sets in batches of SPLIT_EXECUTE_COUNT. */
    private void execute(String sql, List<Object[]> params) {
        // E.g. with a count of 1000, 2500 sets go as 1000, 1000 and 500; an empty list runs no
        // batch.
        for (int from = 0; from < params.size(); from += SPLIT_EXECUTE_COUNT) {
            patchExecute(sql, params.subList(from, Math.min(params.size(), from + SPLIT_EXECUTE_COUNT)));
        }
    }
}
