/*
 * Maps release bill status codes from releasestatus to constants that carry a lifecycle class and
 * a label resolved per language, with getEnumByVal for the reverse lookup. The codes follow the
 * publicity statuses' numbering but leave out 30 and 60, so a publicity code such as "60" finds no
 * release constant.
 */
package kd.tdc.cadm.bussiness.domain.release.enums;

import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;
import kd.tdc.cadm.common.enums.StatusTypeEnum;

/**
 * Release bill status (field releasestatus).
 */
public enum ReleaseStatusEnum {
    NOT_TRIGGER("10", StatusTypeEnum.NOT_START, new MultiLangEnumBridge("未触发", "ReleaseStatusEnum_0", "tdc-cadm-business")),
    BE_RELEASE("20", StatusTypeEnum.UNDERWAY, new MultiLangEnumBridge("待发布", "ReleaseStatusEnum_1", "tdc-cadm-business")),
    RE_PUBLICIZED("40", StatusTypeEnum.UNDERWAY, new MultiLangEnumBridge("重新发布", "ReleaseStatusEnum_2", "tdc-cadm-business")),
    BE_EFFECTIVE("50", StatusTypeEnum.UNDERWAY, new MultiLangEnumBridge("待生效", "ReleaseStatusEnum_3", "tdc-cadm-business")),
    /**
     * COMPLETED keeps code 70 and the COMPLETE class, as the other bill statuses do, although its
     * label reads as published.
     */
    COMPLETED("70", StatusTypeEnum.COMPLETE, new MultiLangEnumBridge("已发布", "ReleaseStatusEnum_4", "tdc-cadm-business")),
    TERMINATED("80", StatusTypeEnum.TERMINATED, new MultiLangEnumBridge("已终止", "ReleaseStatusEnum_5", "tdc-cadm-business")),
    DEL("90", StatusTypeEnum.INVALID, new MultiLangEnumBridge("已删除", "ReleaseStatusEnum_6", "tdc-cadm-business"));

    private final String num;
    private final StatusTypeEnum statusType;
    private final MultiLangEnumBridge bridge;

    ReleaseStatusEnum(String num, StatusTypeEnum statusType, MultiLangEnumBridge bridge) {
        this.num = num;
        this.statusType = statusType;
        this.bridge = bridge;
    }

    public String getNum() {
        return num;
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
    public static ReleaseStatusEnum getEnumByVal(String num) {
        for (ReleaseStatusEnum value : values()) {
            // A null argument, or any code outside the seven constants, returns null rather than
            // throwing, so callers must check the result.
            if (value.num.equals(num)) {
                return value;
            }
        }
        return null;
    }
}
