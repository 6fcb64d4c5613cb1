// Stand-in of the host platform: the data model of a form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The data entity a form edits, with field access.
 */
public interface IDataModel {

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntryData);

    Object getValue(String name);

    void setValue(String name, Object value);
}
