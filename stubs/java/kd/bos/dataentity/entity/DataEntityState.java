// Stand-in of the host platform: the changed flags of a data entity.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.BitSet;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * One changed flag per field ordinal (set by {@link DynamicObject#set}), and the removed-items flag
 * of a row in a collection.
 */
public class DataEntityState implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObject owner;
    private final BitSet changed = new BitSet();
    private boolean removedItems;

    DataEntityState(DynamicObject owner) {
        this.owner = owner;
    }

    public void setBizChanged(int ordinal, boolean value) {
        if (ordinal >= 0) {
            changed.set(ordinal, value);
        }
    }

    /** Sets or clears the flag of every field of the entity. */
    public void setBizChanged(boolean value) {
        if (!value) {
            changed.clear();
            return;
        }
        for (IDataEntityProperty property : owner.getDataEntityType().getProperties()) {
            changed.set(property.getOrdinal());
        }
    }

    public boolean isBizChanged(int ordinal) {
        return ordinal >= 0 && changed.get(ordinal);
    }

    /** True when any field is flagged changed. */
    public boolean isBizChanged() {
        return !changed.isEmpty();
    }

    public void setRemovedItems(boolean value) {
        this.removedItems = value;
    }
}
