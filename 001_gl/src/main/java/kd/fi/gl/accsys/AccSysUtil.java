package kd.fi.gl.accsys;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Account-book lookups.
 */
public class AccSysUtil {

    /**
     * The book of an org and book type, or null when the org keeps no such book.
     */
    public static AccountBookInfo getBookFromAccSys(long orgId, long bookTypeId) {
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook",
                "org, bookstype, accounttable, periodtype, curperiod, startperiod, basecurrency, isendinit",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)});
        // The org keeps no book of this type.
        if (book == null) {
            return null;
        }
        AccountBookInfo info = new AccountBookInfo();
        info.setOrgId(orgId);
        info.setBookTypeId(bookTypeId);
        info.setAccountTableId(book.getLong("accounttable"));
        info.setPeriodTypeId(book.getLong("periodtype"));
        info.setCurPeriodId(book.getLong("curperiod"));
        info.setStartPeriodId(book.getLong("startperiod"));
        info.setBaseCurrencyId(book.getLong("basecurrency"));
        info.setIsendinit(book.getBoolean("isendinit"));
        return info;
    }

    /**
     * The account table in force for the book in the period: the table of the latest switch
     * (gl_book_version) enabled in or before the period, the old table of the first switch when the
     * period lies before every switch, or the book's table when it never switched (0 without a book).
     */
    public static long getCurPeriodAccountTableId(long orgId, long bookTypeId, long periodId) {
        DynamicObjectCollection versions = QueryServiceHelper.query("gl_book_version",
                "enableperiod, oldaccttab, accounttable",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId)},
                "enableperiod asc");
        if (versions.isEmpty()) {
            AccountBookInfo book = getBookFromAccSys(orgId, bookTypeId);
            return book == null ? 0L : book.getAccountTableId();
        }
        // A period before every switch gets the table the first switch replaced.
        long tableId = versions.get(0).getLong("oldaccttab");
        for (DynamicObject version : versions) {
            // Compares period ids, so it relies on ids rising with the periods. E.g. switches
            // enabled at 10 (A to B) and 20 (B to C): period 5 gives A, 15 gives B, 25 gives C.
            if (version.getLong("enableperiod") <= periodId) {
                tableId = version.getLong("accounttable");
            }
        }
        return tableId;
    }

    /**
     * The orgs below the given ones in the org view (bos_org_structure), all levels down; with
     * includeSelf the given orgs as well. The view id implies its type.
     */
    public static Set<Long> getChildOrgId(String viewType, long orgViewId, Set<Long> parentOrgIds, boolean includeSelf) {
        // With includeSelf false the given orgs still appear if one is a child of another.
        Set<Long> result = new HashSet<>(includeSelf ? parentOrgIds : Collections.emptySet());
        Set<Long> level = new HashSet<>(parentOrgIds);
        // One query per level, until a level finds no new org.
        while (!level.isEmpty()) {
            Set<Long> next = new HashSet<>();
            for (DynamicObject org : QueryServiceHelper.query("bos_org_structure", "org",
                    new QFilter[] {new QFilter("view", "=", orgViewId), new QFilter("parent", "in", level)})) {
                // Orgs already collected are not expanded again, so a cycle or an org reached
                // twice cannot loop.
                if (result.add(org.getLong("org"))) {
                    next.add(org.getLong("org"));
                }
            }
            level = next;
        }
        return result;
    }
}
