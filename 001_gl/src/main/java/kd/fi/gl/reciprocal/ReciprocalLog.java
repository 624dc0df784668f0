/*
 * A plain data holder for one match row: every field has its own getter and setter, and no method
 * checks or derives anything, so any field left unset stays null.
 */
package kd.fi.gl.reciprocal;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One gl_reciprocal_log row: a write-off match of the buyer record (买方) against the write-off
 * record (卖方), with the amount matched in local and foreign currency.
 */
public class ReciprocalLog {

    /**
     * Row id. Nothing in this class assigns it, so it stays null until setId is called.
     */
    private Long id;
    private Long org;
    private Long bookType;
    private Long period;
    private Long acctTable;
    private Long account;
    private Long assgrp;
    private Long currency;
    private Long localCurrency;
    /**
     * Local-currency amount of the match. If it is passed to ReciprocalRecord.addBalLocal, only
     * its absolute value counts there, and each record's balance moves toward that record's own
     * sign.
     */
    private BigDecimal amount;
    /**
     * Foreign-currency counterpart of amount. ReciprocalRecord.addBalFor likewise uses only the
     * absolute value, signed by the record's amountFor.
     */
    private BigDecimal amountFor;
    /**
     * Id of the buyer-side record; the next field holds the write-off side. Nothing here checks
     * that the two are set or that they differ.
     */
    private Long buyerEntryId;
    private Long writeOffEntryId;
    /**
     * Stored as given, with no default, so a log built without it carries a null date.
     */
    private Date writeOffDate;
    private Long writer;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public Long getAcctTable() {
        return acctTable;
    }

    public void setAcctTable(Long acctTable) {
        this.acctTable = acctTable;
    }

    public Long getAccount() {
        return account;
    }

    public void setAccount(Long account) {
        this.account = account;
    }

    public Long getAssgrp() {
        return assgrp;
    }

    public void setAssgrp(Long assgrp) {
        this.assgrp = assgrp;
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

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getAmountFor() {
        return amountFor;
    }

    public void setAmountFor(BigDecimal amountFor) {
        this.amountFor = amountFor;
    }

    public Long getBuyerEntryId() {
        return buyerEntryId;
    }

    public void setBuyerEntryId(Long buyerEntryId) {
        this.buyerEntryId = buyerEntryId;
    }

    public Long getWriteOffEntryId() {
        return writeOffEntryId;
    }

    public void setWriteOffEntryId(Long writeOffEntryId) {
        this.writeOffEntryId = writeOffEntryId;
    }

    public Date getWriteOffDate() {
        return writeOffDate;
    }

    public void setWriteOffDate(Date writeOffDate) {
        this.writeOffDate = writeOffDate;
    }

    public Long getWriter() {
        return writer;
    }

    public void setWriter(Long writer) {
        this.writer = writer;
    }
}
