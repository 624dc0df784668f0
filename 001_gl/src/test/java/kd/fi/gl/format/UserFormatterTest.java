/*
 * Formats amounts with a currency symbol and a digit count, formats plain numbers, and parses
 * dates in the user's pattern. A string in another pattern throws KDBizException.
 */
package kd.fi.gl.format;

import static kd.fi.gl.GLTestData.date;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

/**
 * Amounts, numbers and dates in the current user's formats (the defaults: grouped, yyyy-MM-dd).
 */
class UserFormatterTest {

    @Test
    void formatsAmountsAndNumbersAndParsesDates() {
        UserFormatter formatter = UserFormatter.getFromThreadCache();
        assertEquals("¥1,234.50", formatter.formatAmount(new BigDecimal("1234.5"), "¥", 2));
        // With zero digits, 1234.56 rounds to 1,235.
        assertEquals("$1,235", formatter.formatAmount(new BigDecimal("1234.56"), "$", 0));
        // The trailing zero of -1234.50 is dropped.
        assertEquals("-1,234.5", formatter.formatNumber(new BigDecimal("-1234.50")));
        assertEquals(date(2030, 1, 31), formatter.parseDate("2030-01-31"));
        // A day-first string does not match yyyy-MM-dd, so parsing throws.
        KDBizException e = assertThrows(KDBizException.class, () -> formatter.parseDate("31/01/2030"));
        assertEquals("日期转换异常：31/01/2030。", e.getMessage());
    }
}
