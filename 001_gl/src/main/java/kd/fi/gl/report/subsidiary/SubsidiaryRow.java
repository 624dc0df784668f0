/*
 * A mutable ledger line in which each amount setter passes its value through z and setCount maps
 * null to 0, while the other fields are stored exactly as given. clone gives a copy whose amounts
 * can be reset by clearBalanceAmount or clearBalanceYearAmount without affecting the source row.
 * This works because those methods reassign the fields instead of changing the immutable
 * BigDecimal values.
 */
package kd.fi.gl.report.subsidiary;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.fi.gl.common.Tuple;

/**
 * One line of the subsidiary ledger. Row type "1" opening, "2" voucher, "4" period total, "5" year
 * total. Amounts are never null (null is kept as zero).
 */
public class SubsidiaryRow implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private String groupKey;
    private String voucherKey;
    /**
     * A free string: setRowtype does not check it against the listed row types.
     */
    private String rowtype;
    private Long periodId;
    private Integer periodYear;
    private Long orgId;
    /**
     * The setter keeps the caller's array reference, and clone shares that same array with the
     * copy.
     */
    private Tuple<String, Object>[] flexTuple;
    private Long accountId;
    private Long accountMasterId;
    private String accountNumber;
    private String accountName;
    /**
     * A primitive int, so it reads 0 until set, whereas endDC is boxed and reads null until set.
     */
    private int accountDc;
    private Integer endDC;
    private Long baseCurrency;
    private Long currencyId;
    private Long measureUnitId;
    private Long voucherId;
    private String voucherNo;
    private String voucherNum;
    private String vtNum;
    private Integer seq;
    private Date bizDate;
    private Date bookedDate;
    /**
     * A separate text form of bookedDate. Neither setter updates the other field, so the caller
     * must keep the two consistent.
     */
    private String bookedDateStr;
    private Long voucherEntryId;
    private String voucherDesc;
    /**
     * Starts at 0 and setCount turns null into 0, so getCount never returns null.
     */
    private Long count = 0L;
    /**
     * Every amount field starts at ZERO. Because BigDecimal is immutable, many fields can share
     * the same ZERO instance without any field changing another.
     */
    private BigDecimal debitLocal = BigDecimal.ZERO, creditLocal = BigDecimal.ZERO, endLocal = BigDecimal.ZERO;
    private BigDecimal debitFor = BigDecimal.ZERO, creditFor = BigDecimal.ZERO, endFor = BigDecimal.ZERO;
    private BigDecimal debitQty = BigDecimal.ZERO, creditQty = BigDecimal.ZERO, endQty = BigDecimal.ZERO;
    /**
     * Year-to-date totals are kept apart from the period movement above; each group is cleared by
     * its own method.
     */
    private BigDecimal yearDebitLocal = BigDecimal.ZERO, yearCreditLocal = BigDecimal.ZERO;
    private BigDecimal yearDebitFor = BigDecimal.ZERO, yearCreditFor = BigDecimal.ZERO;
    private BigDecimal yearDebitQty = BigDecimal.ZERO, yearCreditQty = BigDecimal.ZERO;

    /**
     * Keeps the never-null rule for every amount setter. For example, setDebitLocal(null) stores
     * 0, so the sums and comparisons that read the getters need no null checks.
     */
    private static BigDecimal z(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    /** A shallow copy. */
    @Override
    public Object clone() {
        try {
            // Object.clone copies each field by reference. Strings and BigDecimals are immutable,
            // but flexTuple and the Date fields stay shared, so changing a Date on the copy also
            // changes it on the original.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Unreachable while the class implements Cloneable; it is wrapped unchecked so callers
            // need not catch it.
            throw new IllegalStateException(e);
        }
    }

    /** Zeroes the period movement (debit and credit); end and year amounts stay. */
    public void clearBalanceAmount() {
        // The chained assignment sets all six fields to ZERO. The count field is not reset here.
        debitLocal = creditLocal = debitFor = creditFor = debitQty = creditQty = BigDecimal.ZERO;
    }

    /** Zeroes the year-to-date amounts. */
    public void clearBalanceYearAmount() {
        // Only the six year fields are reset. Period movement, end amounts and count keep their
        // values.
        yearDebitLocal = yearCreditLocal = yearDebitFor = yearCreditFor = yearDebitQty = yearCreditQty = BigDecimal.ZERO;
    }

    public String getGroupKey() { return groupKey; }
    public void setGroupKey(String groupKey) { this.groupKey = groupKey; }
    public String getVoucherKey() { return voucherKey; }
    public void setVoucherKey(String voucherKey) { this.voucherKey = voucherKey; }
    public String getRowtype() { return rowtype; }
    public void setRowtype(String rowtype) { this.rowtype = rowtype; }
    public Long getPeriodId() { return periodId; }
    public void setPeriodId(Long periodId) { this.periodId = periodId; }
    public Integer getPeriodYear() { return periodYear; }
    public void setPeriodYear(Integer periodYear) { this.periodYear = periodYear; }
    public Long getOrgId() { return orgId; }
    public void setOrgId(Long orgId) { this.orgId = orgId; }
    public void setFlexTuple(Tuple<String, Object>[] flexTuple) { this.flexTuple = flexTuple; }
    public Long getAccountId() { return accountId; }
    public void setAccountId(Long accountId) { this.accountId = accountId; }
    public Long getAccountMasterId() { return accountMasterId; }
    public void setAccountMasterId(Long accountMasterId) { this.accountMasterId = accountMasterId; }
    public void setAccountNumber(String accountNumber) { this.accountNumber = accountNumber; }
    public String getAccountName() { return accountName; }
    public void setAccountName(String accountName) { this.accountName = accountName; }
    public int getAccountDc() { return accountDc; }
    public void setAccountDc(int accountDc) { this.accountDc = accountDc; }
    /** The direction shown for the end balance: 1 debit, -1 credit, 0 balanced. */
    public Integer getEndDC() { return endDC; }
    public void setEndDC(Integer endDC) { this.endDC = endDC; }
    public void setBaseCurrency(Long baseCurrency) { this.baseCurrency = baseCurrency; }
    public Long getCurrencyId() { return currencyId; }
    public void setCurrencyId(Long currencyId) { this.currencyId = currencyId; }
    public Long getMeasureUnitId() { return measureUnitId; }
    public void setMeasureUnitId(Long measureUnitId) { this.measureUnitId = measureUnitId; }
    public Long getVoucherId() { return voucherId; }
    public void setVoucherId(Long voucherId) { this.voucherId = voucherId; }
    public String getVoucherNo() { return voucherNo; }
    public void setVoucherNo(String voucherNo) { this.voucherNo = voucherNo; }
    public String getVoucherNum() { return voucherNum; }
    public void setVoucherNum(String voucherNum) { this.voucherNum = voucherNum; }
    public String getVtNum() { return vtNum; }
    public void setVtNum(String vtNum) { this.vtNum = vtNum; }
    public Integer getSeq() { return seq; }
    public void setSeq(Integer seq) { this.seq = seq; }
    public Date getBizDate() { return bizDate; }
    public void setBizDate(Date bizDate) { this.bizDate = bizDate; }
    public Date getBookedDate() { return bookedDate; }
    public void setBookedDate(Date bookedDate) { this.bookedDate = bookedDate; }
    public String getBookedDateStr() { return bookedDateStr; }
    public void setBookedDateStr(String bookedDateStr) { this.bookedDateStr = bookedDateStr; }
    public void setVoucherEntryId(Long voucherEntryId) { this.voucherEntryId = voucherEntryId; }
    public String getVoucherDesc() { return voucherDesc; }
    public void setVoucherDesc(String voucherDesc) { this.voucherDesc = voucherDesc; }
    public Long getCount() { return count; }
    /**
     * Null becomes 0L, which matches the zero rule the amount setters keep.
     */
    public void setCount(Long count) { this.count = count == null ? 0L : count; }
    public BigDecimal getDebitLocal() { return debitLocal; }
    public void setDebitLocal(BigDecimal v) { debitLocal = z(v); }
    public BigDecimal getCreditLocal() { return creditLocal; }
    public void setCreditLocal(BigDecimal v) { creditLocal = z(v); }
    public BigDecimal getEndLocal() { return endLocal; }
    public void setEndLocal(BigDecimal v) { endLocal = z(v); }
    public BigDecimal getDebitFor() { return debitFor; }
    public void setDebitFor(BigDecimal v) { debitFor = z(v); }
    public BigDecimal getCreditFor() { return creditFor; }
    public void setCreditFor(BigDecimal v) { creditFor = z(v); }
    public BigDecimal getEndFor() { return endFor; }
    public void setEndFor(BigDecimal v) { endFor = z(v); }
    public BigDecimal getDebitQty() { return debitQty; }
    public void setDebitQty(BigDecimal v) { debitQty = z(v); }
    public BigDecimal getCreditQty() { return creditQty; }
    public void setCreditQty(BigDecimal v) { creditQty = z(v); }
    public BigDecimal getEndQty() { return endQty; }
    public void setEndQty(BigDecimal v) { endQty = z(v); }
    public BigDecimal getYearDebitLocal() { return yearDebitLocal; }
    public void setYearDebitLocal(BigDecimal v) { yearDebitLocal = z(v); }
    public BigDecimal getYearCreditLocal() { return yearCreditLocal; }
    public void setYearCreditLocal(BigDecimal v) { yearCreditLocal = z(v); }
    public BigDecimal getYearDebitFor() { return yearDebitFor; }
    public void setYearDebitFor(BigDecimal v) { yearDebitFor = z(v); }
    public BigDecimal getYearCreditFor() { return yearCreditFor; }
    public void setYearCreditFor(BigDecimal v) { yearCreditFor = z(v); }
    public BigDecimal getYearDebitQty() { return yearDebitQty; }
    public void setYearDebitQty(BigDecimal v) { yearDebitQty = z(v); }
    public BigDecimal getYearCreditQty() { return yearCreditQty; }
    public void setYearCreditQty(BigDecimal v) { yearCreditQty = z(v); }

    @Override
    public String toString() {
        // Debug text showing the local-currency amounts only. For example, a voucher row prints as
        // "2 G p100 V1 dr 10 cr 0 end 10 dc 1", and unset fields print as null.
        return rowtype + " " + groupKey + " p" + periodId + " " + voucherNum + " dr " + debitLocal + " cr " + creditLocal
                + " end " + endLocal + " dc " + endDC;
    }
}
