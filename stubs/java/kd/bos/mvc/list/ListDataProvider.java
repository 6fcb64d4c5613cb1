// Stand-in of the host platform: the data provider of a list view.
package kd.bos.mvc.list;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.store.EntityStore;

/**
 * Pages the rows of the list's entity from the store, ordered by id. Rows of one page share the
 * rows they reference, as the host loads them.
 */
public class ListDataProvider {

    private String entityId;

    /** Host-side: the entity number of the list. */
    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /** The rows from index start, at most limit of them (all when limit is not positive). */
    public DynamicObjectCollection getData(int start, int limit) {
        if (entityId == null) {
            throw new IllegalStateException("the list has no entity set");
        }
        List<DynamicObject> rows = EntityStore.get().query(entityId, null, null);
        DynamicObjectCollection page = new DynamicObjectCollection(DynamicObjectType.of(entityId));
        int end = limit > 0 ? Math.min(rows.size(), start + limit) : rows.size();
        Map<String, DynamicObject> shared = new HashMap<>();
        for (int i = Math.max(start, 0); i < end; i++) {
            DynamicObject row = rows.get(i);
            row.shareReferences(shared);
            page.add(row);
        }
        return page;
    }
}
