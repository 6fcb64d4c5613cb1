package kd.tdc.cadm.bussiness.domain.nominate.enums;

import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;

/**
 * Type of an appointment application (field applytype): the normal flow or the fast one.
 */
public enum ApplyTypeEnum {
    NORMAL("1", new MultiLangEnumBridge("标准版", "ApplyTypeEnum_0", "tdc-cadm-business")),
    FAST("2", new MultiLangEnumBridge("极速版", "ApplyTypeEnum_1", "tdc-cadm-business"));

    private final String val;
    private final MultiLangEnumBridge bridge;

    ApplyTypeEnum(String val, MultiLangEnumBridge bridge) {
        this.val = val;
        this.bridge = bridge;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }
}
