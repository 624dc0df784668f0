/*
 * Holds the key of one carried-over balance as a mutable bean with plain getters and setters. The
 * primitive ids default to 0, the account master id can stay null, and the list of common assist
 * ids is never null.
 */
package kd.fi.gl.balancecarryover;

import java.util.ArrayList;
import java.util.List;

/**
 * One carried-over balance key: org, book type, account master, assist group, currency, unit and
 * common assist values (a JSON bean).
 */
public class BalanceCarryOverContext {

    private long orgId;
    private long bookTypeId;
    /**
     * Boxed, unlike the other ids, so it reads as null until set, while the primitive ids read as
     * 0.
     */
    private Long accountMasterId;
    private long assgrpId;
    private long currencyId;
    private long measureunit;
    /**
     * Starts empty. getComassistIds hands out this same list, so adding to the returned list
     * changes the bean itself.
     */
    private List<Long> comassistIds = new ArrayList<>(2);
    private Object assistDifferentMsg;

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

    public Long getAccountMasterId() {
        return accountMasterId;
    }

    public void setAccountMasterId(Long accountMasterId) {
        this.accountMasterId = accountMasterId;
    }

    public long getAssgrpId() {
        return assgrpId;
    }

    public void setAssgrpId(long assgrpId) {
        this.assgrpId = assgrpId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public long getMeasureunit() {
        return measureunit;
    }

    public void setMeasureunit(long measureunit) {
        this.measureunit = measureunit;
    }

    public List<Long> getComassistIds() {
        return comassistIds;
    }

    public void setComassistIds(List<Long> comassistIds) {
        // A null argument is swapped for a new empty list, so getComassistIds never returns null
        // and callers need no null check before iterating.
        this.comassistIds = comassistIds == null ? new ArrayList<>(2) : comassistIds;
    }

    /** What differs between the balance's assist values and the account's dimensions (for logs). */
    public Object getAssistDifferentMsg() {
        return assistDifferentMsg;
    }
}
