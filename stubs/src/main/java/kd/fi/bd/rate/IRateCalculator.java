// Stand-in for the base-data module's exchange-rate calculator.
package kd.fi.bd.rate;

import java.math.BigDecimal;

public interface IRateCalculator {

    /** The rate implied by the two amounts, rounded half-up to precision decimals. */
    BigDecimal calRate(BigDecimal amountFor, BigDecimal amountLocal, int precision);
}
