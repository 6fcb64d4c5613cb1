package kd.tdc.cadm.common.enums;

import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;

/**
 * What an appointment is made to (fields positiontype, apositiontype): a position, a job or a
 * standard post.
 */
public enum PositionTypeEnum {
    POSITION("1", new MultiLangEnumBridge("岗位", "PositionTypeEnum_0", "tdc-cadm-business")),
    JOB("2", new MultiLangEnumBridge("职位", "PositionTypeEnum_1", "tdc-cadm-business")),
    STANDER_POSITION("3", new MultiLangEnumBridge("标准岗位", "PositionTypeEnum_2", "tdc-cadm-business"));

    private final String number;
    private final MultiLangEnumBridge bridge;

    PositionTypeEnum(String number, MultiLangEnumBridge bridge) {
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
