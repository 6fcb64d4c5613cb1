// Stand-in of the host platform: a plain (scalar) field of an entity type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A scalar field; the base of the other field kinds.
 */
public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private int ordinal = -1;

    public DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    /** Set once, when the field is added to its type's property collection. */
    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    @Override
    public Object getValueFast(Object entity) {
        return ((DynamicObject) entity).get(name);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + name + "#" + ordinal + ")";
    }
}
