/*
 * Lists the expedstatus codes "10" to "40", moving from not started through in progress to
 * complete or terminated. Each has its own StatusTypeEnum group and a display name that getName
 * reads from the bridge on every call. No lookup by code exists here, so a stored value is matched
 * by comparing it with getNumber().
 */
package kd.tdc.cadm.bussiness.domain.exped.enums;

import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;
import kd.tdc.cadm.common.enums.StatusTypeEnum;

/**
 * Expedition (on-site inspection) status of a tenure and of an exped bill (field expedstatus).
 */
public enum ExpedStatusEnum {
    NOT("10", StatusTypeEnum.NOT_START, new MultiLangEnumBridge("未选勘", "ExpedStatusEnum_0", "tdc-cadm-business")),
    IN_EXAMINE("20", StatusTypeEnum.UNDERWAY, new MultiLangEnumBridge("选勘中", "ExpedStatusEnum_1", "tdc-cadm-business")),
    COMPLETE("30", StatusTypeEnum.COMPLETE, new MultiLangEnumBridge("已完成", "ExpedStatusEnum_2", "tdc-cadm-business")),
    TERMINATED("40", StatusTypeEnum.TERMINATED, new MultiLangEnumBridge("已终止", "ExpedStatusEnum_3", "tdc-cadm-business"));

    private final String number;
    private final StatusTypeEnum statusType;
    private final MultiLangEnumBridge bridge;

    ExpedStatusEnum(String number, StatusTypeEnum statusType, MultiLangEnumBridge bridge) {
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
