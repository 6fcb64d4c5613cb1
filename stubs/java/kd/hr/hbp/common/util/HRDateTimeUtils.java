// Stand-in of the host platform: date helpers of the HR base.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;

/**
 * Date parsing, formatting and day comparisons.
 */
public class HRDateTimeUtils {

    private HRDateTimeUtils() {
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern).parse(text);
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** True when both dates fall on the same day. */
    public static boolean dayEquals(Date first, Date second) {
        if (first == null || second == null) {
            return first == second;
        }
        return DateUtils.isSameDay(first, second);
    }

    /** True when the day of the first date is after the day of the second. */
    public static boolean dayAfter(Date first, Date second) {
        return DateUtils.truncate(first, Calendar.DATE).after(DateUtils.truncate(second, Calendar.DATE));
    }

    public static int getYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }
}
