package kd.fi.gl.reciprocal;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * In-memory image of one gl_acccurrent row (a reciprocal record). Amounts are signed: positive on
 * the account's own side, negative on the other. The balances are what is not written off yet.
 * Records with an id are equal when their ids are equal; a record without an id (not saved yet)
 * equals only itself, so new records can be collected in sets. Setting the id of a record that
 * is already in a hash set or map key changes its hash.
 */
public class ReciprocalRecord {

    private Long id;
    /** gl_acccurrent id of the record, kept when an open item (gl_unacccurrent) gets its own id */
    private Long recordId;
    private Long masterId;
    private Long org;
    private Long bookType;
    private Long period;
    private Long accountTable;
    /** 科目主数据id (account masterid) */
    private Long account;
    /** 科目id of the account version */
    private Long accountPkId;
    private Long assgrp;
    private Map<String, Object> assgrpVals;
    private String assgrpValStr;
    private Long currency;
    private Long localCurrency;
    /**
     * Amounts and balances start at zero, not null, so a new record can be computed on at once.
     * The setters still accept null.
     */
    private BigDecimal amountFor = BigDecimal.ZERO;
    private BigDecimal amountBalFor = BigDecimal.ZERO;
    private BigDecimal amount = BigDecimal.ZERO;
    private BigDecimal amountBal = BigDecimal.ZERO;
    private BigDecimal leavingAmountFor = BigDecimal.ZERO;
    private BigDecimal leavingAmount = BigDecimal.ZERO;
    private Date bizDate;
    private Date expireDate;
    private Date bookeddate;
    private String bizNum;
    private String description;
    private Long voucherId;
    private Long vchEntryId;
    /** 来源类型: "0" normal or init, "1" reversal voucher, "3" carried voucher */
    private String sourceType;
    private String entryDc;
    private Long creatorId;
    private Date modifyTime;
    /** 核销状态: "0" not written off, "1" partly, "2" fully */
    private String status = "0";
    private Date effectiveDate;
    private Date uneffectiveDate;
    private Date forWriteOffDate;
    private Date localWriteOffDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public Long getMasterId() {
        return masterId;
    }

