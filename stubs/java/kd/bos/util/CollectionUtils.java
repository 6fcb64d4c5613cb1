// Stand-in of the host platform: collection helpers.
package kd.bos.util;

import java.util.Collection;

/**
 * Emptiness check.
 */
public class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
