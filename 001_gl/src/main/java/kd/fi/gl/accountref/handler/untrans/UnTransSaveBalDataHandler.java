/*
 * Deletes balance rows for an untransfer. The context's delete list is removed from T_GL_BALANCE
 * and then logged as deletions. The account-summary context's delete list is logged first and then
 * removed from T_GL_ACCTBALANCE.
 */
package kd.fi.gl.accountref.handler.untrans;

import java.util.List;

import kd.fi.gl.accountref.constant.AbstractBalData;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;
import kd.fi.gl.accountref.handler.SaveBalDataHandler;
import kd.fi.gl.balcal.log.ChangeType;

public class UnTransSaveBalDataHandler extends SaveBalDataHandler {

    @Override
    public void handle(SingleAccountRefContext context) {
        List<AbstractBalData> deleteBalDatas = context.getDeleteBalDatas();
        deleteBalData(deleteBalDatas, "T_GL_BALANCE");
        balLogger.recordBalTransData(context, "T_GL_BALANCE", deleteBalDatas, ChangeType.delete);

        List<AbstractBalData> deleteAccBalDatas = context.getAcctSumBalCtx().getDeleteBalDatas();
        balLogger.recordBalTransData(context, "T_GL_ACCTBALANCE", deleteAccBalDatas, ChangeType.delete);
        deleteBalData(deleteAccBalDatas, "T_GL_ACCTBALANCE");
    }
}
