/*
 * A serializable, mutable holder for the criteria of one cash-flow data query: org, book type, one
 * period or a set of periods, a date range, a prebuilt QFilter, the account book and several flags
 * and filters. It has no logic of its own beyond plain getters, setters and toString. Callers fill
 * the fields they need and read them back.
 */
package kd.fi.gl.util.cashflow;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.fi.gl.accsys.AccountBookInfo;

/**
 * 表示查询数据的上下文
 */
public class FilterContext implements Serializable {

    /**
     * Fixed so that serialized instances stay readable as long as the field layout is compatible.
     */
    private static final long serialVersionUID = -2112863446193603232L;
    private Long orgId;
    private Long bookTypeId;
    /**
     * 此时间点时的期间
     */
    private Long periodId;
    /**
     * The setter keeps the caller's set itself, so later changes to that set show through this
     * context.
     */
    private Set<Long> periodIds;
    /**
     * 此时间点时的期间的区间
     */
    private Object originBookedDate;
    /**
     * startDate and endDate are plain Date fields; nothing here checks that start is before end or
     * that either is set.
     */
    private Date startDate;
    private Date endDate;
    private QFilter qFilter;
    private AccountBookInfo book;
    /**
     * 是否按期间过滤数据
     */
    private boolean filterByPeriod = false;

    /**
     * The setter stores the caller's array and the getter returns that same array, so changing its
     * elements alters this context.
     */
    private String[] types;

    private Set<String> actNumbers;

    private Set<Long> cfItemIds;
    //是否执行过滤
    private Boolean isnotdeal;

    /**
     * Free string; no values are checked or limited here.
     */
    private String dc;
    //期间的结束日期，高于流水日期
    private Date queryEndData;
    //是否是期初
    private boolean cashinit = true;

    private Long initPeriodId;

    /**
     * Prints only org, book type, period, period set, booked date and the date range; the filter,
     * book, flags and item sets are left out.
     */
    @Override
    public String toString() {
        return "FilterContext{" +
                "orgId=" + orgId +
                ", bookTypeId=" + bookTypeId +
                ", periodId=" + periodId +
                ", periodIds=" + periodIds +
                ", originBookedDate=" + originBookedDate +
                ", startDate=" + startDate +
                ", endDate=" + endDate +
                '}';
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Set<Long> getPeriodIds() {
        return periodIds;
    }

    public void setPeriodIds(Set<Long> periodIds) {
        this.periodIds = periodIds;
    }

    public Object getOriginBookedDate() {
        return originBookedDate;
    }

    public void setOriginBookedDate(Object originBookedDate) {
        this.originBookedDate = originBookedDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public QFilter getqFilter() {
        return qFilter;
    }

    public void setqFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public AccountBookInfo getBook() {
        return book;
    }

    public void setBook(AccountBookInfo book) {
        this.book = book;
    }

    public boolean isFilterByPeriod() {
        return filterByPeriod;
    }

    public void setFilterByPeriod(boolean filterByPeriod) {
        this.filterByPeriod = filterByPeriod;
    }

    public String[] getTypes() {
        return types;
    }

    public void setTypes(String[] types) {
        this.types = types;
    }

    public Set<String> getActNumbers() {
        return actNumbers;
    }

    public void setActNumbers(Set<String> actNumbers) {
        this.actNumbers = actNumbers;
    }

    public Set<Long> getCfItemIds() {
        return cfItemIds;
    }

    public void setCfItemIds(Set<Long> cfItemIds) {
        this.cfItemIds = cfItemIds;
    }

    /**
     * Returns a boxed Boolean that stays null until set, so unboxing it without a check can throw.
     */
    public Boolean getIsnotdeal() {
        return isnotdeal;
    }

    public void setIsnotdeal(Boolean isnotdeal) {
        this.isnotdeal = isnotdeal;
    }

    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    public Date getQueryEndData() {
        return queryEndData;
    }

    public void setQueryEndData(Date queryEndData) {
        this.queryEndData = queryEndData;
    }

    /**
     * Defaults to true until setCashinit(false) is called.
     */
    public boolean isCashinit() {
        return cashinit;
    }

    public void setCashinit(boolean cashinit) {
        this.cashinit = cashinit;
    }

    public Long getInitPeriodId() {
        return initPeriodId;
    }

    public void setInitPeriodId(Long initPeriodId) {
        this.initPeriodId = initPeriodId;
    }
}
