/*
 * Composite key that groups reciprocal initialization data by organization, book type, account
 * table, period and account master id. equals and hashCode cover all five fields, so it can key a
 * HashMap.
 */
package kd.fi.gl.reciprocal.vo;

import java.util.Objects;

public class ReciInitGroupKey {
    private Long orgId;
    private Long bookTypeId;
    private Long accountTableId;
    private Long periodId;
    private Long accountMId;

    public ReciInitGroupKey(Long orgId, Long bookTypeId, Long accountTableId, Long periodId, Long accountMId) {
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
        this.accountTableId = accountTableId;
        this.periodId = periodId;
        this.accountMId = accountMId;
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

    public Long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(Long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    /**
     * All five fields are compared null-safely through Objects.equals, so keys differing only in
     * accountMId are distinct. The setters change fields used by hashCode, so a key must not be
     * modified after it is put into a hash-based collection, or lookups will miss it.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ReciInitGroupKey that = (ReciInitGroupKey) o;
        return Objects.equals(orgId, that.orgId) && Objects.equals(bookTypeId, that.bookTypeId) && Objects.equals(accountTableId, that.accountTableId) && Objects.equals(periodId, that.periodId) && Objects.equals(accountMId, that.accountMId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(orgId, bookTypeId, accountTableId, periodId, accountMId);
    }
}
