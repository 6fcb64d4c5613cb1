/*
 * Lists the nominatestatus codes "10" to "40" with StatusTypeEnum groups and display names read
 * from the bridge on each getName call. RESUBMIT_NOMINATE counts as UNDERWAY rather than
 * NOT_START, so code that groups by getStatusType() treats it as in progress. The code accessor is
 * getVal, and no lookup by code exists.
 */
package kd.tdc.cadm.bussiness.domain.nominate.enums;

import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;
import kd.tdc.cadm.common.enums.StatusTypeEnum;

/**
 * Nomination status of a nominate bill (field nominatestatus).
 */
public enum NominateStatusEnum {
    WAIT_NOMINATE("10", StatusTypeEnum.NOT_START, new MultiLangEnumBridge("待提名", "NominateStatusEnum_0", "tdc-cadm-business")),
    RESUBMIT_NOMINATE("20", StatusTypeEnum.UNDERWAY, new MultiLangEnumBridge("待重新提交", "NominateStatusEnum_1", "tdc-cadm-business")),
    SUCCESS_NOMINATE("30", StatusTypeEnum.COMPLETE, new MultiLangEnumBridge("提名成功", "NominateStatusEnum_2", "tdc-cadm-business")),
    TERMINATE_NOMINATE("40", StatusTypeEnum.TERMINATED, new MultiLangEnumBridge("提名终止", "NominateStatusEnum_3", "tdc-cadm-business"));

    private final String val;
    private final StatusTypeEnum statusType;
    private final MultiLangEnumBridge bridge;

    NominateStatusEnum(String val, StatusTypeEnum statusType, MultiLangEnumBridge bridge) {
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
