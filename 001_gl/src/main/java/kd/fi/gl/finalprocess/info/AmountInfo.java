/*
 * Immutable amount line put together through the nested Builder: callers set whichever fields they
 * need on a Builder and call build, and the private constructor copies each value across once,
 * after which AmountInfo offers only getters. Nothing is checked or defaulted on the way, so a
 * value never set is null in the result. The assist map is kept by reference, so the builder,
 * every AmountInfo built from it and the caller all share one map.
 */
package kd.fi.gl.finalprocess.info;

import java.math.BigDecimal;
import java.util.Map;

/**
 * One amount line of a generated voucher: account (master id), assist group, currency, unit,
 * quantity, amounts, direction ("1" debit, "-1" credit) and common assist values by slot.
 */
public class AmountInfo {

    private final Long accountId;
    private final Long assgrpId;
    private final Long currencyId;
    private final Long measureUnitId;
    private final BigDecimal qty;
    private final BigDecimal oriAmount;
    private final BigDecimal locAmount;
    private final String dc;
    /**
     * Keyed by assist slot number; holds the exact map given to the builder, so later changes made
     * through getComAssistIdMap or by the caller show in every holder.
     */
    private final Map<Integer, Long> comAssistIdMap;

    /**
     * Copies every builder field as it stands, with no checks; a field the builder never set, such
     * as dc or an amount, stays null here.
     */
    private AmountInfo(Builder b) {
        accountId = b.accountId;
        assgrpId = b.assgrpId;
        currencyId = b.currencyId;
        measureUnitId = b.measureUnitId;
        qty = b.qty;
        oriAmount = b.oriAmount;
        locAmount = b.locAmount;
        dc = b.dc;
        comAssistIdMap = b.comAssistIdMap;
    }

    public Long getAccountId() {
        return accountId;
    }

    public Long getAssgrpId() {
        return assgrpId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public Long getMeasureUnitId() {
        return measureUnitId;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public BigDecimal getOriAmount() {
        return oriAmount;
    }

    public BigDecimal getLocAmount() {
        return locAmount;
    }

    public String getDc() {
        return dc;
    }

    public Map<Integer, Long> getComAssistIdMap() {
        return comAssistIdMap;
    }

    /**
     * Each setter returns this builder so calls chain; calling one setter again replaces the
     * earlier value.
     */
    public static class Builder {
        private Long accountId;
        private Long assgrpId;
        private Long currencyId;
        private Long measureUnitId;
        private BigDecimal qty;
        private BigDecimal oriAmount;
        private BigDecimal locAmount;
        private String dc;
        private Map<Integer, Long> comAssistIdMap;

        public Builder accountId(Long v) {
            accountId = v;
            return this;
        }

        public Builder assgrpId(Long v) {
            assgrpId = v;
            return this;
        }

        public Builder currencyId(Long v) {
            currencyId = v;
            return this;
        }

        public Builder measureUnitId(Long v) {
            measureUnitId = v;
            return this;
        }

        public Builder qty(BigDecimal v) {
            qty = v;
            return this;
        }

        public Builder oriAmount(BigDecimal v) {
            oriAmount = v;
            return this;
        }

        public Builder locAmount(BigDecimal v) {
            locAmount = v;
            return this;
        }

        public Builder dc(String v) {
            dc = v;
            return this;
        }

        public Builder comAssistIdMap(Map<Integer, Long> v) {
            comAssistIdMap = v;
            return this;
        }

        /**
         * May be called repeatedly; each call gives a new AmountInfo with the builder's current
         * values, all sharing the same map.
         */
        public AmountInfo build() {
            return new AmountInfo(this);
        }
    }
}
