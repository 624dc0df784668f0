// Stand-in for the platform's format factory: java.text formats built from a user's FormatObject.
package kd.bos.entity.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class FormatFactory {
    private final FormatTypes type;

    private FormatFactory(FormatTypes type) {
        this.type = type;
    }

    public static FormatFactory get(FormatTypes type) {
        return new FormatFactory(type);
    }

    public Format getFormat(FormatObject fo) {
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.ROOT);
        switch (type) {
            case Currency: {
                CurrencyFormat cf = fo.getCurrencyFormat();
                String prefix = cf.getCurrencySymbols().replace("'", "''");
                DecimalFormat f = new DecimalFormat((prefix.isEmpty() ? "" : "'" + prefix + "'") + "#,##0", symbols);
                f.setMinimumFractionDigits(cf.getMinimumFractionDigits());
                f.setMaximumFractionDigits(Math.max(cf.getMinimumFractionDigits(), 0));
                return f;
            }
            case Number:
                return new DecimalFormat(fo.getNumberPattern(), symbols);
            default:
                SimpleDateFormat df = new SimpleDateFormat(fo.getDatePattern());
                df.setLenient(false);
                return df;
        }
    }
}
