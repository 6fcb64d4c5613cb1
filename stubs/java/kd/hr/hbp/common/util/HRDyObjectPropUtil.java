// Stand-in of the host platform: property helpers of the HR base.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Reads the id of a row.
 */
public class HRDyObjectPropUtil {

    private HRDyObjectPropUtil() {
    }

    /** The id of the row, 0 for null. */
    public static long getId(DynamicObject obj) {
        return obj == null ? 0L : obj.getLong("id");
    }
}
