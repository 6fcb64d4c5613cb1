// Stand-in of the host platform: an open transaction scope.
package kd.bos.db.tx;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.EntityStore;

/**
 * Journals the rows as they were before the scope's first write to each; when the outermost
 * {@link #close()} finds the scope marked for rollback, it puts them back.
 */
public class TXHandle {

    private final Map<String, Object[]> journal = new LinkedHashMap<>();
    private int depth = 1;
    private boolean rollback;
    private boolean closed;

    void join() {
        depth++;
    }

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    /** Host-side (the store): records a row as it was before this scope first wrote it (null: absent). */
    public void journal(String entity, long id, DynamicObject previous) {
        journal.putIfAbsent(entity + "#" + id, new Object[]{entity, id, previous});
    }

    public void close() {
        if (closed || --depth > 0) {
            return;
        }
        closed = true;
        TX.end();
        if (rollback) {
            for (Object[] write : journal.values()) {
                EntityStore.get().restore((String) write[0], (Long) write[1], (DynamicObject) write[2]);
            }
        }
        journal.clear();
    }
}
