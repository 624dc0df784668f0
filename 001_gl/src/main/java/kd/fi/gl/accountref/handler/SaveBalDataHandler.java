package kd.fi.gl.accountref.handler;

import java.util.ArrayList;
import java.util.List;

import kd.fi.gl.accountref.constant.AbstractBalData;
import kd.fi.gl.balcal.log.BalTransLogger;

/**
 * Writes the GL balance rows of an account-table switch and logs each change.
 */
public abstract class SaveBalDataHandler extends AbstractSaveDataHandler {

    /**
     * One logger per handler instance.
     */
    protected final BalTransLogger balLogger = new BalTransLogger();

    /** Deletes the rows from the table by id. */
    protected void deleteBalData(List<AbstractBalData> balDatas, String tableName) {
        List<Object[]> params = new ArrayList<>(balDatas.size());
        for (AbstractBalData balData : balDatas) {
            params.add(new Object[] {balData.getId()});
        }
        // All ids go in one batch; a row whose id is null matches nothing.
        patchExecute("DELETE FROM " + tableName + " WHERE FID = ?", params);
    }
}
