// Stand-in of the host platform: string helpers of the HR base.
package kd.hr.hbp.common.util;

import java.util.Objects;

/**
 * String comparisons and emptiness checks.
 */
public class HRStringUtils {

    private HRStringUtils() {
    }

    public static boolean equals(String first, String second) {
        return Objects.equals(first, second);
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }
}
