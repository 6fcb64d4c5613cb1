/*
 * Lists the four collaboration states of review help, each with its stored code, its lifecycle
 * class and a label resolved for the current language on each getName call. Unlike the bill status
 * enums, it has no lookup from code to constant, so callers compare stored values with getVal.
 */
package kd.tdc.cadm.bussiness.domain.review.enmus;

import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;
import kd.tdc.cadm.common.enums.StatusTypeEnum;

/**
 * Review-help (collaboration) status: field coopstatus of cadm_reviewhelpbill and of the review
 * bill's cooperateentry rows.
 */
public enum CoopStatusEnum {
    /**
     * Only WAIT counts as UNDERWAY; each of the other states maps to its own final class.
     */
    WAIT("10", StatusTypeEnum.UNDERWAY, new MultiLangEnumBridge("待处理", "CoopStatusEnum_0", "tdc-cadm-business")),
    PROCESSED("20", StatusTypeEnum.COMPLETE, new MultiLangEnumBridge("已处理", "CoopStatusEnum_1", "tdc-cadm-business")),
    TERMINATE("30", StatusTypeEnum.TERMINATED, new MultiLangEnumBridge("已终止", "CoopStatusEnum_2", "tdc-cadm-business")),
    DISCARD("40", StatusTypeEnum.INVALID, new MultiLangEnumBridge("已作废", "CoopStatusEnum_3", "tdc-cadm-business"));

    private final String val;
    private final StatusTypeEnum statusType;
    private final MultiLangEnumBridge bridge;

    CoopStatusEnum(String val, StatusTypeEnum statusType, MultiLangEnumBridge bridge) {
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
