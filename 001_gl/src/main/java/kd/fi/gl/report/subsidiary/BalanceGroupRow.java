/*
 * A mutable holder for one balance group's keys and counts, filled field by field through its
 * setters. Nothing is checked or defaulted, so any field, count included, stays null until it is
 * set.
 */
package kd.fi.gl.report.subsidiary;

import java.io.Serializable;

import kd.fi.gl.common.Tuple;

/**
 * One balance group of a ledger: org, assist values, account and currency, with the balance's period
 * and entry count.
 */
public class BalanceGroupRow implements Serializable {
    /**
     * Fixed at 1, so Java serialization does not reject older serialized rows after fields are
     * added or removed.
     */
    private static final long serialVersionUID = 1L;

    private String groupKey;
    private Long orgId;
    /**
     * Assist values as name-value pairs. The setter stores the caller's array itself rather than a
     * copy, so later changes the caller makes to that array show through here.
     */
    private Tuple<String, Object>[] flexTuple;
    private Long accountId;
    private Long accountMasterId;
    private String accountNumber;
    private Long currencyId;
    private Long periodId;
    /**
     * Boxed and null until set. Unlike SubsidiaryRow.setCount, nothing here maps null to zero, so
     * readers must handle a null count.
     */
    private Integer count;

    public String getGroupKey() { return groupKey; }
    public void setGroupKey(String groupKey) { this.groupKey = groupKey; }
    public Long getOrgId() { return orgId; }
    public void setOrgId(Long orgId) { this.orgId = orgId; }
    public void setFlexTuple(Tuple<String, Object>[] flexTuple) { this.flexTuple = flexTuple; }
    public Long getAccountId() { return accountId; }
    public void setAccountId(Long accountId) { this.accountId = accountId; }
    public Long getAccountMasterId() { return accountMasterId; }
    public void setAccountMasterId(Long accountMasterId) { this.accountMasterId = accountMasterId; }
    public void setAccountNumber(String accountNumber) { this.accountNumber = accountNumber; }
    public Long getCurrencyId() { return currencyId; }
    public void setCurrencyId(Long currencyId) { this.currencyId = currencyId; }
    public Long getPeriodId() { return periodId; }
    public void setPeriodId(Long periodId) { this.periodId = periodId; }
    public Integer getCount() { return count; }
    public void setCount(Integer count) { this.count = count; }
}
