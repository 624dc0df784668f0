// Stand-in for the platform extension's account-table switch helper: table in force per period and account versions across tables.
package kd.bos.ext.fi.accountref;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class AccountRefUtils {

    private static final String ACCOUNT = "bd_accountview";
    private static final String TABLE_REF = "bd_accounttableref";

    /**
     * The account table the book (org, book type) uses in the period: the table of the latest switch enabled in or
     * before the period, the old table of the first switch for earlier periods, else the book's table (0 without one).
     */
    public static long getCurPeriodAccountTableId(long orgId, long bookTypeId, long periodId) {
        DynamicObjectCollection versions = QueryServiceHelper.query("gl_book_version", "enableperiod, oldaccttab, accounttable",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId)}, "enableperiod asc");
        if (versions.isEmpty()) {
            DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "accounttable",
                    new QFilter[] {new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)});
            return book == null ? 0L : book.getLong("accounttable");
        }
        long tableId = versions.get(0).getLong("oldaccttab");
        for (DynamicObject v : versions) {
            if (v.getLong("enableperiod") <= periodId) {
                tableId = v.getLong("accounttable");
            }
        }
        return tableId;
    }

    /** Id of the version of the master (in the table; 0 = any) that the org may use and that is valid at date, or null. */
    private static Long findVersion(long orgId, long tableId, long masterId, String number, Date date) {
        List<QFilter> filters = new ArrayList<>(5);
        filters.add(BaseDataServiceHelper.getBaseDataFilter(ACCOUNT, orgId));
        if (tableId != 0L) {
            filters.add(new QFilter("accounttable", "=", tableId));
        }
        filters.add(number == null ? new QFilter("masterid", "=", masterId) : new QFilter("number", "=", number));
        filters.add(new QFilter("startdate", "<=", date));
        filters.add(new QFilter("enddate", ">", date));
        DynamicObjectCollection rows = QueryServiceHelper.query(ACCOUNT, "id", filters.toArray(new QFilter[0]), "startdate desc");
        return rows.isEmpty() ? null : rows.get(0).getLong("id");
    }

    /** The master an old master was switched to (bd_accounttableref, into the table; 0 = any), or null. */
    private static Long mappedMaster(long orgId, long newTableId, long oldMasterId, Date date) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(BaseDataServiceHelper.getBaseDataFilter(TABLE_REF, orgId));
        filters.add(new QFilter("mappingentry.oldaccount.masterid", "=", oldMasterId));
        if (newTableId != 0L) {
            filters.add(new QFilter("newacttable", "=", newTableId));
        }
        if (date != null) {
            filters.add(new QFilter("enabledate", "<=", date));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(TABLE_REF, "mappingentry.newaccount.masterid newmaster, enabledate",
                filters.toArray(new QFilter[0]), "enabledate desc");
        for (DynamicObject row : rows) {
            if (row.getLong("newmaster") != 0L) {
                return row.getLong("newmaster");
            }
        }
        return null;
    }

    private static Date periodEnd(DynamicObject period) {
        Date end;
        try {
            end = period.getDate("enddate");
        } catch (RuntimeException e) {
            end = null;
        }
        if (end == null) {
            DynamicObject p = QueryServiceHelper.queryOne("bd_period", "enddate", new QFilter("id", "=", period.getPkValue()).toArray());
            end = p == null ? null : p.getDate("enddate");
        }
        return end;
    }

    /**
     * The version of p's master (else of its number) in p's table that the org may use at the period's end date; a
     * master not in that table is followed through bd_accounttableref. Throws when there is none.
     */
    public static DynamicObject getCurVersionAccount(AccountVersionReplaceParam p) {
        Date end = periodEnd(p.getPeriod());
        long table = p.getNewAccountTableId() != 0L ? p.getNewAccountTableId() : p.getOldAccountTableId();
        if (table == 0L && p.getBookTypeId() != 0L) {
            table = getCurPeriodAccountTableId(p.getOrgId(), p.getBookTypeId(), p.getPeriod().getLong("id"));
        }
        Long id = findVersion(p.getOrgId(), table, p.getMasterId(), null, end);
        if (id == null && p.getNumber() != null) {
            id = findVersion(p.getOrgId(), table, 0L, p.getNumber(), end);
        }
        if (id == null) {
            Long newMaster = mappedMaster(p.getOrgId(), table, p.getMasterId(), end);
            id = newMaster == null ? null : findVersion(p.getOrgId(), table, newMaster, null, end);
        }
        if (id == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("科目%s在期间结束日没有有效版本。", "AccountRefUtils_0",
                    "fi-gl-common"), p.getNumber() == null ? String.valueOf(p.getMasterId()) : p.getNumber()));
        }
        return BusinessDataServiceHelper.loadSingle(id, ACCOUNT);
    }

    /**
     * The account that carries (org, master) at p's period: its own version valid at the period's end date, else the
     * version of the master it was switched to through bd_accounttableref; null when neither exists. Without a
     * table, the tables the org's books use in the period are tried first, then any table.
     */
    public static DynamicObject getCurAccount(AccountVersionReplaceParam p) {
        Date end = periodEnd(p.getPeriod());
        long periodId = p.getPeriod().getLong("id");
        List<Long> tables = new ArrayList<>();
        if (p.getNewAccountTableId() != 0L) {
            tables.add(p.getNewAccountTableId());
        } else if (p.getBookTypeId() != 0L) {
            tables.add(getCurPeriodAccountTableId(p.getOrgId(), p.getBookTypeId(), periodId));
        } else {
            for (DynamicObject book : QueryServiceHelper.query("gl_accountbook", "bookstype",
                    new QFilter[] {new QFilter("org", "=", p.getOrgId())})) {
                long t = getCurPeriodAccountTableId(p.getOrgId(), book.getLong("bookstype"), periodId);
                if (t != 0L && !tables.contains(t)) {
                    tables.add(t);
                }
            }
            tables.add(0L);
        }
        for (long table : tables) {
            Long id = findVersion(p.getOrgId(), table, p.getMasterId(), null, end);
            if (id == null) {
                Long newMaster = mappedMaster(p.getOrgId(), table, p.getMasterId(), end);
                id = newMaster == null ? null : findVersion(p.getOrgId(), table, newMaster, null, end);
            }
            if (id != null) {
                return BusinessDataServiceHelper.loadSingle(id, ACCOUNT);
            }
        }
        return null;
    }

    /** Cache key of (org, master, period). */
    public static String getVersonKey(Long orgId, Long masterId, Long periodId) {
        return "AccountRefUtils#" + orgId + "_" + masterId + "_" + periodId;
    }

    private static AccountTableRef tableRef(Long orgId, long oldTableId, long newTableId, String oldKey, String newKey) {
        Map<Long, Long> map = new HashMap<>();
        DynamicObjectCollection rows = QueryServiceHelper.query(TABLE_REF, oldKey + " oldkey, " + newKey + " newkey",
                new QFilter[] {BaseDataServiceHelper.getBaseDataFilter(TABLE_REF, orgId), new QFilter("oldacttable", "=", oldTableId),
                        new QFilter("newacttable", "=", newTableId)});
        for (DynamicObject row : rows) {
            if (row.getLong("oldkey") != 0L && row.getLong("newkey") != 0L) {
                map.put(row.getLong("oldkey"), row.getLong("newkey"));
            }
        }
        return new AccountTableRef(oldTableId, newTableId, map);
    }

    /** The org's switch from the old to the new table as old master id -&gt; new master id. */
    public static AccountTableRef getMasterAccountTableRef(Long orgId, long oldTableId, long newTableId) {
        return tableRef(orgId, oldTableId, newTableId, "mappingentry.oldaccount.masterid", "mappingentry.newaccount.masterid");
    }

    /** The org's switch from the old to the new table as old account (bd_accountview) id -&gt; new account id. */
    public static AccountTableRef getAccountTableRef(Long orgId, long oldTableId, long newTableId) {
        return tableRef(orgId, oldTableId, newTableId, "mappingentry.oldaccount", "mappingentry.newaccount");
    }
}
