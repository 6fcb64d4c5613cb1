/*
 * Lists the two brewstatus codes, "10" while the bill is brewing and "20" once it is done. Each is
 * tied to a StatusTypeEnum group and a display name that getName reads from the bridge. No lookup
 * by code is defined here, so callers compare getNumber() with the stored value.
 */
package kd.tdc.cadm.bussiness.domain.brew.enums;

import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;
import kd.tdc.cadm.common.enums.StatusTypeEnum;

/**
 * Brew (candidate deliberation) bill status (field brewstatus).
 */
public enum BrewStatusEnum {
    BREWING("10", StatusTypeEnum.UNDERWAY, new MultiLangEnumBridge("酝酿中", "BrewStatusEnum_0", "tdc-cadm-business")),
    BREWOVER("20", StatusTypeEnum.COMPLETE, new MultiLangEnumBridge("酝酿完成", "BrewStatusEnum_1", "tdc-cadm-business"));

    private final String number;
    private final StatusTypeEnum statusType;
    private final MultiLangEnumBridge bridge;

    BrewStatusEnum(String number, StatusTypeEnum statusType, MultiLangEnumBridge bridge) {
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
