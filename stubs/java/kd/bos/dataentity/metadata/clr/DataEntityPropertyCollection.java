// Stand-in of the host platform: the fields of an entity type, in order.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * The fields of a type; each one gets the next ordinal when added. Thread-safe: scalar fields are
 * added as rows first set them.
 */
public class DataEntityPropertyCollection implements Iterable<IDataEntityProperty> {

    private final List<IDataEntityProperty> list = new ArrayList<>();
    private final Map<String, IDataEntityProperty> byName = new HashMap<>();

    /** Adds the field unless one of that name is there; returns the field held under the name. */
    public synchronized IDataEntityProperty add(DynamicProperty property) {
        IDataEntityProperty existing = byName.get(property.getName());
        if (existing != null) {
            return existing;
        }
        property.setOrdinal(list.size());
        list.add(property);
        byName.put(property.getName(), property);
        return property;
    }

    /** The field of that name, null when absent. */
    public synchronized IDataEntityProperty get(String name) {
        return byName.get(name);
    }

    public synchronized boolean containsKey(String name) {
        return byName.containsKey(name);
    }

    public synchronized int size() {
        return list.size();
    }

    /** The entry and multi-select fields. */
    public synchronized List<ICollectionProperty> getCollectionProperties(boolean includeAll) {
        List<ICollectionProperty> result = new ArrayList<>();
        for (IDataEntityProperty property : list) {
            if (property instanceof ICollectionProperty) {
                result.add((ICollectionProperty) property);
            }
        }
        return result;
    }

    @Override
    public synchronized Iterator<IDataEntityProperty> iterator() {
        return new ArrayList<>(list).iterator();
    }

    @Override
    public synchronized String toString() {
        return list.toString();
    }
}
