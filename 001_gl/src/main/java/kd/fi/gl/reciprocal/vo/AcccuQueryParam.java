/*
 * Carries the filter for an account-balance query: one organization, one account table, a set of
 * account master ids and one period. Every setter returns this so the parameters can be chained in
 * one expression, and any field left unset stays null.
 */
package kd.fi.gl.reciprocal.vo;

import java.util.Set;

public class AcccuQueryParam {
    private Long orgId;
    private Long accountTableId;
    private Set<Long> accountMIdList;
    private Long periodId;

    public Long getOrgId() {
        return orgId;
    }

    public AcccuQueryParam setOrgId(Long orgId) {
        this.orgId = orgId;
        return this;
    }

    public Long getAccountTableId() {
        return accountTableId;
    }

    public AcccuQueryParam setAccountTableId(Long accountTableId) {
        this.accountTableId = accountTableId;
        return this;
    }

    public Set<Long> getAccountMIdList() {
        return accountMIdList;
    }

    public AcccuQueryParam setAccountMIdList(Set<Long> accountMIdList) {
        this.accountMIdList = accountMIdList;
        return this;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public AcccuQueryParam setPeriodId(Long periodId) {
        this.periodId = periodId;
        return this;
    }
}
