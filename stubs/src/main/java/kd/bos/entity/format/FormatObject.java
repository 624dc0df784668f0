// Stand-in for the platform's per-user format preferences (currency, number and date formats).
package kd.bos.entity.format;

import java.io.Serializable;

public class FormatObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private final CurrencyFormat currencyFormat = new CurrencyFormat();
    private String datePattern = "yyyy-MM-dd";
    private String numberPattern = "#,##0.##########";

    public CurrencyFormat getCurrencyFormat() {
        return currencyFormat;
    }

    public String getDatePattern() {
        return datePattern;
    }

    public String getNumberPattern() {
        return numberPattern;
    }
}
