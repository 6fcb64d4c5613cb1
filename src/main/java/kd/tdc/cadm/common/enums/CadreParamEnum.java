package kd.tdc.cadm.common.enums;

import kd.tdc.cadm.bussiness.util.MultiLangEnumBridge;

/**
 * Values of the cadre parameters; TDC is the isopencadm value that opens the cadre module.
 */
public enum CadreParamEnum {
    TDC("tdc", new MultiLangEnumBridge("干部管理", "CadreParamEnum_0", "tdc-cadm-business"));

    private final String number;
    private final MultiLangEnumBridge bridge;

    CadreParamEnum(String number, MultiLangEnumBridge bridge) {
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
