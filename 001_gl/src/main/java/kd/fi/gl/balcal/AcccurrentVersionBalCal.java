/*
 * Copies reciprocal records that are still open in the old account table of one period over to the
 * new table, then closes the originals. It first maps the accounts and reads the switch date from
 * the enable period. Then it selects the open records, copies each through an insert-select with
 * five columns replaced, and cuts the originals off at the switch date. The returned mapped master
 * ids let the caller follow a later switch from the new table.
 */
package kd.fi.gl.balcal;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;

/**
 * The account-table versions of reciprocal records (gl_acccurrent). A record of a period before a
 * switch that is still in force in the old table (uneffectivedate = the end date, e.g. just made
 * from a voucher of that period) is closed at the switch date and copied into the new table from
 * that date on: same master id, the account mapped through the account-table mapping
 * (bd_accounttableref), the same amounts and balances. Balance updates go by master id, so the
 * versions stay in step afterwards.
 */
public class AcccurrentVersionBalCal extends AbstractCalculatorVersionBal {

    private static final String ENTITY = "gl_acccurrent";

    @Override
    protected Set<Long> transfer(long orgId, long bookTypeId, long oldTableId, long newTableId, long enablePeriodId,
            long periodId, Set<Long> acctMasterIds) {
        // Looked up once and used twice: for the returned ids and for each copied record's
        // account.
        Map<Long, Long> accountMap = mapAccounts(oldTableId, newTableId, acctMasterIds);
        Set<Long> newMasterIds = new HashSet<>();
        // Accounts without a mapping row keep their own id. For example, the mapping {101→201}
        // turns {101, 102} into {201, 102}, and two old accounts mapped to one new account
        // collapse into a single entry.
        acctMasterIds.forEach(a -> newMasterIds.add(accountMap.getOrDefault(a, a)));
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate",
                new QFilter[] {new QFilter("id", "=", enablePeriodId)});
        // Without a begin date there is no switch date to write, so nothing is copied. The mapped
        // ids are still returned so carryOver goes on with the next table.
        if (period == null || period.getDate("begindate") == null) {
            return newMasterIds;
        }
        Date switchDate = period.getDate("begindate");
        MainEntityType type = EntityMetadataCache.getDataEntityType(ENTITY);
        // Physical column names come from the entity metadata, so both the select and the copy SQL
        // follow the entity's real columns.
        Map<String, String> col = columns(type);
        DBRoute route = DBRoute.of(type.getDBRouteKey());
        // Values are added in the same order as the placeholders appended to select; the account
        // placeholders come last.
        List<Object> params = new ArrayList<>();
        StringBuilder select = new StringBuilder("select ").append(col.get("id")).append(" id, ").append(col.get("account"))
                .append(" account from ").append(type.getAlias()).append(" where ").append(col.get("org")).append(" = ? and ")
                .append(col.get("booktype")).append(" = ? and ").append(col.get("accounttable")).append(" = ? and ")
                .append(col.get("period")).append(" = ? and ").append(col.get("uneffectivedate")).append(" = ? and ")
                .append(col.get("account")).append(" in (");
        params.add(orgId);
        params.add(bookTypeId);
        params.add(oldTableId);
        params.add(periodId);
        // Only records whose uneffectivedate equals this end value are taken, which is the same
        // value written to the copies below.
        params.add(BalanceTransferUtils.getEndDate());
        int i = 0;
        for (Long acct : acctMasterIds) {
            // Adds one placeholder per account. carryOver calls this only with a non-empty set, so
            // the in-list always has at least one entry.
            select.append(i++ == 0 ? "?" : ",?");
            params.add(acct);
        }
        select.append(")");
        // Each element is {record id, account id}. The record id feeds both the copy's where
        // clause and the close update.
        List<long[]> open = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet(getClass().getName(), route, select.toString(), params.toArray())) {
            for (Row row : ds) {
                open.add(new long[] {row.getLong("id"), row.getLong("account")});
            }
        }
        // With no open record there is nothing to copy or close, but the mapped ids still go back
        // to the caller.
        if (open.isEmpty()) {
            return newMasterIds;
        }
        // insert into t (c1..cn) select ?, c2.. from t where pk = ?, with the id, table, account and dates replaced
        List<String> names = new ArrayList<>(col.keySet());
        StringBuilder insert = new StringBuilder("insert into ").append(type.getAlias()).append(" (");
        StringBuilder values = new StringBuilder(" select ");
        // The insert column list and the select list both follow the order of names. The five
        // replaced columns become placeholders, and every other column is read from the source
        // row.
        for (int k = 0; k < names.size(); k++) {
            String name = names.get(k);
            insert.append(k == 0 ? "" : ", ").append(col.get(name));
            boolean replaced = name.equals("id") || name.equals("accounttable") || name.equals("account")
                    || name.equals("effectivedate") || name.equals("uneffectivedate");
            values.append(k == 0 ? "" : ", ").append(replaced ? "?" : col.get(name));
        }
        insert.append(")").append(values).append(" from ").append(type.getAlias()).append(" where ").append(col.get("id"))
                .append(" = ?");
        // Fetches one new id per copy in a single call; copy r takes newIds[r].
        long[] newIds = DB.genLongIds(type.getAlias(), open.size());
        List<Object[]> inserts = new ArrayList<>(open.size());
        List<Object[]> closes = new ArrayList<>(open.size());
        for (int r = 0; r < open.size(); r++) {
            long[] rec = open.get(r);
            List<Object> p = new ArrayList<>();
            // Values are added only for replaced names, in name order, so they line up with the
            // select's placeholders. The source id is appended last for the where clause.
            for (String name : names) {
                switch (name) {
                    case "id":
                        p.add(newIds[r]);
                        break;
                    case "accounttable":
                        p.add(newTableId);
                        break;
                    case "account":
                        // Mapped per record with the same fallback as the returned set, so copies
                        // and returned ids agree.
                        p.add(accountMap.getOrDefault(rec[1], rec[1]));
                        break;
                    case "effectivedate":
                        p.add(switchDate);
                        break;
                    case "uneffectivedate":
                        p.add(BalanceTransferUtils.getEndDate());
                        break;
                    default:
                        break;
                }
            }
            p.add(rec[0]);
            inserts.add(p.toArray());
            // Each close pairs the switch date with the source id, matching the update's two
            // placeholders.
            closes.add(new Object[] {switchDate, rec[0]});
        }
        // Copies are written first, then each original's uneffectivedate is set to the switch
        // date. The old record then holds up to the switch and the copy holds from it on.
        DB.executeBatch(route, insert.toString(), inserts);
        DB.executeBatch(route, "update " + type.getAlias() + " set " + col.get("uneffectivedate") + " = ? where "
                + col.get("id") + " = ?", closes);
        return newMasterIds;
    }

    /** Old account master id to the new table's account master id, from the account-table mapping. */
    private static Map<Long, Long> mapAccounts(long oldTableId, long newTableId, Set<Long> acctMasterIds) {
        // Only mapping entries of this table pair and these accounts are read. If an old account
        // appears in several entries, the last row read wins.
        Map<Long, Long> map = new HashMap<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet(AcccurrentVersionBalCal.class.getName(), "bd_accounttableref",
                "mappingentry.oldaccount.masterid oldaccount, mappingentry.newaccount.masterid newaccount",
                new QFilter[] {new QFilter("oldacttable", "=", oldTableId), new QFilter("newacttable", "=", newTableId),
                    new QFilter("mappingentry.oldaccount.masterid", "in", acctMasterIds)}, null)) {
            for (Row row : ds) {
                map.put(row.getLong("oldaccount"), row.getLong("newaccount"));
            }
        }
        return map;
    }

    /** Property name to column, for the entity's own (non-entry) properties, in declaration order. */
    private static Map<String, String> columns(MainEntityType type) {
        // Insertion order matters: the copy SQL pairs insert and select columns by iterating this
        // map.
        Map<String, String> cols = new java.util.LinkedHashMap<>();
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            // Entry properties are skipped, so only the entity's own columns enter the copy SQL.
            if (!dp.isEntry()) {
                cols.put(dp.getName(), dp.getAlias());
            }
        }
        return cols;
    }
}
