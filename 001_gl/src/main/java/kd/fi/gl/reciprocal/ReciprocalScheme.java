/*
 * Keeps a write-off scheme's settings and one run's parameters in mutable fields behind plain
 * getters and setters; the only logic is in setWriteOffMode, compareTo and clone. setWriteOffMode
 * maps the stored mode text to a WriteOffMode, falling back to ORDER for null or blank text.
 * compareTo orders by org, then book type, then id, reading each null as 0. SingleReciprocalEngine
 * reads the account table, the order text and the two equal-amount flags to load a task's records
 * and to choose which write-off units run. Collection getters return the held objects themselves,
 * so any change made through them reaches the scheme.
 */
package kd.fi.gl.reciprocal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.enums.WriteOffMode;
import kd.fi.gl.reciprocal.simulate.SimulateRecord;
import kd.fi.gl.reciprocal.simulate.balance.vo.AssistVO;

/**
 * A write-off scheme (gl_reciprocal_scheme) together with the parameters of one run: the book,
 * the account table, the period range and, for a run started from a page, the selected records,
 * accounts and voucher filter. Loading a scheme fills only the scheme's own fields; the caller
 * sets the run parameters. Schemes sort by org, book type and id, so the schemes of one book run
 * one after another. clone() is shallow: the copy shares lists and maps with the original.
 */
public class ReciprocalScheme implements Comparable<ReciprocalScheme>, Cloneable {

    /**
     * Last key in compareTo, so two schemes with the same org and book still get a fixed order.
     */
    private Long id;
    private String number;
    /**
     * First sort key in compareTo. A null org sorts as 0, so it comes before any positive org.
     */
    private Long org;
    /**
     * Second sort key in compareTo, read only when the orgs tie.
     */
    private Long bookType;
    /**
     * Passed to ReciprocalUtils.queryRecordsById when SingleReciprocalEngine loads a task's
     * records.
     */
    private Long accountTableId;
    private Long periodType;
    /** 科目主数据id (account masterids); empty means the scheme names no account */
    private List<Long> accountList = new ArrayList<>();
    /** 币别; empty means every currency */
    private List<Long> currencyList = new ArrayList<>();
    /**
     * Starts as ORDER, the same value setWriteOffMode gives for null or blank text, so a scheme
     * whose mode is never set behaves like one stored with an empty mode.
     */
    private WriteOffMode writeOffMode = WriteOffMode.ORDER;
    /** 核销顺序 */
    private String verifiOrder;
    /** 反向同方向核销 */
    private boolean reverOrderSameDire;
    /** 金额相等优先 */
    private boolean equalamountpriority;
    /** 业务号不同可核销 */
    private boolean verifiDiffBusiNo;
    /** 业务号为空不核销 */
    private boolean noVerifiBusiNoEmpty;
    /** 金额相等才可核销 */
    private boolean equaCanVerfi;
    /** 排除未过账凭证 */
    private boolean excludeUnPostVoucher;
    private String voucherFilterJson;
    /** 1: a run on the records or accounts selected on a page */
    private int writeOffType;
    private boolean manualWriteoff;
    private Long queryEndPeriodId;
    private Long startPeriod;
    private Long endPeriod;
    private Collection<Long> reciprocalIdList;
    private List<Long> accountListFromPage;
    private Collection<Long> assgrpIdList;
    private QFilter vchQFilterFromPage;
    /** class name of the ITimeService used by the special data permission */
    private String timeService;
    /** class name of the IUserService used by the special data permission */
    private String userService;
    private Set<Long> childOrgs;
    private Date bookedDate;
    private boolean showByamount;
    private Date expiredate;
    private boolean showByExpireDate;
    private Map<String, AssistVO> assistVOMap;
    private Map<String, Tuple<Integer, Integer>> overDueRangeMap;
    private Map<String, Tuple<Integer, Integer>> unDueRangeMap;
    private boolean synCurrency;
    private Map<Long, SimulateRecord> simulateMap;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getBookType() {
        return bookType;
    }

    public void setBookType(Long bookType) {
        this.bookType = bookType;
    }

