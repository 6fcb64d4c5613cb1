package kd.tdc.cadm.bussiness.domain.release;

import java.util.Date;

import kd.tdc.cadm.bussiness.util.DateUtil;

/**
 * Day-granularity checks of a release date against today. A null release date passes neither
 * check.
 */
public class ReleaseValidateHelper {

    private ReleaseValidateHelper() {
    }

    /**
     * True when the release date's day is today or earlier.
     */
    public static boolean releaseDateBeforeEqualCurrDate(Date releaseDate) {
        return releaseDate != null && !DateUtil.dayAfter(releaseDate, new Date());
    }

    /**
     * True when the release date's day is after today.
     */
    public static boolean releaseDateAfterCurrDate(Date releaseDate) {
        return DateUtil.dayAfter(releaseDate, new Date());
    }

    /**
     * The time to record as the release deal time: the given time itself, or null for null.
     */
    public static Date dateConvert(Date date) {
        return date == null ? null : new Date(date.getTime());
    }
}
