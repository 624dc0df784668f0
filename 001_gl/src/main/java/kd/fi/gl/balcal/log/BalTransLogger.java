/*
 * Writes one gl_baltrans_log object per changed balance row. Each object takes the org, book type,
 * old and new account table and period from the context, plus the given table name, the row's id
 * and the change type. All of them are saved in one call.
 */
package kd.fi.gl.balcal.log;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.accountref.constant.AbstractBalData;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;

/**
 * Logs the balance rows an account-table switch changed (gl_baltrans_log): one row per changed
 * balance row, with its table, id and change type.
 */
public class BalTransLogger {

    public void recordBalTransData(SingleAccountRefContext context, String tableName, List<AbstractBalData> balDatas,
                                   ChangeType changeType) {
        // Read once so every log of the batch carries the same create time.
        Date now = TimeServiceHelper.now();
        DynamicObject[] logs = new DynamicObject[balDatas.size()];
        for (int i = 0; i < logs.length; i++) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("gl_baltrans_log");
            log.set("org", context.getOrgId());
            log.set("booktype", context.getBookTypeId());
            log.set("oldaccttab", context.getAcctTblRef().getOldAccountTableId());
            log.set("accounttable", context.getAcctTblRef().getNewAccountTableId());
            log.set("period", context.getPeriodId());
            log.set("tablename", tableName);
            log.set("dataid", balDatas.get(i).getId());
            // Stored as the constant's name, for example "delete".
            log.set("changetype", changeType.name());
            log.set("createtime", now);
            logs[i] = log;
        }
        // An empty list builds no objects and makes no save call.
        if (logs.length > 0) {
            SaveServiceHelper.save(logs);
        }
    }
}
