/*
 * Lists the appointstatus codes "10" to "40", paired one-to-one with the StatusTypeEnum groups
 * NOT_START, UNDERWAY, COMPLETE and TERMINATED, each with a display name read from the bridge. The
 * code accessor is getVal rather than getNumber. With no lookup method, a stored value is matched
 * by comparing it with getVal().
 */
package kd.tdc.cadm.bussiness.domain.nominate.enums;

import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;
import kd.tdc.cadm.common.enums.StatusTypeEnum;

/**
 * Appointment status of a nominate or dismiss bill (field appointstatus).
 */
public enum AppointStatusEnum {
    WAIT_APPOINT("10", StatusTypeEnum.NOT_START, new MultiLangEnumBridge("待任免", "AppointStatusEnum_0", "tdc-cadm-business")),
    ING_APPOINT("20", StatusTypeEnum.UNDERWAY, new MultiLangEnumBridge("任免中", "AppointStatusEnum_1", "tdc-cadm-business")),
    SUCCESS_APPOINT("30", StatusTypeEnum.COMPLETE, new MultiLangEnumBridge("任免成功", "AppointStatusEnum_2", "tdc-cadm-business")),
    TERMINATE_APPOINT("40", StatusTypeEnum.TERMINATED, new MultiLangEnumBridge("任免终止", "AppointStatusEnum_3", "tdc-cadm-business"));

    private final String val;
    private final StatusTypeEnum statusType;
    private final MultiLangEnumBridge bridge;

    AppointStatusEnum(String val, StatusTypeEnum statusType, MultiLangEnumBridge bridge) {
        this.val = val;
        this.statusType = statusType;
        this.bridge = bridge;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    public StatusTypeEnum getStatusType() {
        return statusType;
    }
}
