package kd.fi.gl.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers.
 */
public class DateUtils {

    /** The date as text in the pattern, e.g. "yyyy-MM-dd"; null for null. */
    public static String formatString(Date date, String pattern) {
        // A new formatter on each call, because a shared SimpleDateFormat is not thread-safe.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** The last day of the date's month, at 00:00. */
    public static Date getMaxMonthDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // getActualMaximum follows month length and leap years: February gives 29 in a leap year,
        // else 28.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        // The time is cleared, so the result is the start of the last day; a time later that day
        // compares as after it.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
