// Stand-in of the host platform: the selected rows of a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The primary keys of the rows selected in a list.
 */
public class ListSelectedRowCollection {

    private final List<Object> primaryKeyValues = new ArrayList<>();

    public ListSelectedRowCollection() {
    }

    public ListSelectedRowCollection(Object... primaryKeyValues) {
        this.primaryKeyValues.addAll(Arrays.asList(primaryKeyValues));
    }

    public int size() {
        return primaryKeyValues.size();
    }

    public Object[] getPrimaryKeyValues() {
        return primaryKeyValues.toArray();
    }
}
