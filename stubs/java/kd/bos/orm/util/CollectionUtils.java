// Stand-in of the host platform: collection helpers of the ORM.
package kd.bos.orm.util;

import java.util.Collection;
import java.util.Map;

/**
 * Emptiness checks.
 */
public class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
