// Stand-in of the host platform: a data row (entity, entry or multi-select row).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.store.EntityStore;

/**
 * A row: its type and a map of field values. A reference field holds the referenced row (an
 * "id-only" row when only its id is known); entry and multi-select fields hold a
 * {@link DynamicObjectCollection}. Getters take dotted paths ({@code nominatebill.employee.id}) and
 * the {@code <ref>_id} form; a path through a collection reads its first row. An id-only reference
 * whose row is in the store is replaced by a copy of that row when a getter reads it.
 * Equality is identity.
 */
public class DynamicObject extends DataEntityBase {

    private static final long serialVersionUID = 1L;

    private static final String ID = "id";
    private static final String ID_SUFFIX = "_id";
    private static final String MULTI_REF = "fbasedataid";

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState(this);
    /** True for a reference known only by its id. */
    private boolean idOnly;
    /** The fields of a row read with a select list (null: all); a copy of its values carries only those. */
    private Set<String> selected;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    /** A row of that entity carrying just its id. */
    private static DynamicObject idOnly(String entityNumber, long id) {
        DynamicObject row = new DynamicObject(DynamicObjectType.of(entityNumber));
        row.values.put(ID, id);
        row.idOnly = true;
        return row;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    @Override
    public Object getPkValue() {
        return getLong(ID);
    }

    /** True for the declared fields and for the fields this row holds a value for. */
    public boolean containsProperty(String name) {
        return type.isDeclared(name) || values.containsKey(name);
    }

    // ------------------------------------------------------------------ setters

    public void set(String name, Object value) {
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            DynamicObject target = getDynamicObject(name.substring(0, dot));
            if (target != null) {
                target.set(name.substring(dot + 1), value);
            }
            return;
        }
        IDataEntityProperty property = type.getProperties().get(name);
        if (property instanceof BasedataProp) {
            values.put(name, toReference(value, ((BasedataProp) property).getBaseEntityId()));
            markChanged(name + ID_SUFFIX);
            return;
        }
        if (property instanceof ICollectionProperty) {
            values.put(name, value == null ? new DynamicObjectCollection(((ICollectionProperty) property).getItemType()) : value);
            if (property instanceof AttachmentProp) {
                markChanged(name);
            }
            return;
        }
        if (name.endsWith(ID_SUFFIX) && setReferenceId(name, value)) {
            return;
        }
        type.ensureProperty(name);
        values.put(name, ID.equals(name) && value instanceof Number ? Long.valueOf(((Number) value).longValue()) : value);
        markChanged(name);
    }

    /** {@code set("<ref>_id", id)}: repoints a declared reference, or an undeclared one held leniently. */
    private boolean setReferenceId(String name, Object value) {
        String base = name.substring(0, name.length() - ID_SUFFIX.length());
        IDataEntityProperty property = type.getProperties().get(base);
        Object current = values.get(base);
        String entity;
        if (property instanceof BasedataProp) {
            entity = ((BasedataProp) property).getBaseEntityId();
        } else if (property == null || !type.isDeclared(base)) {
            if (current instanceof DynamicObject) {
                entity = ((DynamicObject) current).type.getName();
            } else if (current instanceof Number) {
                values.put(base, value);
                markChanged(base);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
        values.put(base, toReference(value, entity));
        markChanged(name);
        return true;
    }

    private static DynamicObject toReference(Object value, String entity) {
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        long id = toLong(value);
        if (id == 0L) {
            return null;
        }
        DynamicObject row = EntityStore.get().load(entity, id);
        return row != null ? row : idOnly(entity, id);
    }

    private void markChanged(String name) {
        IDataEntityProperty property = type.getProperties().get(name);
        if (property != null) {
            state.setBizChanged(property.getOrdinal(), true);
        }
    }

    // ------------------------------------------------------------------ getters

    public Object get(String path) {
        return read(path);
    }

    public long getLong(String path) {
        return toLong(read(path));
    }

    public int getInt(String path) {
        Object value = read(path);
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return new BigDecimal(((String) value).trim()).intValue();
        }
        return value instanceof Number ? ((Number) value).intValue() : (int) toLong(value);
    }

    public String getString(String path) {
        Object value = read(path);
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value.toString();
    }

    public boolean getBoolean(String path) {
        Object value = read(path);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            return "1".equals(text) || "true".equalsIgnoreCase(text);
        }
        return false;
    }

