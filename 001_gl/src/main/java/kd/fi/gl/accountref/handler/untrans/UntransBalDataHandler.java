/*
 * Gathers, for an undo, the ids of every new-table row of this org, book type and mapped new
 * account. gl_balance ids go into the context's delete list, and gl_acctbalance ids go into the
 * delete list of the account-summary context, each as an id-only row.
 */
package kd.fi.gl.accountref.handler.untrans;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accountref.constant.AbstractBalData;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;
import kd.fi.gl.accountref.handler.AbstractBalDataHandler;

/**
 * Undo of an account-table switch, GL balances: gathers the new table's balance rows (gl_balance) and
 * account-summary rows (gl_acctbalance) of the mapped new accounts for {@link UnTransSaveBalDataHandler}
 * to delete.
 */
public class UntransBalDataHandler extends AbstractBalDataHandler {

    @Override
    public void handle(SingleAccountRefContext context) {
        AccountTableRef accountTableRef = context.getAcctTblRef();
        // One filter set serves both entities. No period filter is applied, so rows of every
        // period match. The account condition uses the values of the old-to-new map, which are the
        // new accounts.
        QFilter[] filters = new QFilter[] {new QFilter("org", QCP.equals, context.getOrgId()),
                new QFilter("booktype", QCP.equals, context.getBookTypeId()),
                new QFilter("accounttable", QCP.equals, accountTableRef.getNewAccountTableId()),
                new QFilter("account", "in", accountTableRef.getAccountRef().getOldAndNewAccountRef().values())};
        addDeleteBalDatas(context.getDeleteBalDatas(), "gl_balance", filters);
        // getAcctSumBalCtx creates the child context on first use with the same book, period and
        // table ref, but it keeps its own delete list.
        addDeleteBalDatas(context.getAcctSumBalCtx().getDeleteBalDatas(), "gl_acctbalance", filters);
    }

    private void addDeleteBalDatas(List<AbstractBalData> deleteBalDatas, String entity, QFilter[] filters) {
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", filters)) {
            // The anonymous subclass is needed because AbstractBalData is abstract; only the id is
            // set, which is all that deletion by FID reads.
            AbstractBalData balData = new AbstractBalData() { };
            balData.setId(row.getLong("id"));
            deleteBalDatas.add(balData);
        }
    }
}
