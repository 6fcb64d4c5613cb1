/*
 * Gives the two probation confirmation codes stored in positivestatus, each with a lifecycle class
 * and a label resolved per language on each getName call. There is no code lookup, so callers
 * compare stored values with getNumber.
 */
package kd.tdc.cadm.bussiness.domain.tenure.enums;

import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;
import kd.tdc.cadm.common.enums.StatusTypeEnum;

/**
 * Probation confirmation status of a tenure (field positivestatus): waiting for confirmation, or
 * confirmed with the confirmation date not reached yet.
 */
public enum PositiveStatusEnum {
    TODO("10", StatusTypeEnum.NOT_START, new MultiLangEnumBridge("待转正", "PositiveStatusEnum_0", "tdc-cadm-business")),
    INEFFECTIVE("20", StatusTypeEnum.UNDERWAY, new MultiLangEnumBridge("转正待生效", "PositiveStatusEnum_1", "tdc-cadm-business"));

    private final String number;
    private final StatusTypeEnum statusType;
    private final MultiLangEnumBridge bridge;

    PositiveStatusEnum(String number, StatusTypeEnum statusType, MultiLangEnumBridge bridge) {
        this.number = number;
        this.statusType = statusType;
        this.bridge = bridge;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    public StatusTypeEnum getStatusType() {
        return statusType;
    }
}
