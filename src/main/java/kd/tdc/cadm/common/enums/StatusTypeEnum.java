/*
 * Defines the five lifecycle classes that the bill status enums point at, each with its own code
 * and a label resolved for the current language on each getName call.
 */
package kd.tdc.cadm.common.enums;

import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;

/**
 * Lifecycle class of a bill status, shown beside the status name (e.g. in the bill head).
 */
public enum StatusTypeEnum {
    /**
     * These codes are separate from the bill status codes, so COMPLETE is 30 here while completed
     * bill statuses use 70.
     */
    NOT_START("10", new MultiLangEnumBridge("未开始", "StatusTypeEnum_0", "tdc-cadm-business")),
    UNDERWAY("20", new MultiLangEnumBridge("进行中", "StatusTypeEnum_1", "tdc-cadm-business")),
    COMPLETE("30", new MultiLangEnumBridge("已完成", "StatusTypeEnum_2", "tdc-cadm-business")),
    TERMINATED("40", new MultiLangEnumBridge("已终止", "StatusTypeEnum_3", "tdc-cadm-business")),
    INVALID("50", new MultiLangEnumBridge("已失效", "StatusTypeEnum_4", "tdc-cadm-business"));

    private final String number;
    private final MultiLangEnumBridge bridge;

    StatusTypeEnum(String number, MultiLangEnumBridge bridge) {
        this.number = number;
        this.bridge = bridge;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }
}
