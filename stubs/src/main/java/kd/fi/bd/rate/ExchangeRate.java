// Stand-in for the base-data module's exchange-rate settings of a currency (rate precision).
package kd.fi.bd.rate;

import java.io.Serializable;

public class ExchangeRate implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int precision;

    public ExchangeRate(int precision) {
        this.precision = precision;
    }

    /** Decimal places of the rate. */
    public int getPrecision() {
        return precision;
    }
}
