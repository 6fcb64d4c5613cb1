// Stand-in of the host platform: string helpers.
package kd.bos.dataentity.utils;

/**
 * String helpers, handed on to commons-lang.
 */
public class StringUtils {

    private StringUtils() {
    }

    public static boolean isNotBlank(String text) {
        return org.apache.commons.lang.StringUtils.isNotBlank(text);
    }
}
