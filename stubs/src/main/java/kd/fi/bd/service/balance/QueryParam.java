// Stand-in for the base-data module's balance query parameters (accounts, currencies, assist groups, extra filters).
package kd.fi.bd.service.balance;

import java.util.List;
import java.util.Set;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class QueryParam {
    private Set<Long> assGrpIds;
    private boolean sumAssgrp;
    private boolean onlyLeafAcctBal;
    private Long[] currencyIds;
    private QFilter accountFilter;
    private MainEntityType balEntityType;
    private List<QFilter> customFilter;

    /** Assist groups to keep; null = all. */
    public void setAssGrpIds(Set<Long> assGrpIds) {
        this.assGrpIds = assGrpIds;
    }

    public Set<Long> getAssGrpIds() {
        return assGrpIds;
    }

    /** Summarise per assist group; balance rows are still returned one by one (with their ids). */
    public void setSumAssgrp(boolean sumAssgrp) {
        this.sumAssgrp = sumAssgrp;
    }

    /** Only balances of leaf accounts. */
    public void setOnlyLeafAcctBal(boolean onlyLeafAcctBal) {
        this.onlyLeafAcctBal = onlyLeafAcctBal;
    }

    public boolean isOnlyLeafAcctBal() {
        return onlyLeafAcctBal;
    }

    /** Currencies to keep; null or empty = all. */
    public void setCurrencyIds(Long[] currencyIds) {
        this.currencyIds = currencyIds;
    }

    public Long[] getCurrencyIds() {
        return currencyIds;
    }

    /** A filter on bd_accountview choosing the accounts; null = all. */
    public void setAccountFilter(QFilter accountFilter) {
        this.accountFilter = accountFilter;
    }

    public QFilter getAccountFilter() {
        return accountFilter;
    }

    /** The (flex-extended) balance entity type to query; null = gl_balance as described. */
    public void setBalEntityType(MainEntityType balEntityType) {
        this.balEntityType = balEntityType;
    }

    public MainEntityType getBalEntityType() {
        return balEntityType;
    }

    /** Extra filters on the balance entity; may be null. */
    public List<QFilter> getCustomFilter() {
        return customFilter;
    }

    public void setCustomFilter(List<QFilter> customFilter) {
        this.customFilter = customFilter;
    }
}
