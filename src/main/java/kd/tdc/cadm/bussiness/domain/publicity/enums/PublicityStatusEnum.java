/*
 * Maps each publicity bill status code stored in pubstatus to a constant that carries the
 * lifecycle class shown beside it and a label resolved for the current language on each getDesc
 * call. The codes run from 10 to 90 in steps of ten, and getEnumByPubStatus turns a stored code
 * back into its constant.
 */
package kd.tdc.cadm.bussiness.domain.publicity.enums;

import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;
import kd.tdc.cadm.common.enums.StatusTypeEnum;

/**
 * Publicity bill status (field pubstatus).
 */
public enum PublicityStatusEnum {
    /**
     * Only NOT_TRIGGER is NOT_START. The five waiting or running states, codes 20 to 60, all share
     * UNDERWAY, so the lifecycle class alone cannot tell them apart.
     */
    NOT_TRIGGER("10", StatusTypeEnum.NOT_START, new MultiLangEnumBridge("未触发", "PublicityStatusEnum_0", "tdc-cadm-business")),
    BE_PUBLIC("20", StatusTypeEnum.UNDERWAY, new MultiLangEnumBridge("待公示", "PublicityStatusEnum_1", "tdc-cadm-business")),
    BE_SUBMIT("30", StatusTypeEnum.UNDERWAY, new MultiLangEnumBridge("待提交", "PublicityStatusEnum_2", "tdc-cadm-business")),
    RE_PUBLICIZED("40", StatusTypeEnum.UNDERWAY, new MultiLangEnumBridge("重新公示", "PublicityStatusEnum_3", "tdc-cadm-business")),
    BE_EFFECTIVE("50", StatusTypeEnum.UNDERWAY, new MultiLangEnumBridge("待生效", "PublicityStatusEnum_4", "tdc-cadm-business")),
    IN_PUBLIC("60", StatusTypeEnum.UNDERWAY, new MultiLangEnumBridge("公示中", "PublicityStatusEnum_5", "tdc-cadm-business")),
    COMPLETED("70", StatusTypeEnum.COMPLETE, new MultiLangEnumBridge("已完成", "PublicityStatusEnum_6", "tdc-cadm-business")),
    TERMINATED("80", StatusTypeEnum.TERMINATED, new MultiLangEnumBridge("已终止", "PublicityStatusEnum_7", "tdc-cadm-business")),
    DEL("90", StatusTypeEnum.INVALID, new MultiLangEnumBridge("已删除", "PublicityStatusEnum_8", "tdc-cadm-business"));

    private final String pubStatus;
    private final StatusTypeEnum statusType;
    private final MultiLangEnumBridge bridge;

    PublicityStatusEnum(String pubStatus, StatusTypeEnum statusType, MultiLangEnumBridge bridge) {
        this.pubStatus = pubStatus;
        this.statusType = statusType;
        this.bridge = bridge;
    }

    public String getPubStatus() {
        return pubStatus;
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
    public static PublicityStatusEnum getEnumByPubStatus(String pubStatus) {
        for (PublicityStatusEnum value : values()) {
            // The constant's code is compared with the argument, so a null or unknown code matches
            // nothing and the loop falls through to null. For example, "60" returns IN_PUBLIC and
            // "65" returns null.
            if (value.pubStatus.equals(pubStatus)) {
                return value;
            }
        }
        return null;
    }
}
