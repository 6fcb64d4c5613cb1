// Stand-in of the host platform: the HR data service of one entity (reads and writes rows of the store).
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;

/**
 * Reads the rows of one entity and writes rows. Queries return copies of whole rows (a copy made of
 * a row read with a select list carries only the selected fields), except queryOriginal*, which give
 * flat rows keyed by the selected fields. Writes insert
 * or replace by id in the entity of the object's own type.
 */
public class HRBaseServiceHelper {

    private static final String ID = "id";

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /** A new row of the entity, id 0. */
    public DynamicObject generateEmptyDynamicObject() {
        DynamicObject row = new DynamicObject(DynamicObjectType.of(entityName));
        row.setRawValue(ID, 0L);
        return row;
    }

    public boolean isExists(Object pk) {
        return EntityStore.get().exists(entityName, DynamicObject.toLong(pk));
    }

    public DynamicObject loadSingle(Object pk) {
        return queryOne(pk);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return query(selectProperties, filters, null);
    }

    public DynamicObject[] query(QFilter[] filters, String orderBy) {
        return query(null, filters, orderBy);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy) {
        DynamicObject[] rows = toArray(EntityStore.get().query(entityName, filters, orderBy));
        if (selectProperties != null && !selectProperties.trim().isEmpty()) {
            for (DynamicObject row : rows) {
                row.selectFields(selectProperties);
            }
        }
        return rows;
    }

    public DynamicObject queryOne(Object pk) {
        return EntityStore.get().load(entityName, DynamicObject.toLong(pk));
    }

    public DynamicObject queryOne(String selectProperties, Object pk) {
        return queryOne(pk);
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        return queryOne(selectProperties, filters, null);
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters, String orderBy) {
        return first(EntityStore.get().query(entityName, filters, orderBy));
    }

    public DynamicObject[] queryOriginalArray(String selectProperties, QFilter[] filters) {
        return queryOriginalArray(selectProperties, filters, null);
    }

    public DynamicObject[] queryOriginalArray(String selectProperties, QFilter[] filters, String orderBy) {
        return toArray(EntityStore.get().queryOriginal(entityName, selectProperties, filters, orderBy));
    }

    public DynamicObject queryOriginalOne(String selectProperties, Object pk) {
        return queryOriginalOne(selectProperties, new QFilter[]{new QFilter(ID, "=", DynamicObject.toLong(pk))});
    }

    public DynamicObject queryOriginalOne(String selectProperties, QFilter[] filters) {
        return first(EntityStore.get().queryOriginal(entityName, selectProperties, filters, null));
    }

    public DynamicObject[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            EntityStore.get().save(row);
        }
        return rows;
    }

    public DynamicObject saveOne(DynamicObject row) {
        return EntityStore.get().save(row);
    }

    public DynamicObject[] update(DynamicObject[] rows) {
        return save(rows);
    }

    public DynamicObject updateOne(DynamicObject row) {
        return saveOne(row);
    }

    public DynamicObject updateDataOne(DynamicObject row) {
        return saveOne(row);
    }

    public DynamicObject[] updateDatas(DynamicObject[] rows) {
        return save(rows);
    }

    private static DynamicObject[] toArray(List<DynamicObject> rows) {
        return rows.toArray(new DynamicObject[0]);
    }

    private static DynamicObject first(List<DynamicObject> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }
}
