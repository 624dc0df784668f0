// Stand-in for the platform's currency format settings of a user (symbol, fraction digits, separators).
package kd.bos.entity.format;

import java.io.Serializable;

public class CurrencyFormat implements Serializable {
    private static final long serialVersionUID = 1L;

    private int minimumFractionDigits = 2;
    private String currencySymbols = "";

    public void setMinimumFractionDigits(int digits) {
        this.minimumFractionDigits = digits;
    }

    public int getMinimumFractionDigits() {
        return minimumFractionDigits;
    }

    public void setCurrencySymbols(String symbols) {
        this.currencySymbols = symbols == null ? "" : symbols;
    }

    public String getCurrencySymbols() {
        return currencySymbols;
    }
}
