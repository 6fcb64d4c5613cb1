/*
 * Defines the four coopstatus codes "10" to "40", each with a StatusTypeEnum group and a display
 * name. ExamineCoopDomainService treats DISCARD as the only status that does not count as an
 * existing cooperation, and it selects TO_BE_HANDLED rows when terminating. Renumbering either
 * constant therefore changes which stored rows those queries find.
 */
package kd.tdc.cadm.bussiness.domain.examine.enums;

import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;
import kd.tdc.cadm.common.enums.StatusTypeEnum;

/**
 * Examine collaboration status: field coopstatus of cadm_examinecooperate.
 */
public enum ExamCoopStatusEnum {
    TO_BE_HANDLED("10", StatusTypeEnum.UNDERWAY, new MultiLangEnumBridge("待处理", "ExamCoopStatusEnum_0", "tdc-cadm-business")),
    COMPLETED("20", StatusTypeEnum.COMPLETE, new MultiLangEnumBridge("已完成", "ExamCoopStatusEnum_1", "tdc-cadm-business")),
    TERMINATED("30", StatusTypeEnum.TERMINATED, new MultiLangEnumBridge("已终止", "ExamCoopStatusEnum_2", "tdc-cadm-business")),
    DISCARD("40", StatusTypeEnum.INVALID, new MultiLangEnumBridge("已作废", "ExamCoopStatusEnum_3", "tdc-cadm-business"));

    private final String number;
    private final StatusTypeEnum statusType;
    private final MultiLangEnumBridge bridge;

    ExamCoopStatusEnum(String number, StatusTypeEnum statusType, MultiLangEnumBridge bridge) {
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
