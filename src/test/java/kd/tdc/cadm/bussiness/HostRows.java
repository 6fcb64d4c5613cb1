package kd.tdc.cadm.bussiness;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Test support: puts rows in the host stand-in's store the way the host would hold them.
 */
public final class HostRows {

    private HostRows() {
    }

    /** Empties the store and the host's in-memory records. */
    public static void reset() {
        EntityStore.get().clear();
        MessageCenterServiceHelper.clear();
        WorkflowServiceHelper.clear();
    }

    /** A new row of the entity with the given field/value pairs. */
    public static DynamicObject row(String entity, Object... fieldValues) {
        DynamicObject row = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return row;
    }

    /** Saves a new row and returns its id. */
    public static long save(String entity, Object... fieldValues) {
        DynamicObject row = row(entity, fieldValues);
        new HRBaseServiceHelper(entity).saveOne(row);
        return row.getLong("id");
    }

    public static DynamicObject load(String entity, long id) {
        return new HRBaseServiceHelper(entity).queryOne(id);
    }

    /** The ids of the rows, in their order. */
    public static List<Long> ids(DynamicObject[] rows) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    public static List<Long> ids(DynamicObject bill, String multiField) {
        List<Long> ids = new ArrayList<>();
        bill.getDynamicObjectCollection(multiField).forEach(row -> ids.add(row.getLong("fbasedataid_id")));
        return ids;
    }
}
