// Stand-in of the host platform: the base of data entities.
package kd.bos.dataentity.entity;

import java.io.Serializable;

/**
 * A data entity with a primary key.
 */
public abstract class DataEntityBase implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The primary key (the id). */
    public abstract Object getPkValue();
}
