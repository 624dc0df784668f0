// Stand-in for the platform extension's account-version replacement parameter: which account to resolve for an org, tables and period.
package kd.bos.ext.fi.accountref;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class AccountVersionReplaceParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long orgId;
    private final long masterId;
    private final long oldAccountTableId;
    private final long newAccountTableId;
    private final String number;
    private final DynamicObject period;
    private final long bookTypeId;
    private final DynamicObject account;
    private final long extId;

    /**
     * @param oldAccountTableId table the account comes from (0 = work it out)
     * @param newAccountTableId table to resolve the account in (0 = work it out)
     * @param period            bd_period object (its enddate is the date the version must be valid at)
     * @param account           the known bd_accountview version, or null
     * @param extId             reserved, 0
     */
    public AccountVersionReplaceParam(long orgId, long masterId, long oldAccountTableId, long newAccountTableId, String number,
                                      DynamicObject period, long bookTypeId, DynamicObject account, long extId) {
        this.orgId = orgId;
        this.masterId = masterId;
        this.oldAccountTableId = oldAccountTableId;
        this.newAccountTableId = newAccountTableId;
        this.number = number;
        this.period = period;
        this.bookTypeId = bookTypeId;
        this.account = account;
        this.extId = extId;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getMasterId() {
        return masterId;
    }

    public long getOldAccountTableId() {
        return oldAccountTableId;
    }

    public long getNewAccountTableId() {
        return newAccountTableId;
    }

    public String getNumber() {
        return number;
    }

    public DynamicObject getPeriod() {
        return period;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }
}