    public Long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(Long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public Long getPeriodType() {
        return periodType;
    }

    public void setPeriodType(Long periodType) {
        this.periodType = periodType;
    }

    /**
     * Returns the held list itself, not a copy. A change made through it alters this scheme and
     * every clone that shares the list.
     */
    public List<Long> getAccountList() {
        return accountList;
    }

    /**
     * Stores the reference as given. Passing null replaces the empty default, and getAccountList
     * then returns null.
     */
    public void setAccountList(List<Long> accountList) {
        this.accountList = accountList;
    }

    /**
     * Same sharing as getAccountList: the returned list is the one the scheme holds.
     */
    public List<Long> getCurrencyList() {
        return currencyList;
    }

    public void setCurrencyList(List<Long> currencyList) {
        this.currencyList = currencyList;
    }

    public WriteOffMode getWriteOffMode() {
        return writeOffMode;
    }

    /**
     * Takes the stored text of the mode, the name of a WriteOffMode constant (case does not
     * matter). A null or blank text means ORDER.
     */
    public void setWriteOffMode(String writeOffMode) {
        // The text is trimmed before the check, so text made only of spaces counts as blank.
        if (writeOffMode == null || writeOffMode.trim().isEmpty()) {
            this.writeOffMode = WriteOffMode.ORDER;
        } else {
            // valueOf throws IllegalArgumentException for text that names no constant, so an
            // unknown stored mode fails here and does not fall back to ORDER. Example: " order "
            // trims and upper-cases to ORDER.
            this.writeOffMode = WriteOffMode.valueOf(writeOffMode.trim().toUpperCase());
        }
    }

    /**
     * SingleReciprocalEngine sorts by bizdate first when this is "0", and by biznum first for any
     * other value, null included.
     */
    public String getVerifiOrder() {
        return verifiOrder;
    }

    public void setVerifiOrder(String verifiOrder) {
        this.verifiOrder = verifiOrder;
    }

    public void setReverOrderSameDire(boolean reverOrderSameDire) {
        this.reverOrderSameDire = reverOrderSameDire;
    }

    /**
     * In SingleReciprocalEngine, true makes the equal-amount unit run before the unequal-amount
     * unit.
     */
    public boolean isEqualamountpriority() {
        return equalamountpriority;
    }

    public void setEqualamountpriority(boolean equalamountpriority) {
        this.equalamountpriority = equalamountpriority;
    }

    public boolean isVerifiDiffBusiNo() {
        return verifiDiffBusiNo;
    }

    public void setVerifiDiffBusiNo(boolean verifiDiffBusiNo) {
        this.verifiDiffBusiNo = verifiDiffBusiNo;
    }

    public boolean isNoVerifiBusiNoEmpty() {
        return noVerifiBusiNoEmpty;
    }

    public void setNoVerifiBusiNoEmpty(boolean noVerifiBusiNoEmpty) {
        this.noVerifiBusiNoEmpty = noVerifiBusiNoEmpty;
    }

    /**
     * When true, SingleReciprocalEngine runs the equal-amount unit and skips the unequal-amount
     * one, whatever isEqualamountpriority says.
     */
    public boolean isEquaCanVerfi() {
        return equaCanVerfi;
    }

    public void setEquaCanVerfi(boolean equaCanVerfi) {
        this.equaCanVerfi = equaCanVerfi;
    }

    public boolean isExcludeUnPostVoucher() {
        return excludeUnPostVoucher;
    }

    public void setExcludeUnPostVoucher(boolean excludeUnPostVoucher) {
        this.excludeUnPostVoucher = excludeUnPostVoucher;
    }

    public void setVoucherFilterJson(String voucherFilterJson) {
        this.voucherFilterJson = voucherFilterJson;
    }

    /**
     * An int field, so it is 0 when never set, which differs from the page-run value 1.
     */
    public int getWriteOffType() {
        return writeOffType;
    }

    public void setWriteOffType(int writeOffType) {
        this.writeOffType = writeOffType;
    }

    public void setManualWriteoff(boolean manualWriteoff) {
        this.manualWriteoff = manualWriteoff;
    }

    public Long getQueryEndPeriodId() {
        return queryEndPeriodId;
    }

    public void setQueryEndPeriodId(Long queryEndPeriodId) {
        this.queryEndPeriodId = queryEndPeriodId;
    }

    public Long getStartPeriod() {
        return startPeriod;
    }

    public Long getEndPeriod() {
        return endPeriod;
    }

    public Collection<Long> getReciprocalIdList() {
        return reciprocalIdList;
    }

    public void setReciprocalIdList(Collection<Long> reciprocalIdList) {
        this.reciprocalIdList = reciprocalIdList;
    }

    public List<Long> getAccountListFromPage() {
        return accountListFromPage;
    }

    public Collection<Long> getAssgrpIdList() {
        return assgrpIdList;
    }

    public QFilter getVchQFilterFromPage() {
        return vchQFilterFromPage;
    }

    public String getTimeService() {
        return timeService;
    }

    public void setTimeService(String timeService) {
        this.timeService = timeService;
    }

    public String getUserService() {
        return userService;
    }

    public void setUserService(String userService) {
        this.userService = userService;
    }

    public Set<Long> getChildOrgs() {
        return childOrgs;
    }

    public void setChildOrgs(Set<Long> childOrgs) {
        this.childOrgs = childOrgs;
    }

    public Date getBookedDate() {
        return bookedDate;
    }

    public void setBookedDate(Date bookedDate) {
        this.bookedDate = bookedDate;
    }

    public void setShowByamount(boolean showByamount) {
        this.showByamount = showByamount;
    }

    public Date getExpiredate() {
        return expiredate;
    }

    public void setExpiredate(Date expiredate) {
        this.expiredate = expiredate;
    }

    public boolean isShowByExpireDate() {
        return showByExpireDate;
    }

    public void setShowByExpireDate(boolean showByExpireDate) {
        this.showByExpireDate = showByExpireDate;
    }

    public Map<String, AssistVO> getAssistVOMap() {
        return assistVOMap;
    }

    public void setAssistVOMap(Map<String, AssistVO> assistVOMap) {
        this.assistVOMap = assistVOMap;
    }

    public Map<String, Tuple<Integer, Integer>> getOverDueRangeMap() {
        return overDueRangeMap;
    }

    public void setOverDueRangeMap(Map<String, Tuple<Integer, Integer>> overDueRangeMap) {
        this.overDueRangeMap = overDueRangeMap;
    }

    public Map<String, Tuple<Integer, Integer>> getUnDueRangeMap() {
        return unDueRangeMap;
    }

    public void setUnDueRangeMap(Map<String, Tuple<Integer, Integer>> unDueRangeMap) {
        this.unDueRangeMap = unDueRangeMap;
    }

    public boolean isSynCurrency() {
        return synCurrency;
    }

    public void setSynCurrency(boolean synCurrency) {
        this.synCurrency = synCurrency;
    }

    public Map<Long, SimulateRecord> getSimulateMap() {
        return simulateMap;
    }

    public void setSimulateMap(Map<Long, SimulateRecord> simulateMap) {
        this.simulateMap = simulateMap;
    }

    @Override
    public int compareTo(ReciprocalScheme o) {
        // Example: the schemes (org 1, book 2, id 9) and (org 1, book 3, id 5) tie on org and are
        // decided by book type, so the first sorts first although its id is larger.
        int result = compare(org, o.org);
        if (result == 0) {
            result = compare(bookType, o.bookType);
        }
        // Id breaks any remaining tie. Two schemes with equal org, book and id, or all three null,
        // compare as 0.
        return result != 0 ? result : compare(id, o.id);
    }

    /**
     * Null counts as 0L, so a null key ties with 0 and sorts before any positive key. Long.compare
     * gives the sign without subtracting.
     */
    private static int compare(Long a, Long b) {
        return Long.compare(a == null ? 0L : a, b == null ? 0L : b);
    }

    @Override
    public ReciprocalScheme clone() {
        // Object.clone copies each field reference, so the copy's lists, maps, sets and filter are
        // the same objects as the original's, and a change made to one of them through either
        // scheme shows in both.
        try {
            return (ReciprocalScheme) super.clone();
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so super.clone does not throw here; the catch exists
            // only because the exception is checked.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        // Prints the identity, mode, type, account and currency lists and the period fields; the
        // flags, maps and page selections are left out.
        return "ReciprocalScheme{id=" + id + ", number=" + number + ", org=" + org + ", bookType=" + bookType
                + ", accountTableId=" + accountTableId + ", writeOffMode=" + writeOffMode + ", writeOffType="
                + writeOffType + ", accountList=" + accountList + ", currencyList=" + currencyList
                + ", queryEndPeriodId=" + queryEndPeriodId + ", startPeriod=" + startPeriod + ", endPeriod="
                + endPeriod + "}";
    }
}
