// Stand-in of the host platform: array helpers.
package kd.bos.dataentity.utils;

/**
 * Array helpers, handed on to commons-lang.
 */
public class ArrayUtils {

    private ArrayUtils() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] addAll(T[] first, T[] second) {
        return (T[]) org.apache.commons.lang.ArrayUtils.addAll(first, second);
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }
}
