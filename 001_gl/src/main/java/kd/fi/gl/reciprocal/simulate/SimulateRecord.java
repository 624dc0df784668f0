package kd.fi.gl.reciprocal.simulate;

import java.math.BigDecimal;

/**
 * The amounts of one record written off after the simulation's booked date, to be given back
 * before the simulated write-off.
 */
public class SimulateRecord {

    private BigDecimal amountFor = BigDecimal.ZERO;
    private BigDecimal amount = BigDecimal.ZERO;

    /**
     * Null values are ignored and both sums start at zero, so the getters never return null.
     */
    public void addAmountFor(BigDecimal value) {
        if (value != null) {
            amountFor = amountFor.add(value);
        }
    }

    public void addAmount(BigDecimal value) {
        if (value != null) {
            amount = amount.add(value);
        }
    }

    public BigDecimal getAmountFor() {
        return amountFor;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    @Override
    public String toString() {
        return "SimulateRecord{amountFor=" + amountFor + ", amount=" + amount + "}";
    }
}
