/*
 * Formats amounts and numbers and parses dates with the display formats of one user, fetched once
 * in the constructor and kept in a single FormatObject. The per-thread instance comes from
 * ThreadCache under the class name plus a fixed suffix, built with the no-arg constructor and so
 * with the current context user.
 */
package kd.fi.gl.format;

import java.math.BigDecimal;
import java.text.Format;
import java.util.Date;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.fi.gl.util.ContextUtil;

public class UserFormatter {

    public static UserFormatter getFromThreadCache() {
        return ThreadCache.get(
                UserFormatter.class.getName() + "#getFromThreadCache",
                UserFormatter::new);
    }

    private final FormatObject formatObject;

    public UserFormatter() {
        this(ContextUtil.getUserId());
    }

    public UserFormatter(long userId) {
        this.formatObject = InteServiceHelper.getUserFormat(userId);
    }

    /**
     * Writes the fraction digits and currency symbol into the shared FormatObject before the
     * currency format is built, so the settings stay on this instance after the call; with
     * amtprecision 2 and sign "$", for example, the output has at least two decimals.
     */
    public String formatAmount(BigDecimal amount, String currencySign, int amtprecision) {
        formatObject.getCurrencyFormat().setMinimumFractionDigits(amtprecision);
        formatObject.getCurrencyFormat().setCurrencySymbols(currencySign);
        Format format = FormatFactory.get(FormatTypes.Currency).getFormat(formatObject);
        return format.format(amount);
    }

    public String formatNumber(BigDecimal number) {
        Format format = FormatFactory.get(FormatTypes.Number).getFormat(formatObject);
        return format.format(number);
    }

    /**
     * Any parse failure is rethrown as KDBizException whose localized message includes the source
     * text; a successful result is cast to Date.
     */
    public Date parseDate(String source) {
        Format format = FormatFactory.get(FormatTypes.Date).getFormat(formatObject);
        try {
            return (Date) format.parseObject(source);
        } catch (Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString("日期转换异常：%s。", "UserFormatter_0", "fi-gl-common", new Object[0]), source));
        }
    }
}
