/*
 * Defines the four coopstatus codes "10" to "40" of cadm_expedcooperate, each with a
 * StatusTypeEnum group and a display name read from the bridge on each getName call. The four
 * constants map to four different groups: UNDERWAY, COMPLETE, TERMINATED and INVALID. No lookup by
 * code is defined, so callers compare getNumber() with the stored text.
 */
package kd.tdc.cadm.bussiness.domain.exped.enums;

import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;
import kd.tdc.cadm.common.enums.StatusTypeEnum;

/**
 * Exped collaboration status: field coopstatus of cadm_expedcooperate. DISCARD marks the records of
 * an arrangement that a restart of the examination has replaced.
 */
public enum ExpedCoopStatusEnum {
    TO_BE_HANDLED("10", StatusTypeEnum.UNDERWAY, new MultiLangEnumBridge("待处理", "ExpedCoopStatusEnum_0", "tdc-cadm-business")),
    COMPLETED("20", StatusTypeEnum.COMPLETE, new MultiLangEnumBridge("已完成", "ExpedCoopStatusEnum_1", "tdc-cadm-business")),
    TERMINATED("30", StatusTypeEnum.TERMINATED, new MultiLangEnumBridge("已终止", "ExpedCoopStatusEnum_2", "tdc-cadm-business")),
    DISCARD("40", StatusTypeEnum.INVALID, new MultiLangEnumBridge("已作废", "ExpedCoopStatusEnum_3", "tdc-cadm-business"));

    /**
     * Stored code, compared as text rather than as a number.
     */
    private final String number;
    private final StatusTypeEnum statusType;
    private final MultiLangEnumBridge bridge;

    ExpedCoopStatusEnum(String number, StatusTypeEnum statusType, MultiLangEnumBridge bridge) {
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
