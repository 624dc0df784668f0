package kd.fi.gl.accountref.constant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.PeriodUtil;

/**
 * What one account-table switch (or its undo) of one org and book type works on: the switch
 * period and date (the period's begin date), the period before it, the old -> new account map,
 * and the balance rows the handlers gather and the save handlers write.
 */
public class SingleAccountRefContext {

    private final Long orgId;
    private final Long bookTypeId;
    private final Long periodId;
    private final Long prePeriodId;
    private final Date date;
    private final AccountTableRef acctTblRef;
    private Set<Long> oldAccountIds;
    private boolean closed;
    private AccountCache accountCache;
    private SingleAccountRefContext acctSumBalCtx;
    private final Map<Long, Long> vchEntryAndAssgrpMap = new HashMap<>();
    private final List<AbstractBalData> oldBalDatas = new ArrayList<>();
    private final List<AbstractBalData> insertBalDatas = new ArrayList<>();
    private final List<AbstractBalData> deleteBalDatas = new ArrayList<>();
    private final Map<String, AbstractBalData> existNewAcctBalDatas = new HashMap<>();

    /** The switch of the book (org, book type) to acctTblRef's new table from periodId on; every mapped old account takes part. */
    public SingleAccountRefContext(Long orgId, Long bookTypeId, Long periodId, AccountTableRef acctTblRef) {
        // Only begindate is read; it becomes the switch date.
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate", new QFilter("id", "=", periodId).toArray());
        DynamicObject prePeriod = PeriodUtil.getPreviousPeriod(periodId);
        // Both periods must exist, so a period without a previous one cannot start a switch.
        if (period == null || prePeriod == null) {
            throw new KDBizException(ResManager.loadKDString("科目表切换期间或其上一期间不存在。", "SingleAccountRefContext_0", "fi-gl-common"));
        }
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
        this.periodId = periodId;
        this.prePeriodId = prePeriod.getLong("id");
        this.date = period.getDate("begindate");
        this.acctTblRef = acctTblRef;
        // A new set, so narrowing or replacing it never touches the map held by acctTblRef.
        this.oldAccountIds = new HashSet<>(acctTblRef.getAccountRef().getOldAndNewAccountRef().keySet());
    }

    /**
     * The summary context shares the switch data but starts with empty row lists, its own cache
     * and closed false.
     */
    private SingleAccountRefContext(SingleAccountRefContext parent) {
        orgId = parent.orgId;
        bookTypeId = parent.bookTypeId;
        periodId = parent.periodId;
        prePeriodId = parent.prePeriodId;
        date = parent.date;
        acctTblRef = parent.acctTblRef;
        // The same set object: narrowing it in place shows in both contexts, but setOldAccountIds
        // on one does not.
        oldAccountIds = parent.oldAccountIds;
    }

    public Long getOrgId() { return orgId; }
    public Long getBookTypeId() { return bookTypeId; }
    public Long getPeriodId() { return periodId; }
    public Long getPrePeriodId() { return prePeriodId; }
    public Date getDate() { return date; }
    public AccountTableRef getAcctTblRef() { return acctTblRef; }
    public Set<Long> getOldAccountIds() { return oldAccountIds; }
    /**
     * The account cache is built once; ids set after the first getAccountCache are not read into
     * it.
     */
    public void setOldAccountIds(Set<Long> oldAccountIds) { this.oldAccountIds = oldAccountIds; }
    /** Closed: nothing to switch, the later handlers of the chain are skipped. */
    public boolean isClosed() { return closed; }
    public void setClosed(boolean closed) { this.closed = closed; }

    /** Old account ids by master id, read for the old accounts of the context at first use. */
    public AccountCache getAccountCache() {
        if (accountCache == null) {
            accountCache = new AccountCache(oldAccountIds);
        }
        return accountCache;
    }

    /**
     * A second call for the same voucher entry replaces its assist group.
     */
    public void addVchEntryAndAssgrpMap(Long vchEntryId, Long assgrpId) { vchEntryAndAssgrpMap.put(vchEntryId, assgrpId); }
    /** Voucher entry id -> the entry's assist group, for records whose new account checks an assist item the old one did not. */
    public Map<Long, Long> getVchEntryAndAssgrpMap() { return vchEntryAndAssgrpMap; }
    public void addOldBalData(AbstractBalData data) { oldBalDatas.add(data); }
    /** Rows of the old table: to close on a switch, closed ones on an undo. */
    public Collection<AbstractBalData> getOldBalDatas() { return oldBalDatas; }
    /** Rows to insert into the new table. */
    public Collection<AbstractBalData> getInsertBalDatas() { return insertBalDatas; }
    /** Rows to delete on an undo. */
    public List<AbstractBalData> getDeleteBalDatas() { return deleteBalDatas; }
    /**
     * A second row with the same key replaces the first.
     */
    public void addExistNewAcctBalDatas(String key, AbstractBalData data) { existNewAcctBalDatas.put(key, data); }
    /** Rows of the new table a switch made, by balance key. */
    public Map<String, AbstractBalData> getExistNewAcctBalDatas() { return existNewAcctBalDatas; }

    /** The context of the account-summary balances of the same switch. */
    public SingleAccountRefContext getAcctSumBalCtx() {
        if (acctSumBalCtx == null) {
            acctSumBalCtx = new SingleAccountRefContext(this);
        }
        return acctSumBalCtx;
    }

    /** Old account ids (bd_accountview) by master id. */
    public static class AccountCache {
        private final Map<Long, Long> oldIdByMaster = new HashMap<>();

        AccountCache(Set<Long> oldAccountIds) {
            // When two old accounts share a master id, the row read last wins.
            QueryServiceHelper.query("bd_accountview", "id, masterid", new QFilter("id", "in", oldAccountIds).toArray())
                    .forEach(row -> oldIdByMaster.put(row.getLong("masterid"), row.getLong("id")));
        }

        public Long getOldAccountId(Long accountMasterId) {
            // Null when no old account of the context has this master id.
            return oldIdByMaster.get(accountMasterId);
        }
    }
}
