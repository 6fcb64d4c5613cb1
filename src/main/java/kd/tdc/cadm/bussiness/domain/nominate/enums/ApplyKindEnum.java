/*
 * Gives the two applykind codes, "1" for appoint and "2" for dismiss, with display names. Unlike
 * the status enums, it carries no StatusTypeEnum group and offers no lookup by code.
 */
package kd.tdc.cadm.bussiness.domain.nominate.enums;

import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;

/**
 * Kind of an appointment application (field applykind): appoint or dismiss.
 */
public enum ApplyKindEnum {
    APPOINT("1", new MultiLangEnumBridge("任命", "ApplyKindEnum_0", "tdc-cadm-business")),
    DISMISS("2", new MultiLangEnumBridge("免职", "ApplyKindEnum_1", "tdc-cadm-business"));

    private final String number;
    private final MultiLangEnumBridge bridge;

    ApplyKindEnum(String number, MultiLangEnumBridge bridge) {
        this.number = number;
        this.bridge = bridge;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }
}
