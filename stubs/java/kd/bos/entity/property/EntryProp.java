// Stand-in of the host platform: an entry (sub-table) field.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * The rows of an entry.
 */
public class EntryProp extends DynamicProperty implements ICollectionProperty {

    private final String itemTypeKey;

    public EntryProp(String name, String itemTypeKey) {
        super(name);
        this.itemTypeKey = itemTypeKey;
    }

    @Override
    public DynamicObjectType getItemType() {
        return DynamicObjectType.forKey(itemTypeKey);
    }

    @Override
    public Object getValueFast(Object entity) {
        return ((DynamicObject) entity).getDynamicObjectCollection(getName());
    }

    /** The entry row at that index, null when out of range. */
    public Object getItem(Object entity, int rowIndex) {
        DynamicObjectCollection rows = ((DynamicObject) entity).getDynamicObjectCollection(getName());
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }
}
