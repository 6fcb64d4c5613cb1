/*
 * Maps each stored appoauditstatus code to a constant, a coarse StatusTypeEnum group and a display
 * name. The codes are strings and jump from "20" to "70", so they are compared as text, never by
 * arithmetic. getEnumByVal walks values() to turn a stored code back into its constant.
 */
package kd.tdc.cadm.bussiness.domain.appointaudit.enums;

import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;
import kd.tdc.cadm.common.enums.StatusTypeEnum;

/**
 * Qualification audit bill status (field appoauditstatus).
 */
public enum AppointAuditStatusEnum {
    NOT_TRIGGER("10", StatusTypeEnum.NOT_START, new MultiLangEnumBridge("未触发", "AppointAuditStatusEnum_0", "tdc-cadm-business")),
    TO_BE_AUDIT("20", StatusTypeEnum.UNDERWAY, new MultiLangEnumBridge("待审查", "AppointAuditStatusEnum_1", "tdc-cadm-business")),
    COMPLETE("70", StatusTypeEnum.COMPLETE, new MultiLangEnumBridge("已审查", "AppointAuditStatusEnum_2", "tdc-cadm-business")),
    TERMINATED("80", StatusTypeEnum.TERMINATED, new MultiLangEnumBridge("已终止", "AppointAuditStatusEnum_3", "tdc-cadm-business")),
    DEL("90", StatusTypeEnum.INVALID, new MultiLangEnumBridge("已删除", "AppointAuditStatusEnum_4", "tdc-cadm-business"));

    /**
     * Stored code. The five values 10, 20, 70, 80 and 90 are all distinct, so at most one constant
     * can match in getEnumByVal.
     */
    private final String number;
    private final StatusTypeEnum statusType;
    private final MultiLangEnumBridge bridge;

    AppointAuditStatusEnum(String number, StatusTypeEnum statusType, MultiLangEnumBridge bridge) {
        this.number = number;
        this.statusType = statusType;
        this.bridge = bridge;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        // Asks the bridge for the text on every call instead of keeping it.
        return this.bridge.loadKDString();
    }

    public StatusTypeEnum getStatusType() {
        return statusType;
    }

    /**
     * The constant with this code, or null for an unknown code.
     */
    public static AppointAuditStatusEnum getEnumByVal(String number) {
        for (AppointAuditStatusEnum value : values()) {
            // Comparing from the constant's side means a null argument fails every test.
            // getEnumByVal(null) and getEnumByVal("30") both reach return null, while "70" stops
            // here at COMPLETE.
            if (value.number.equals(number)) {
                return value;
            }
        }
        return null;
    }
}
