// Stand-in of the host platform: a field that holds a collection of rows (entry or multi-select).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A field whose value is a collection of rows.
 */
public interface ICollectionProperty extends IDataEntityProperty {

    /** The type of the rows in the collection. */
    DynamicObjectType getItemType();
}
