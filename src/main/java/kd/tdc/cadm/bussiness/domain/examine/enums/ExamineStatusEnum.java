/*
 * Maps the examinestatus codes to constants, StatusTypeEnum groups and display names, and
 * getEnumByVal turns a stored code back into its constant. TO_BE_EXAMINE and IN_EXAMINE share the
 * UNDERWAY group, so getStatusType() alone cannot tell them apart.
 */
package kd.tdc.cadm.bussiness.domain.examine.enums;

import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;
import kd.tdc.cadm.common.enums.StatusTypeEnum;

/**
 * Examination bill status (field examinestatus).
 */
public enum ExamineStatusEnum {
    NOT_TRIGGER("10", StatusTypeEnum.NOT_START, new MultiLangEnumBridge("未触发", "ExamineStatusEnum_0", "tdc-cadm-business")),
    TO_BE_EXAMINE("20", StatusTypeEnum.UNDERWAY, new MultiLangEnumBridge("待考察", "ExamineStatusEnum_1", "tdc-cadm-business")),
    IN_EXAMINE("30", StatusTypeEnum.UNDERWAY, new MultiLangEnumBridge("考察中", "ExamineStatusEnum_2", "tdc-cadm-business")),
    TERMINATED("80", StatusTypeEnum.TERMINATED, new MultiLangEnumBridge("已终止", "ExamineStatusEnum_3", "tdc-cadm-business")),
    DEL("90", StatusTypeEnum.INVALID, new MultiLangEnumBridge("已删除", "ExamineStatusEnum_4", "tdc-cadm-business"));

    /**
     * Stored code. The values 10, 20, 30, 80 and 90 are all distinct, so at most one constant
     * matches in getEnumByVal.
     */
    private final String number;
    private final StatusTypeEnum statusType;
    private final MultiLangEnumBridge bridge;

    ExamineStatusEnum(String number, StatusTypeEnum statusType, MultiLangEnumBridge bridge) {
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

    /**
     * The constant with this code, or null for an unknown code.
     */
    public static ExamineStatusEnum getEnumByVal(String number) {
        for (ExamineStatusEnum value : values()) {
            // Codes are matched as exact strings. "30" gives IN_EXAMINE, while "70", which no
            // constant here uses, and null both fall through to null.
            if (value.number.equals(number)) {
                return value;
            }
        }
        return null;
    }
}
