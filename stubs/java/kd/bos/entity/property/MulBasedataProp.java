// Stand-in of the host platform: a multi-select basedata field.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A collection of rows, each referencing a row of another entity through "fbasedataid".
 */
public class MulBasedataProp extends DynamicProperty implements ICollectionProperty {

    private final String baseEntityId;
    private final String itemTypeKey;

    public MulBasedataProp(String name, String baseEntityId, String itemTypeKey) {
        super(name);
        this.baseEntityId = baseEntityId;
        this.itemTypeKey = itemTypeKey;
    }

    /** The entity number of the referenced rows. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public DynamicObjectType getItemType() {
        return DynamicObjectType.forKey(itemTypeKey);
    }

    @Override
    public Object getValueFast(Object entity) {
        return ((DynamicObject) entity).getDynamicObjectCollection(getName());
    }
}
