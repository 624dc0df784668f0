/*
 * Plain value holder for one reciprocal record, built on AbstractBalData, which supplies the row
 * id and a shallow copy(). TransAcccurrentDataHandler copies each old record, points the copy at
 * the mapped new account through acctPKId and acctMasterId, may replace its assgrpId, and sets the
 * effective and uneffective dates of both rows. Every other field passes to the copy unchanged.
 * Because the copy shares its Date and BigDecimal objects with the old record, callers give either
 * row a new Date through its setter rather than changing a shared one in place.
 */
package kd.fi.gl.accountref.constant;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A reciprocal record (gl_acccurrent) moved by an account-table switch; acctMasterId is the
 * account master id stored on the record, acctPKId the account version it belongs to.
 */
public class AcccurrentData extends AbstractBalData {

    /**
     * masterId is the same on a record and its copies in other account tables, and
     * BalanceTransferUtils.getAcccurrentKey keys records by it. vchEntryId is the key into the
     * context's voucher-entry-to-assist-group map.
     */
    private Long acctMasterId, acctPKId, assgrpId, currencyId, localCurrency, periodId, vchEntryId, voucherId, masterId,
            creator, writeOffPerson;
    private String assval, bizNum, description, sourceType, status, entryDc;
    /**
     * These amounts go to the copy as they are; BigDecimal is immutable, so sharing them between
     * the old row and the copy is harmless.
     */
    private BigDecimal amount, amountFor, amountBal, amountBalFor;
    /**
     * The copy shares these Date objects with its source, so set new values through the setters
     * instead of changing them in place.
     */
    private Date bizDate, expireDate, bookedDate, effectivedate, uneffectivedate;

    public Long getAcctMasterId() { return acctMasterId; }
    public void setAcctMasterId(Long acctMasterId) { this.acctMasterId = acctMasterId; }
    public Long getAcctPKId() { return acctPKId; }
    /**
     * On a switch the copy's value becomes ref.getNewAccountId of the old value, and acctMasterId
     * is then read from bd_accountview for that new id.
     */
    public void setAcctPKId(Long acctPKId) { this.acctPKId = acctPKId; }
    public Long getAssgrpId() { return assgrpId; }
    /**
     * The switch gives the copy the assist group of its voucher entry when the context holds one
     * for vchEntryId, and otherwise keeps the old record's group.
     */
    public void setAssgrpId(Long assgrpId) { this.assgrpId = assgrpId; }
    public void setAssval(String assval) { this.assval = assval; }
    public Long getCurrencyId() { return currencyId; }
    public void setCurrencyId(Long currencyId) { this.currencyId = currencyId; }
    public Long getLocalCurrency() { return localCurrency; }
    public void setLocalCurrency(Long localCurrency) { this.localCurrency = localCurrency; }
    public Long getPeriodId() { return periodId; }
    public void setPeriodId(Long periodId) { this.periodId = periodId; }
    public BigDecimal getAmount() { return amount; }
    public void setAmount(BigDecimal amount) { this.amount = amount; }
    public BigDecimal getAmountFor() { return amountFor; }
    public void setAmountFor(BigDecimal amountFor) { this.amountFor = amountFor; }
    public BigDecimal getAmountBal() { return amountBal; }
    public void setAmountBal(BigDecimal amountBal) { this.amountBal = amountBal; }
    public BigDecimal getAmountBalFor() { return amountBalFor; }
    public void setAmountBalFor(BigDecimal amountBalFor) { this.amountBalFor = amountBalFor; }
    public Date getBizDate() { return bizDate; }
    public void setBizDate(Date bizDate) { this.bizDate = bizDate; }
    public String getBizNum() { return bizNum; }
    public void setBizNum(String bizNum) { this.bizNum = bizNum; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Date getExpireDate() { return expireDate; }
    public void setExpireDate(Date expireDate) { this.expireDate = expireDate; }
    public String getSourceType() { return sourceType; }
    public void setSourceType(String sourceType) { this.sourceType = sourceType; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public Long getVchEntryId() { return vchEntryId; }
    public void setVchEntryId(Long vchEntryId) { this.vchEntryId = vchEntryId; }
    public Long getVoucherId() { return voucherId; }
    public void setVoucherId(Long voucherId) { this.voucherId = voucherId; }
    public Long getMasterId() { return masterId; }
    public void setMasterId(Long masterId) { this.masterId = masterId; }
    public String getEntryDc() { return entryDc; }
    public void setEntryDc(String entryDc) { this.entryDc = entryDc; }
    public Long getCreator() { return creator; }
    public void setCreator(Long creator) { this.creator = creator; }
    public Long getWriteOffPerson() { return writeOffPerson; }
    public void setWriteOffPerson(Long writeOffPerson) { this.writeOffPerson = writeOffPerson; }
    public Date getBookedDate() { return bookedDate; }
    public void setBookedDate(Date bookedDate) { this.bookedDate = bookedDate; }
    public Date getEffectivedate() { return effectivedate; }
    /**
     * effectivedate and uneffectivedate bound the record's period of force. For example, with a
     * switch period that begins on its first day, the old row's uneffectivedate is set to that
     * day, and the copy runs from that day to BalanceTransferUtils.getEndDate().
     */
    public void setEffectivedate(Date effectivedate) { this.effectivedate = effectivedate; }
    public Date getUneffectivedate() { return uneffectivedate; }
    public void setUneffectivedate(Date uneffectivedate) { this.uneffectivedate = uneffectivedate; }
}
