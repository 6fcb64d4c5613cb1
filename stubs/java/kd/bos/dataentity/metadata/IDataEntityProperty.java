// Stand-in of the host platform: a property (field) of an entity type.
package kd.bos.dataentity.metadata;

/**
 * A field of an entity type.
 */
public interface IDataEntityProperty {

    String getName();

    /** Position of the field in its type; the index of its changed flag. */
    int getOrdinal();

    /** The field's value on the given row. */
    Object getValueFast(Object entity);
}
