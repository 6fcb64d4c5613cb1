// Stand-in of the host platform: the in-memory store of entity rows that stands in for the database.
package kd.bos.orm.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * Rows keyed by table (the entity number, unless its metadata shares another entity's table), then by id. Rows are kept as deep copies with their references
 * reduced to id-only rows; everything read out is a copy. Ids come from one sequence starting at
 * {@value #FIRST_ID}; a row saved with a nonzero id keeps it. Thread-safe.
 */
public final class EntityStore {

    private static final long FIRST_ID = 100000L;

    private static final EntityStore INSTANCE = new EntityStore();

    private final Map<String, TreeMap<Long, DynamicObject>> tables = new HashMap<>();
    private long nextId = FIRST_ID;
    private final Set<String> refusedWrites = new HashSet<>();

    private EntityStore() {
    }

    public static EntityStore get() {
        return INSTANCE;
    }

    /** Removes every row and restarts the id sequence. */
    public synchronized void clear() {
        tables.clear();
        nextId = FIRST_ID;
        refusedWrites.clear();
    }

    /** Host-side: every later write to the entity fails, as a database refusing it would (until clear). */
    public synchronized void refuseWrites(String entity) {
        refusedWrites.add(entity);
    }

    /** Draws the next id. */
    private synchronized long nextId() {
        return nextId++;
    }

    /** The stored row itself (not a copy; must not be changed), or null. */
    public synchronized DynamicObject peek(String entity, long id) {
        TreeMap<Long, DynamicObject> table = tables.get(table(entity));
        return table == null ? null : table.get(id);
    }

    /** A copy of the stored row, or null. */
    public DynamicObject load(String entity, long id) {
        DynamicObject row = peek(entity, id);
        return row == null ? null : readAs(entity, row);
    }

    public synchronized boolean exists(String entity, long id) {
        return peek(entity, id) != null;
    }

    /**
     * Copies of the rows meeting every filter (null filters are skipped), ordered by id, then by
     * orderBy ("field [asc|desc], ...", nulls first).
     */
    public List<DynamicObject> query(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows;
        synchronized (this) {
            TreeMap<Long, DynamicObject> table = tables.get(table(entity));
            rows = table == null ? new ArrayList<>() : new ArrayList<>(table.values());
        }
        Collection<List<QFilter>> joined = joinedByEntry(DynamicObjectType.of(entity), filters);
        List<DynamicObject> matches = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (meets(row, filters, joined)) {
                matches.add(row);
            }
        }
        Comparator<DynamicObject> order = ordering(orderBy);
        if (order != null) {
            matches.sort(order);
        }
        List<DynamicObject> copies = new ArrayList<>(matches.size());
        for (DynamicObject row : matches) {
            copies.add(readAs(entity, row));
        }
        return copies;
    }

    /**
     * Flat rows keyed by the selected fields as written; a reference gives its id. A field through
     * an entry gives one flat row per entry row. An empty select or "*" gives whole rows.
     */
    public List<DynamicObject> queryOriginal(String entity, String select, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = query(entity, filters, orderBy);
        if (select == null || select.trim().isEmpty() || "*".equals(select.trim())) {
            return rows;
        }
        List<String> fields = new ArrayList<>();
        for (String field : select.split(",")) {
            if (!field.trim().isEmpty()) {
                fields.add(field.trim());
            }
        }
        List<DynamicObject> flat = new ArrayList<>();
        for (DynamicObject row : rows) {
            String entry = entryOf(row, fields);
            DynamicObjectCollection entryRows = entry == null ? null : row.getDynamicObjectCollection(entry);
            if (entryRows == null || entryRows.isEmpty()) {
                flat.add(flatten(row, fields, entry, null));
            } else {
                for (DynamicObject entryRow : entryRows) {
                    flat.add(flatten(row, fields, entry, entryRow));
                }
            }
        }
        return flat;
    }

    private static String entryOf(DynamicObject row, List<String> fields) {
        for (String field : fields) {
            int dot = field.indexOf('.');
            if (dot > 0 && row.getDataEntityType().getProperties().get(field.substring(0, dot)) instanceof EntryProp) {
                return field.substring(0, dot);
            }
        }
        return null;
    }

    private static DynamicObject flatten(DynamicObject row, List<String> fields, String entry, DynamicObject entryRow) {
        DynamicObject flat = new DynamicObject(row.getDataEntityType());
        for (String field : fields) {
            Object value;
            if (entry != null && field.startsWith(entry + ".")) {
                value = entryRow == null ? null : entryRow.get(field.substring(entry.length() + 1));
            } else {
                value = row.get(field);
            }
            flat.setRawValue(field, value instanceof DynamicObject ? DynamicObject.toLong(value) : value);
        }
        return flat;
    }

    /**
     * Inserts or replaces the row by id in the entity of its own type; rows and collection rows
     * with id 0 get ids in place. A write inside a {@link TX} scope is journalled.
     */
    public synchronized DynamicObject save(DynamicObject row) {
        String entity = row.getDataEntityType().getKey();
        if (entity.isEmpty() || entity.indexOf('.') >= 0) {
            throw new IllegalArgumentException("not an entity row: " + row);
        }
        if (refusedWrites.contains(entity)) {
            throw new IllegalStateException("write refused: " + entity);
        }
        row.assignIds(this::nextId);
        long id = DynamicObject.toLong(row.getPkValue());
        if (id >= nextId) {
            nextId = id + 1;
        }
        DynamicObject previous = tables.computeIfAbsent(table(entity), key -> new TreeMap<>()).put(id, row.copyForStore());
        TXHandle tx = TX.current();
        if (tx != null) {
            tx.journal(entity, id, previous);
        }
        return row;
    }

    /** Puts back a row as it was before a rolled-back scope (null removes it). */
    public synchronized void restore(String entity, long id, DynamicObject previous) {
        TreeMap<Long, DynamicObject> table = tables.computeIfAbsent(table(entity), key -> new TreeMap<>());
        if (previous == null) {
            table.remove(id);
        } else {
            table.put(id, previous);
        }
    }

    private static String table(String entity) {
        return DynamicObjectType.of(entity).getTable();
    }

    /** A copy of a stored row, typed as the entity it is read through. */
    private static DynamicObject readAs(String entity, DynamicObject row) {
        return entity.equals(row.getDataEntityType().getKey()) ? row.copy() : row.copyAs(DynamicObjectType.of(entity));
    }

    /** The filters through each entry, where several go through it (a host joins that entry once). */
    private static Collection<List<QFilter>> joinedByEntry(DynamicObjectType type, QFilter[] filters) {
        Map<String, List<QFilter>> byEntry = new HashMap<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                String entry = filter == null ? null : filter.entryOf(type);
                if (entry != null) {
                    byEntry.computeIfAbsent(entry, key -> new ArrayList<>()).add(filter);
                }
            }
        }
        byEntry.values().removeIf(joined -> joined.size() < 2);
        return byEntry.values();
    }

    private static boolean meets(DynamicObject row, QFilter[] filters, Collection<List<QFilter>> joinedByEntry) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row)) {
                    return false;
                }
            }
        }
        for (List<QFilter> joined : joinedByEntry) {
            if (!QFilter.testOnOneRow(row, joined)) {
                return false;
            }
        }
        return true;
    }

    private static Comparator<DynamicObject> ordering(String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return null;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String field = words[0];
            Comparator<DynamicObject> one = (a, b) -> Values.compare(first(a, field), first(b, field));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            order = order == null ? one : order.thenComparing(one);
        }
        return order;
    }

    private static Object first(DynamicObject row, String field) {
        List<Object> values = row.collectValues(field);
        return values.isEmpty() ? null : values.get(0);
    }
}
