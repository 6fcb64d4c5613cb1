package kd.tdc.cadm.bussiness.util;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/**
 * Holds the default text and resource key of an enum label and resolves it for the current
 * language when asked.
 */
public class MultiLangEnumBridge implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String text;
    private final String resourceId;
    private final String project;

    public MultiLangEnumBridge(String text, String resourceId, String project) {
        this.text = text;
        this.resourceId = resourceId;
        this.project = project;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, resourceId, project);
    }
}
