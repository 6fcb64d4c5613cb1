/*
 * Gives the tenure status codes stored in tenurestatus of cadm_tenure, each with a lifecycle class
 * and a label resolved per language. No reverse lookup exists, so callers compare stored codes
 * with getNumber.
 */
package kd.tdc.cadm.bussiness.domain.tenure.enums;

import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;
import kd.tdc.cadm.common.enums.StatusTypeEnum;

/**
 * Tenure status (field tenurestatus of cadm_tenure).
 */
public enum TenureStatusEnum {
    /**
     * Probation and in office both count as UNDERWAY; only leaving office, code 30, is COMPLETE.
     */
    PROBATION("10", StatusTypeEnum.UNDERWAY, new MultiLangEnumBridge("试用期", "TenureStatusEnum_0", "tdc-cadm-business")),
    ASSUME("20", StatusTypeEnum.UNDERWAY, new MultiLangEnumBridge("在任", "TenureStatusEnum_1", "tdc-cadm-business")),
    LEAVE("30", StatusTypeEnum.COMPLETE, new MultiLangEnumBridge("离任", "TenureStatusEnum_2", "tdc-cadm-business"));

    private final String number;
    private final StatusTypeEnum statusType;
    private final MultiLangEnumBridge bridge;

    TenureStatusEnum(String number, StatusTypeEnum statusType, MultiLangEnumBridge bridge) {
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