    public void setMasterId(Long masterId) {
        this.masterId = masterId;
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

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public Long getAccountTable() {
        return accountTable;
    }

    public void setAccountTable(Long accountTable) {
        this.accountTable = accountTable;
    }

    public Long getAccount() {
        return account;
    }

    public void setAccount(Long account) {
        this.account = account;
    }

    public Long getAccountPkId() {
        return accountPkId;
    }

    public void setAccountPkId(Long accountPkId) {
        this.accountPkId = accountPkId;
    }

    public Long getAssgrp() {
        return assgrp;
    }

    public void setAssgrp(Long assgrp) {
        this.assgrp = assgrp;
    }

    /**
     * Flex field to value of the assist group; null when the record has none. The map is kept as
     * given.
     */
    public Map<String, Object> getAssgrpVals() {
        return assgrpVals;
    }

    public void setAssgrpVals(Map<String, Object> assgrpVals) {
        this.assgrpVals = assgrpVals;
    }

    public String getAssgrpValStr() {
        return assgrpValStr;
    }

    public void setAssgrpValStr(String assgrpValStr) {
        this.assgrpValStr = assgrpValStr;
    }

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public Long getLocalCurrency() {
        return localCurrency;
    }

    public void setLocalCurrency(Long localCurrency) {
        this.localCurrency = localCurrency;
    }

    public BigDecimal getAmountFor() {
        return amountFor;
    }

    public void setAmountFor(BigDecimal amountFor) {
        this.amountFor = amountFor;
    }

    public BigDecimal getAmountBalFor() {
        return amountBalFor;
    }

    public void setAmountBalFor(BigDecimal amountBalFor) {
        this.amountBalFor = amountBalFor;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getAmountBal() {
        return amountBal;
    }

    public void setAmountBal(BigDecimal amountBal) {
        this.amountBal = amountBal;
    }

    /**
     * Gives back a written-off local amount: the balance moves by |value| toward the record's own
     * sign (the sign of amount), so the same positive log amount restores both the positive and
     * the negative side of a match. Example: amount -100, balance -40, value 60 gives -100.
     */
    public void addBalLocal(BigDecimal value) {
        amountBal = restore(amountBal, amount, value);
    }

    /**
     * Foreign-currency counterpart of addBalLocal, signed by amountFor.
     */
    public void addBalFor(BigDecimal value) {
        amountBalFor = restore(amountBalFor, amountFor, value);
    }

    private static BigDecimal restore(BigDecimal bal, BigDecimal total, BigDecimal value) {
        // A null value leaves the balance as it is.
        if (value == null) {
            return bal;
        }
        // A null balance counts as zero.
        BigDecimal base = bal == null ? BigDecimal.ZERO : bal;
        int sign = total == null ? 0 : total.signum();
        // When the total has no sign (null or zero), the balance's own sign decides. When both are
        // zero, the value is added. Example: amount 0, balance 0, value 30 gives 30.
        if (sign == 0) {
            sign = base.signum();
        }
        // Only the size of value counts, never its sign. Example: amount 100, balance 40, value
        // -60 gives 100. Amount -100, balance -40, value 60 gives -100.
        return sign < 0 ? base.subtract(value.abs()) : base.add(value.abs());
    }

    public BigDecimal getLeavingAmountFor() {
        return leavingAmountFor;
    }

    public void setLeavingAmountFor(BigDecimal leavingAmountFor) {
        this.leavingAmountFor = leavingAmountFor;
    }

    public BigDecimal getLeavingAmount() {
        return leavingAmount;
    }

    public void setLeavingAmount(BigDecimal leavingAmount) {
        this.leavingAmount = leavingAmount;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public Date getBookeddate() {
        return bookeddate;
    }

    public void setBookeddate(Date bookeddate) {
        this.bookeddate = bookeddate;
    }

    public String getBizNum() {
        return bizNum;
    }

    public void setBizNum(String bizNum) {
        this.bizNum = bizNum;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getVoucherId() {
        return voucherId;
    }

    public void setVoucherId(Long voucherId) {
        this.voucherId = voucherId;
    }

    public Long getVchEntryId() {
        return vchEntryId;
    }

    public void setVchEntryId(Long vchEntryId) {
        this.vchEntryId = vchEntryId;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getEntryDc() {
        return entryDc;
    }

    public void setEntryDc(String entryDc) {
        this.entryDc = entryDc;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public void setUneffectiveDate(Date uneffectiveDate) {
        this.uneffectiveDate = uneffectiveDate;
    }

    public Date getForWriteOffDate() {
        return forWriteOffDate;
    }

    public void setForWriteOffDate(Date forWriteOffDate) {
        this.forWriteOffDate = forWriteOffDate;
    }

    public Date getLocalWriteOffDate() {
        return localWriteOffDate;
    }

    public void setLocalWriteOffDate(Date localWriteOffDate) {
        this.localWriteOffDate = localWriteOffDate;
    }

    /**
     * The write-off dimension: account master id, assgrp id and currency. Only records with equal
     * keys may be written off against each other.
     */
    public List<Long> getBaseKey() {
        // Arrays.asList gives element-wise equals and hashCode, so the key can group records in a
        // hash map. A null assgrp or currency is part of the key and matches only another null.
        return Arrays.asList(account, assgrp, currency);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A record without an id is never equal to another object, even one that also has no id.
        if (id == null || !(o instanceof ReciprocalRecord)) {
            return false;
        }
        return id.equals(((ReciprocalRecord) o).id);
    }

    @Override
    public int hashCode() {
        // The identity hash for id-less records keeps hashCode in step with equals. Once an id is
        // set, the hash becomes the id's hash.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }

    @Override
    public String toString() {
        return "ReciprocalRecord{id=" + id + ", masterId=" + masterId + ", account=" + account + ", assgrp=" + assgrp
                + ", currency=" + currency + ", amountFor=" + amountFor + ", amountBalFor=" + amountBalFor
                + ", amount=" + amount + ", amountBal=" + amountBal + ", status=" + status + ", voucherId="
                + voucherId + ", vchEntryId=" + vchEntryId + ", sourceType=" + sourceType + "}";
    }
}
