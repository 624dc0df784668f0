/*
 * Immutable value fixed at construction: the org, book type, account table and period ids of one
 * carry-over query.
 */
package kd.fi.gl.balancecarryover;

/**
 * The book and period a balance carry-over query runs on.
 */
public class BalanceCarryOverParam {

    private final long org;
    private final long bookType;
    private final long accountTable;
    private final long period;

    /**
     * Arguments come in the order org, book type, account table, period; all are primitives, so
     * none can be null.
     */
    public BalanceCarryOverParam(long org, long bookType, long accountTable, long period) {
        this.org = org;
        this.bookType = bookType;
        this.accountTable = accountTable;
        this.period = period;
    }

    public long getOrg() {
        return org;
    }

    public long getBookType() {
        return bookType;
    }

    public long getAccountTable() {
        return accountTable;
    }

    public long getPeriod() {
        return period;
    }
}
