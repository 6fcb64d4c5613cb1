// Stand-in of the host platform: the save service.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.EntityStore;

/**
 * Saves rows into the store.
 */
public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /** Inserts or replaces the row by id in the entity of its own type. */
    public static void update(DynamicObject row) {
        EntityStore.get().save(row);
    }
}
