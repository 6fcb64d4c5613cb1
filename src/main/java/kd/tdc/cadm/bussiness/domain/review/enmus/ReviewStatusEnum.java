/*
 * Maps review bill status codes in reviewstatus to constants with a lifecycle class and a
 * per-language label, and getEnumByReviewStatus looks a stored code back up.
 * ReviewHelpBillEntityService copies these codes onto help bills, so a code read from a help bill
 * resolves here as well.
 */
package kd.tdc.cadm.bussiness.domain.review.enmus;

import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;
import kd.tdc.cadm.common.enums.StatusTypeEnum;

/**
 * Review bill status (field reviewstatus).
 */
public enum ReviewStatusEnum {
    NOT_TRIGGER("10", StatusTypeEnum.NOT_START, new MultiLangEnumBridge("未触发", "ReviewStatusEnum_0", "tdc-cadm-business")),
    BE_REVIEW("20", StatusTypeEnum.UNDERWAY, new MultiLangEnumBridge("待评议", "ReviewStatusEnum_1", "tdc-cadm-business")),
    IN_REVIEW("30", StatusTypeEnum.UNDERWAY, new MultiLangEnumBridge("评议中", "ReviewStatusEnum_2", "tdc-cadm-business")),
    /**
     * The submitted state uses 70, the same completion code as the other bill statuses, which
     * leaves codes 40 to 60 unused in this enum.
     */
    RESULT_SUBMITTED("70", StatusTypeEnum.COMPLETE, new MultiLangEnumBridge("已提交结果", "ReviewStatusEnum_3", "tdc-cadm-business")),
    TERMINATED("80", StatusTypeEnum.TERMINATED, new MultiLangEnumBridge("已终止", "ReviewStatusEnum_4", "tdc-cadm-business")),
    DEL("90", StatusTypeEnum.INVALID, new MultiLangEnumBridge("已删除", "ReviewStatusEnum_5", "tdc-cadm-business"));

    private final String reviewStatus;
    private final StatusTypeEnum statusType;
    private final MultiLangEnumBridge bridge;

    ReviewStatusEnum(String reviewStatus, StatusTypeEnum statusType, MultiLangEnumBridge bridge) {
        this.reviewStatus = reviewStatus;
        this.statusType = statusType;
        this.bridge = bridge;
    }

    public String getReviewStatus() {
        return reviewStatus;
    }

    public String getDesc() {
        return this.bridge.loadKDString();
    }

    public StatusTypeEnum getStatusType() {
        return statusType;
    }

    /**
     * The constant with this code, or null for an unknown code.
     */
    public static ReviewStatusEnum getEnumByReviewStatus(String reviewStatus) {
        for (ReviewStatusEnum value : values()) {
            // A null or unknown code matches no constant and gives null, while "30" gives
            // IN_REVIEW.
            if (value.reviewStatus.equals(reviewStatus)) {
                return value;
            }
        }
        return null;
    }
}
