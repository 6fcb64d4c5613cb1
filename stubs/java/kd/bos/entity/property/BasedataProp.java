// Stand-in of the host platform: a reference (basedata) field.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A reference to a row of another entity; its id is read through the companion "name_id" field.
 */
public class BasedataProp extends DynamicProperty {

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
    }

    /** The entity number of the referenced rows. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public Object getValueFast(Object entity) {
        return ((DynamicObject) entity).getDynamicObject(getName());
    }
}
