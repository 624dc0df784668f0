/*
 * Immutable value key that groups reciprocal data by ledger context. Every field is final and
 * equals and hashCode use the same five ids, so an instance stays usable as a map key or set
 * member.
 */
package kd.fi.gl.business.vo.reciprocal;

import java.util.Objects;

/**
 * Key of one reciprocal account group: org, book type, account table, account master id and
 * currency (0 for all currencies). All five take part in equals and hashCode.
 */
public class AccountGroup {

    private final Long orgId;

    private final Long bookTypeId;

    private final Long accountTableId;

    private final Long accountMasterId;

    private final Long currencyId;

    /**
     * Private so that of is the single factory; it stores the arguments as given, nulls included.
     */
    private AccountGroup(Long orgId, Long bookTypeId, Long accountTableId, Long accountMasterId, Long currencyId) {
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
        this.accountTableId = accountTableId;
        this.accountMasterId = accountMasterId;
        this.currencyId = currencyId;
    }

    public static AccountGroup of(Long orgId, Long bookTypeId, Long accountTableId, Long accountMasterId,
            Long currencyId) {
        return new AccountGroup(orgId, bookTypeId, accountTableId, accountMasterId, currencyId);
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public Long getAccountTableId() {
        return accountTableId;
    }

    public Long getAccountMasterId() {
        return accountMasterId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares exact classes rather than using instanceof, so an instance never equals an
        // object of a subclass and equals stays symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AccountGroup that = (AccountGroup) o;
        // Ids are compared with Objects.equals, so a null id matches only another null; currency 0
        // and currency null make different keys.
        return Objects.equals(orgId, that.orgId) && Objects.equals(bookTypeId, that.bookTypeId)
                && Objects.equals(accountTableId, that.accountTableId)
                && Objects.equals(accountMasterId, that.accountMasterId)
                && Objects.equals(currencyId, that.currencyId);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal groups always get the same
        // hash.
        return Objects.hash(orgId, bookTypeId, accountTableId, accountMasterId, currencyId);
    }

    @Override
    public String toString() {
        return "AccountGroup{org=" + orgId + ", bookType=" + bookTypeId + ", accountTable=" + accountTableId
                + ", account=" + accountMasterId + ", currency=" + currencyId + "}";
    }
}
