package kd.tdc.cadm.bussiness.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * Date comparisons at day granularity (the time of day is ignored), in the system time zone.
 */
public class DateUtil {

    private DateUtil() {
    }

    /**
     * True when a's day is after b's day; false when either date is null.
     */
    public static boolean dayAfter(Date a, Date b) {
        if (a == null || b == null) {
            return false;
        }
        return toDay(a).isAfter(toDay(b));
    }

    /**
     * True when both dates fall on the same day; false when either date is null.
     */
    public static boolean ifEqualsOneDate(Date a, Date b) {
        if (a == null || b == null) {
            return false;
        }
        return toDay(a).isEqual(toDay(b));
    }

    private static LocalDate toDay(Date date) {
        return new Date(date.getTime()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
