// Stand-in of the host platform: the rows of an entry or a multi-select field.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

import java.util.ArrayList;

/**
 * A list of rows of one row type.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType itemType;

    /** A collection of rows of the anonymous type. */
    public DynamicObjectCollection() {
        this(DynamicObjectType.anonymous());
    }

    public DynamicObjectCollection(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    /** The type of the rows {@link #addNew()} makes. */
    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    /** Appends and returns a new, empty row (id 0). */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }
}
