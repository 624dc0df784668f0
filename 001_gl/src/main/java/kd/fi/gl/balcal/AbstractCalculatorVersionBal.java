package kd.fi.gl.balcal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.service.GLThreadService;

/**
 * Keeps the account-table versions of a book's data in step after data of some periods changed.
 * When a book switched its account table (gl_book_version: from oldaccttab to accounttable as of
 * enableperiod), data of an earlier period that is still in force lives in the old table up to the
 * switch and in the new table from it on. Subclasses carry changed data of one old table, period
 * and accounts over to the new table; switches made one after another are followed in turn.
 */
public abstract class AbstractCalculatorVersionBal {

    /**
     * Carries the changed data over to the later account tables.
     *
     * @param bookPeriodAccounts book key (org, book type and account table ids, as built by
     *                           BalanceTransferUtils.getBalTransferKey) to period id to account master ids
     * @param async              run in the background instead of now
     */
    public void updateBal(Map<String, Map<Long, List<Long>>> bookPeriodAccounts, boolean async) {
        if (bookPeriodAccounts == null || bookPeriodAccounts.isEmpty()) {
            return;
        }
        // Copies every period map and account list, so the caller may change or reuse its map once
        // this returns. This matters most when the work runs later in the background.
        Map<String, Map<Long, List<Long>>> work = new HashMap<>();
        bookPeriodAccounts.forEach((k, v) -> {
            Map<Long, List<Long>> periods = new HashMap<>();
            v.forEach((p, accts) -> periods.put(p, new ArrayList<>(accts)));
            work.put(k, periods);
        });
        if (async) {
            // The task gets the copy, never the caller's map.
            GLThreadService.asyncPageLoadingTask(getClass().getName(), () -> calculate(work));
        } else {
            calculate(work);
        }
    }

    private void calculate(Map<String, Map<Long, List<Long>>> bookPeriodAccounts) {
        for (Map.Entry<String, Map<Long, List<Long>>> book : bookPeriodAccounts.entrySet()) {
            long[] key = parseBookKey(book.getKey());
            // Sorted by enable period so that, for one table, the switches are tried in the order
            // they took effect.
            List<DynamicObject> versions = QueryServiceHelper.query("gl_book_version",
                    "enableperiod, oldaccttab, accounttable", new QFilter[] {new QFilter("org", "=", key[0]),
                        new QFilter("booktype", "=", key[1])}, "enableperiod asc");
            // A book that never switched its account table has nothing to carry over.
            if (versions.isEmpty()) {
                continue;
            }
            for (Map.Entry<Long, List<Long>> period : book.getValue().entrySet()) {
                // The set drops duplicate account ids and keeps their order. Each call gets its
                // own set.
                carryOver(key[0], key[1], key[2], period.getKey(), new LinkedHashSet<>(period.getValue()), versions);
            }
        }
    }

    private void carryOver(long orgId, long bookTypeId, long tableId, long periodId, Set<Long> acctMasterIds,
            List<DynamicObject> versions) {
        for (DynamicObject version : versions) {
            long enablePeriodId = version.getLong("enableperiod");
            long newTableId = version.getLong("accounttable");
            // Only a switch away from this table counts, and only if it takes effect after the
            // period, so the period is still in force in the old table. A switch to the same table
            // is ignored, and an empty account set ends the chain. Period ids are compared as
            // ordered values.
            if (version.getLong("oldaccttab") == tableId && enablePeriodId > periodId && newTableId != tableId
                    && !acctMasterIds.isEmpty()) {
                Set<Long> newAcctMasterIds = transfer(orgId, bookTypeId, tableId, newTableId, enablePeriodId, periodId,
                        acctMasterIds);
                // Follows the chain from the new table, using the mapped account ids that transfer
                // returned.
                carryOver(orgId, bookTypeId, newTableId, periodId, newAcctMasterIds, versions);
            }
        }
    }

    /** The org, book type and account table ids in the book key, in that order. */
    protected static long[] parseBookKey(String bookKey) {
        List<Long> ids = new ArrayList<>(3);
        // Splits on runs of non-digits, so any separator works; for example "10|20|30" gives {10,
        // 20, 30}. Numbers after the third are ignored. A digit run beyond the long range throws
        // NumberFormatException.
        for (String part : bookKey.split("\\D+")) {
            if (!part.isEmpty()) {
                ids.add(Long.parseLong(part));
            }
        }
        // Fewer than three numbers means the key cannot name a book.
        if (ids.size() < 3) {
            throw new IllegalArgumentException("not a book key: " + bookKey);
        }
        return new long[] {ids.get(0), ids.get(1), ids.get(2)};
    }

    /**
     * Carries the data of the accounts in the period over from the old to the new account table,
     * which is in force from the enable period; returns the accounts' master ids in the new table.
     */
    protected abstract Set<Long> transfer(long orgId, long bookTypeId, long oldTableId, long newTableId,
            long enablePeriodId, long periodId, Set<Long> acctMasterIds);
}
