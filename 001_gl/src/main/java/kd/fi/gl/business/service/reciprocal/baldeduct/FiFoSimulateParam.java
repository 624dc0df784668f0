/*
 * Holds the inputs of a first-in-first-out simulated write-off in one mutable object. Each setter
 * returns the same instance, so a caller can fill it in a single chained expression.
 * buildCommonQFilter turns the scope fields (organisation, book type, account table and account)
 * into one query filter. The other fields carry the direction, dates, currency set and query end
 * period, plus the same expiry-date and same-currency switches that AgingResult's constructors
 * take. Nothing is validated: unset ids stay 0 and unset dates stay null.
 */
package kd.fi.gl.business.service.reciprocal.baldeduct;

import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * 先进先出模拟核销参数
 *
 */
public class FiFoSimulateParam {
    private long orgId;
    private long bookTypeId;
    private long acctTableId;
    private long accountId;
    private int acctDc;
    private Date bookedDate;
    private Date expiredate;
    private boolean showByExpireDate;
    private Set<Long> currencyIds;
    /**
     * Unlike the other fields this one is protected, so subclasses and classes in the same package
     * can read or write it without going through setSynCurrency.
     */
    protected boolean isSynCurrency;
    private long queryEndPeriodId;

    public long getOrgId() {
        return orgId;
    }

    public FiFoSimulateParam setOrgId(long orgId) {
        this.orgId = orgId;
        return this;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public FiFoSimulateParam setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
        return this;
    }

    public long getAcctTableId() {
        return acctTableId;
    }

    public FiFoSimulateParam setAcctTableId(long acctTableId) {
        this.acctTableId = acctTableId;
        return this;
    }

    public long getAccountId() {
        return accountId;
    }

    public FiFoSimulateParam setAccountId(long accountId) {
        this.accountId = accountId;
        return this;
    }

    public int getAcctDc() {
        return acctDc;
    }

    public FiFoSimulateParam setAcctDc(int acctDc) {
        this.acctDc = acctDc;
        return this;
    }

    public Date getBookedDate() {
        return bookedDate;
    }

    public FiFoSimulateParam setBookedDate(Date bookedDate) {
        this.bookedDate = bookedDate;
        return this;
    }

    public Date getExpiredate() {
        return expiredate;
    }

    public FiFoSimulateParam setExpiredate(Date expiredate) {
        this.expiredate = expiredate;
        return this;
    }

    public boolean isShowByExpireDate() {
        return showByExpireDate;
    }

    public FiFoSimulateParam setShowByExpireDate(boolean showByExpireDate) {
        this.showByExpireDate = showByExpireDate;
        return this;
    }

    /**
     * Never returns null. On the first read of an unset or null set it stores a new empty HashSet,
     * so later reads return that same instance and additions made through it are kept.
     */
    public Set<Long> getCurrencyIds() {
        if (Objects.isNull(currencyIds)) {
            currencyIds = new HashSet<>(0);
        }
        return currencyIds;
    }

    /**
     * Stores the given reference as it is, null included; a null is replaced only on the next
     * getCurrencyIds call.
     */
    public FiFoSimulateParam setCurrencyIds(Set<Long> currencyIds) {
        this.currencyIds = currencyIds;
        return this;
    }

    public boolean isSynCurrency() {
        return isSynCurrency;
    }

    public FiFoSimulateParam setSynCurrency(boolean synCurrency) {
        isSynCurrency = synCurrency;
        return this;
    }

    public long getQueryEndPeriodId() {
        return queryEndPeriodId;
    }

    public FiFoSimulateParam setQueryEndPeriodId(long queryEndPeriodId) {
        this.queryEndPeriodId = queryEndPeriodId;
        return this;
    }

    /**
     * Joins four equality conditions with AND on the org, booktype, accounttable and account
     * properties. The ids are primitives, so an id that was never set is matched as 0 rather than
     * left out. Currency, direction, dates and period are not part of this filter.
     */
    public QFilter buildCommonQFilter() {
        QFilter filter = new QFilter("org", "=", getOrgId());
        filter.and(new QFilter("booktype", "=", getBookTypeId()));
        filter.and(new QFilter("accounttable", "=", getAcctTableId()));
        filter.and(new QFilter("account", "=", getAccountId()));
        return filter;
    }

    @Override
    public String toString() {
        // Reads currencyIds from the field rather than through the getter, so it prints null when
        // the set was never set or read.
        return "FiFoSimulateParam{" +
                "orgId=" + orgId +
                ", bookTypeId=" + bookTypeId +
                ", acctTableId=" + acctTableId +
                ", accountId=" + accountId +
                ", acctDc=" + acctDc +
                ", bookedDate=" + bookedDate +
                ", expiredate=" + expiredate +
                ", showByExpireDate=" + showByExpireDate +
                ", currencyIds=" + currencyIds +
                ", isSynCurrency=" + isSynCurrency +
                ", queryEndPeriodId=" + queryEndPeriodId +
                '}';
    }
}
