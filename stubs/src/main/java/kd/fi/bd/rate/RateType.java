// Stand-in for the base-data module's quotation modes: direct (local per foreign unit) and indirect (foreign per local unit).
package kd.fi.bd.rate;

import java.math.RoundingMode;

public enum RateType {
    DIRECT, INDIRECT;

    public IRateCalculator getRateCalculator() {
        if (this == DIRECT) {
            return (amountFor, amountLocal, precision) -> amountLocal.divide(amountFor, precision, RoundingMode.HALF_UP);
        }
        return (amountFor, amountLocal, precision) -> amountFor.divide(amountLocal, precision, RoundingMode.HALF_UP);
    }
}
