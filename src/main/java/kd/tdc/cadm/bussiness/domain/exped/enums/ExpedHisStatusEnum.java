/*
 * Two statuses, each pairing a stored code ("10" or "20") with a StatusTypeEnum category and a
 * label that getName loads through MultiLangEnumBridge.
 */
package kd.tdc.cadm.bussiness.domain.exped.enums;

import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;
import kd.tdc.cadm.common.enums.StatusTypeEnum;

public enum ExpedHisStatusEnum {
    VALID("10", StatusTypeEnum.UNDERWAY, new MultiLangEnumBridge("生效", "ExpedHisStatusEnum_0", "tdc-cadm-business")),
    DISCARD("20", StatusTypeEnum.INVALID, new MultiLangEnumBridge("已废弃", "ExpedHisStatusEnum_1", "tdc-cadm-business"));

    private final String number;
    private final StatusTypeEnum statusType;
    private final MultiLangEnumBridge bridge;

    ExpedHisStatusEnum(String number, StatusTypeEnum statusType, MultiLangEnumBridge bridge) {
        this.number = number;
        this.statusType = statusType;
        this.bridge = bridge;
    }

    public String getNumber() {
        return number;
    }

    /**
     * The label is loaded through the bridge on every call. Nothing is cached in the enum, so each
     * caller gets a fresh string.
     */
    public String getName() {
        return this.bridge.loadKDString();
    }

    public StatusTypeEnum getStatusType() {
        return statusType;
    }
}
