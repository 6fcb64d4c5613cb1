// Stand-in of the host platform: an attachment field (a multi-select kind).
package kd.bos.entity.property;

/**
 * Attachments, held like a multi-select basedata field.
 */
public class AttachmentProp extends MulBasedataProp {

    public AttachmentProp(String name, String baseEntityId, String itemTypeKey) {
        super(name, baseEntityId, itemTypeKey);
    }
}
