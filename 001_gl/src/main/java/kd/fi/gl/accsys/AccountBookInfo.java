/*
 * AccSysUtil.getBookFromAccSys fills every field except its ids from one gl_accountbook row,
 * taking org and book type from its arguments. The fields are primitives, so until they are set
 * they read as 0 or false.
 */
package kd.fi.gl.accsys;

import java.io.Serializable;

/**
 * An account book: an org's books of one book type, with its account table, period type,
 * current period and base currency.
 */
public class AccountBookInfo implements Serializable {

    /**
     * A fixed value keeps serialized instances readable while the field layout stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private long orgId;
    private long bookTypeId;
    /**
     * This is the book's own table. For a book that has switched tables, use
     * AccSysUtil.getCurPeriodAccountTableId to get the table in force in a given period; it falls
     * back to this value only when the book has no switch version.
     */
    private long accountTableId;
    private long periodTypeId;
    private long curPeriodId;
    private long startPeriodId;
    private long baseCurrencyId;
    private boolean isendinit;

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public long getPeriodTypeId() {
        return periodTypeId;
    }

    public void setPeriodTypeId(long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }

    public long getCurPeriodId() {
        return curPeriodId;
    }

    public void setCurPeriodId(long curPeriodId) {
        this.curPeriodId = curPeriodId;
    }

    public void setStartPeriodId(long startPeriodId) {
        this.startPeriodId = startPeriodId;
    }

    public long getBaseCurrencyId() {
        return baseCurrencyId;
    }

    public void setBaseCurrencyId(long baseCurrencyId) {
        this.baseCurrencyId = baseCurrencyId;
    }

    /**
     * Copied as is from the book's isendinit column.
     */
    public boolean isIsendinit() {
        return isendinit;
    }

    public void setIsendinit(boolean isendinit) {
        this.isendinit = isendinit;
    }
}
