// Stand-in of the host platform: the user service.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads users from the bos_user rows of the store.
 */
public class UserServiceHelper {

    /** The current user's bos_user row, or null when the store has none. */
    public static DynamicObject getCurrentUser(String fields) {
        return new HRBaseServiceHelper("bos_user").queryOne(fields, RequestContext.get().getCurrUserId());
    }
}
