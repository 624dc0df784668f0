/*
 * A chainable, serializable parameter bean for one aging query. Every setter stores its value and
 * returns the same instance, so a caller can build the whole query in one expression. Only the
 * shown getters and setters touch the fields, and there is no validation here; ranges and defaults
 * are whatever the caller sets.
 */
package kd.fi.gl.reciprocal.agingservice;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * Parameter of the aging API: org, book type, account master, currency (0: all), booked date,
 * expire date (the date ages are counted to), rule (1: age by the records' expire date, -1: by
 * business date), the aging days range, and assist fields with their value ids. Validation writes
 * the book's period type and account table into it.
 */
public class AgingQueryParam implements Serializable {
    /**
     * The fixed UID keeps serialized instances readable on both ends only while the field set
     * stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private long orgId;
    private long bookTypeId;
    private long accountMasterId;
    private long currencyId;
    /**
     * Boxed, so it stays null until its setter (which takes a primitive long) is called; once set
     * it can no longer be null.
     */
    private Long accountTableId;
    /**
     * Null until set, like the account table id; readers must handle null before validation has
     * filled it in.
     */
    private Long periodType;
    private Date bookedDate;
    private Date expireDate;
    /**
     * Boxed, so an unset rule reads back as null and not as either of the two documented values.
     */
    private Integer caculateRule;
    /**
     * The bounds are ints that default to 0, so a query that never sets them has the range 0 to 0.
     */
    private int agingDayFrom;
    private int agingDayTo;
    private boolean showByAmount;
    /**
     * The caller's map is stored by reference, not copied, so later changes to it show through
     * this getter.
     */
    private Map<String, Set<Long>> assgrp;

    public long getOrgId() {
        return orgId;
    }

    public AgingQueryParam setOrgId(long orgId) {
        this.orgId = orgId;
        return this;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public AgingQueryParam setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
        return this;
    }

    public long getAccountMasterId() {
        return accountMasterId;
    }

    public AgingQueryParam setAccountMasterId(long accountMasterId) {
        this.accountMasterId = accountMasterId;
        return this;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public AgingQueryParam setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
        return this;
    }

    public Long getAccountTableId() {
        return accountTableId;
    }

    /**
     * The long is boxed into the Long field, so the getter returns a non-null value afterwards.
     */
    public AgingQueryParam setAccountTableId(long accountTableId) {
        this.accountTableId = accountTableId;
        return this;
    }

    public Long getPeriodType() {
        return periodType;
    }

    public AgingQueryParam setPeriodType(long periodType) {
        this.periodType = periodType;
        return this;
    }

    public Date getBookedDate() {
        return bookedDate;
    }

    public AgingQueryParam setBookedDate(Date bookedDate) {
        this.bookedDate = bookedDate;
        return this;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public AgingQueryParam setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
        return this;
    }

    public Integer getCaculateRule() {
        return caculateRule;
    }

    public AgingQueryParam setCaculateRule(Integer caculateRule) {
        this.caculateRule = caculateRule;
        return this;
    }

    public int getAgingDayFrom() {
        return agingDayFrom;
    }

    public AgingQueryParam setAgingDayFrom(int agingDayFrom) {
        this.agingDayFrom = agingDayFrom;
        return this;
    }

    public int getAgingDayTo() {
        return agingDayTo;
    }

    public AgingQueryParam setAgingDayTo(int agingDayTo) {
        this.agingDayTo = agingDayTo;
        return this;
    }

    public boolean isShowByAmount() {
        return showByAmount;
    }

    public Map<String, Set<Long>> getAssgrp() {
        return assgrp;
    }

    public AgingQueryParam setAssgrp(Map<String, Set<Long>> assgrp) {
        this.assgrp = assgrp;
        return this;
    }
}
