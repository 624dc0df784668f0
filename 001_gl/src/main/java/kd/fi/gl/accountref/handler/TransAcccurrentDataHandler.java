package kd.fi.gl.accountref.handler;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accountref.constant.AbstractBalData;
import kd.fi.gl.accountref.constant.AcccurrentData;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;

/**
 * Turns the old records gathered by {@link AcccurrentDataHandler} into the new table's records:
 * each old record is closed at the switch date, and its copy (same master id) on the mapped new
 * account is in force from that date on. Where the voucher entry's assist group was read (the new
 * account checks an assist item the old one did not), the copy takes it.
 */
public class TransAcccurrentDataHandler extends AbstractBalDataHandler {

    @Override
    public void handle(SingleAccountRefContext context) {
        AccountTableRef ref = context.getAcctTblRef();
        // New ids are gathered first so their master ids are read in a single query.
        Set<Long> newAcctIds = new HashSet<>();
        for (AbstractBalData old : context.getOldBalDatas()) {
            newAcctIds.add(ref.getNewAccountId(((AcccurrentData) old).getAcctPKId()));
        }
        Map<Long, Long> newMasterIds = new HashMap<>();
        QueryServiceHelper.query("bd_accountview", "id, masterid", new QFilter("id", "in", newAcctIds).toArray())
                .forEach(row -> newMasterIds.put(row.getLong("id"), row.getLong("masterid")));
        Date date = context.getDate();
        Map<Long, Long> vchAssgrps = context.getVchEntryAndAssgrpMap();
        for (AbstractBalData oldData : context.getOldBalDatas()) {
            AcccurrentData old = (AcccurrentData) oldData;
            // The copy still holds the old record's id and master id.
            AcccurrentData data = (AcccurrentData) old.copy();
            data.setAcctPKId(ref.getNewAccountId(old.getAcctPKId()));
            // Null when the new account is not in bd_accountview.
            data.setAcctMasterId(newMasterIds.get(data.getAcctPKId()));
            // The old group stays unless the entry is in the map; a mapped null also replaces it.
            data.setAssgrpId(vchAssgrps.getOrDefault(old.getVchEntryId(), old.getAssgrpId()));
            // The copy opens on the very date the old record closes, so with the start-inclusive,
            // end-exclusive rule exactly one of them is in force on any date.
            data.setEffectivedate(date);
            data.setUneffectivedate(BalanceTransferUtils.getEndDate());
            // Changed in place in the context's list, so the save step writes the closing.
            old.setUneffectivedate(date);
            context.getInsertBalDatas().add(data);
        }
    }
}
