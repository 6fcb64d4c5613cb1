/*
 * Maps the issuestatus codes to constants, StatusTypeEnum groups and display names. The accessors
 * here are getStatusName and getEnumByStatus, not the getName and getEnumByVal used by sibling
 * status enums. Codes jump from "20" to "70", so they are matched as text.
 */
package kd.tdc.cadm.bussiness.domain.issue.enums;

import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;
import kd.tdc.cadm.common.enums.StatusTypeEnum;

/**
 * Issue (sign-off) bill status (field issuestatus).
 */
public enum IssueStatusEnum {
    UN_TRIGGER("10", StatusTypeEnum.NOT_START, new MultiLangEnumBridge("未触发", "IssueStatusEnum_0", "tdc-cadm-business")),
    TOBE_ISSUE("20", StatusTypeEnum.UNDERWAY, new MultiLangEnumBridge("待签发", "IssueStatusEnum_1", "tdc-cadm-business")),
    HAS_ISSUED("70", StatusTypeEnum.COMPLETE, new MultiLangEnumBridge("已签发", "IssueStatusEnum_2", "tdc-cadm-business")),
    TERMINATED("80", StatusTypeEnum.TERMINATED, new MultiLangEnumBridge("已终止", "IssueStatusEnum_3", "tdc-cadm-business")),
    DEL("90", StatusTypeEnum.INVALID, new MultiLangEnumBridge("已删除", "IssueStatusEnum_4", "tdc-cadm-business"));

    private final String number;
    private final StatusTypeEnum statusType;
    private final MultiLangEnumBridge bridge;

    IssueStatusEnum(String number, StatusTypeEnum statusType, MultiLangEnumBridge bridge) {
        this.number = number;
        this.statusType = statusType;
        this.bridge = bridge;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Reads the text from the bridge on each call.
     */
    public String getStatusName() {
        return this.bridge.loadKDString();
    }

    public StatusTypeEnum getStatusType() {
        return statusType;
    }

    /**
     * The constant with this code, or null for an unknown code.
     */
    public static IssueStatusEnum getEnumByStatus(String number) {
        for (IssueStatusEnum value : values()) {
            // Exact string match: "70" returns HAS_ISSUED, while "30" or null falls through to
            // null, so callers must handle a null result before using it.
            if (value.number.equals(number)) {
                return value;
            }
        }
        return null;
    }
}
