// Stand-in of the host platform: array helpers of the HR base.
package kd.hr.hbp.common.util;

/**
 * Array helpers.
 */
public class HRArrayUtils {

    private HRArrayUtils() {
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