    public Date getDate(String path) {
        Object value = read(path);
        return value instanceof Date ? (Date) value : null;
    }

    public BigDecimal getBigDecimal(String path) {
        Object value = read(path);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof String) {
            return ((String) value).trim().isEmpty() ? null : new BigDecimal(((String) value).trim());
        }
        return new BigDecimal(value.toString());
    }

    public DynamicObject getDynamicObject(String path) {
        Object value = read(path);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /** The rows of an entry or multi-select field; an empty collection (kept on the row) when none. */
    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        Object value = read(path);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        IDataEntityProperty property = type.getProperties().get(path);
        DynamicObjectCollection rows = new DynamicObjectCollection(property instanceof ICollectionProperty
                ? ((ICollectionProperty) property).getItemType() : DynamicObjectType.anonymous());
        if (path.indexOf('.') < 0) {
            values.put(path, rows);
        }
        return rows;
    }

    /** Reads a path, replacing id-only references read on the way by the store's row. */
    private Object read(String path) {
        if (values.containsKey(path)) {
            return resolve(path, values.get(path));
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            IDataEntityProperty property = type.getProperties().get(path);
            if (property instanceof ICollectionProperty) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((ICollectionProperty) property).getItemType());
                values.put(path, rows);
                return rows;
            }
            return readReferenceId(path);
        }
        Object head = read(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).read(rest);
        }
        if (head instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) head;
            return rows.isEmpty() ? null : rows.get(0).read(rest);
        }
        if (head instanceof Number && ID.equals(rest)) {
            return ((Number) head).longValue();
        }
        return null;
    }

    private Object resolve(String name, Object value) {
        if (value instanceof DynamicObject && ((DynamicObject) value).idOnly) {
            DynamicObject stub = (DynamicObject) value;
            DynamicObject row = EntityStore.get().load(stub.type.getName(), toLong(stub.values.get(ID)));
            if (row != null) {
                values.put(name, row);
                return row;
            }
        }
        return value;
    }

    /** The {@code <ref>_id} form: the id of a reference (0 when empty), else null. */
    private Object readReferenceId(String name) {
        if (!name.endsWith(ID_SUFFIX)) {
            return null;
        }
        String base = name.substring(0, name.length() - ID_SUFFIX.length());
        Object value = values.get(base);
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).values.get(ID));
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return type.getProperties().get(base) instanceof BasedataProp ? 0L : null;
    }

    // ------------------------------------------------------------------ host-side

    /**
     * Host-side (filters): every value a path reaches, without changing any row. A path through a
     * collection gives one value per row (one null when it has no rows); a collection at the end of
     * the path gives its rows' ids (the referenced ids for multi-select rows); id-only references are
     * read through the store's current rows.
     */
    public List<Object> collectValues(String path) {
        List<Object> out = new ArrayList<>();
        collect(path, out);
        return out;
    }

    private void collect(String path, List<Object> out) {
        Object value;
        String rest = null;
        if (values.containsKey(path)) {
            value = values.get(path);
        } else {
            int dot = path.indexOf('.');
            if (dot < 0) {
                out.add(readReferenceId(path));
                return;
            }
            value = values.get(path.substring(0, dot));
            rest = path.substring(dot + 1);
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : rows) {
                if (rest != null) {
                    row.collect(rest, out);
                } else if (row.type.getProperties().get(MULTI_REF) instanceof BasedataProp) {
                    out.add(row.readReferenceId(MULTI_REF + ID_SUFFIX));
                } else {
                    out.add(row.values.get(ID));
                }
            }
        } else if (rest == null) {
            out.add(value);
        } else if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            if (ref.idOnly && !ID.equals(rest)) {
                DynamicObject row = EntityStore.get().peek(ref.type.getName(), toLong(ref.values.get(ID)));
                ref = row != null ? row : ref;
            }
            ref.collect(rest, out);
        } else if (value instanceof Number && ID.equals(rest)) {
            out.add(((Number) value).longValue());
        } else {
            out.add(null);
        }
    }

    /** Host-side: a deep copy (its references copied too). */
    public DynamicObject copy() {
        return copy(false, new IdentityHashMap<>());
    }

    /** Host-side: a deep copy read as a row of another entity kept in the same table. */
    public DynamicObject copyAs(DynamicObjectType as) {
        DynamicObject copy = new DynamicObject(as);
        copy.values.putAll(copy().values);
        return copy;
    }

    /** Host-side: a deep copy as the store keeps it, references reduced to id-only rows. */
    public DynamicObject copyForStore() {
        return copy(true, new IdentityHashMap<>());
    }

    private DynamicObject copy(boolean forStore, Map<DynamicObject, DynamicObject> done) {
        DynamicObject copy = done.get(this);
        if (copy != null) {
            return copy;
        }
        copy = new DynamicObject(type);
        copy.idOnly = idOnly;
        done.put(this, copy);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            copy.values.put(entry.getKey(), copyValue(entry.getKey(), entry.getValue(), forStore, done));
        }
        return copy;
    }

    private Object copyValue(String name, Object value, boolean forStore, Map<DynamicObject, DynamicObject> done) {
        if (value instanceof Date) {
            return ((Date) value).clone();
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType());
            for (DynamicObject row : rows) {
                copy.add(row.copy(forStore, done));
            }
            return copy;
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            long id = toLong(ref.values.get(ID));
            if (!forStore) {
                return ref.copy(false, done);
            }
            if (id != 0L) {
                return idOnly(ref.type.getName(), id);
            }
            return type.getProperties().get(name) instanceof BasedataProp ? null : ref.copy(true, done);
        }
        return value;
    }

    /** Host-side: gives the next id to this row and to its collection rows whose id is 0. */
    public void assignIds(LongSupplier ids) {
        if (toLong(values.get(ID)) == 0L) {
            values.put(ID, ids.getAsLong());
        }
        for (Object value : values.values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    row.assignIds(ids);
                }
            }
        }
    }

    /**
     * Host-side: replaces the id-only references of this row and of its collection rows by rows
     * taken from (or loaded into) the cache, keyed "entity#id", so rows read together share them.
     */
    public void shareReferences(Map<String, DynamicObject> cache) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    row.shareReferences(cache);
                }
            } else if (value instanceof DynamicObject && ((DynamicObject) value).idOnly) {
                DynamicObject stub = (DynamicObject) value;
                String entity = stub.type.getName();
                long id = toLong(stub.values.get(ID));
                DynamicObject shared = cache.computeIfAbsent(entity + "#" + id, key -> {
                    DynamicObject row = EntityStore.get().load(entity, id);
                    return row != null ? row : stub;
                });
                entry.setValue(shared);
            }
        }
    }

    /** Host-side: the row was read with this select list ("a,b.c,…"): only those fields are copied from it. */
    public void selectFields(String select) {
        selected = new HashSet<>();
        for (String field : select.split(",")) {
            selected.add(field.trim().split("\\.")[0]);
        }
    }

    /**
     * Host-side: copies every field value except the id (of a row read with a select list, the
     * selected ones) onto the target; collections are copied as new rows (id 0).
     */
    public void copyValuesTo(DynamicObject target) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (!ID.equals(entry.getKey()) && (selected == null || selected.contains(entry.getKey()))) {
                Object value = copyValue(entry.getKey(), entry.getValue(), false, new IdentityHashMap<>());
                if (value instanceof DynamicObjectCollection) {
                    clearIds((DynamicObjectCollection) value);
                }
                target.set(entry.getKey(), value);
            }
        }
    }

    private static void clearIds(DynamicObjectCollection rows) {
        for (DynamicObject row : rows) {
            row.values.put(ID, 0L);
            for (Object value : row.values.values()) {
                if (value instanceof DynamicObjectCollection) {
                    clearIds((DynamicObjectCollection) value);
                }
            }
        }
    }

    /** Host-side: puts a value under the name as it is (no path, no reference handling, no flag). */
    public void setRawValue(String name, Object value) {
        values.put(name, value);
    }

    /** A Number, a numeric text or a row (its id) as a long; null and blank text give 0. */
    public static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).values.get(ID));
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(type.toString()).append('{');
        boolean first = true;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (!first) {
                text.append(", ");
            }
            first = false;
            Object value = entry.getValue();
            text.append(entry.getKey()).append('=');
            if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                text.append(ref.type).append('#').append(ref.values.get(ID));
            } else {
                text.append(value);
            }
        }
        return text.append('}').toString();
    }
}
