// Stand-in of the host platform: row helpers of the HR base.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Copies field values between rows.
 */
public class HRDynamicObjectUtils {

    private HRDynamicObjectUtils() {
    }

    /** Copies every field value of the source except its id onto the target. */
    public static void copy(DynamicObject source, DynamicObject target) {
        source.copyValuesTo(target);
    }
}
