/*
 * Reads business parameters through ExternalDataService to decide whether cadre management is open
 * and to fetch cadm parameters by number.
 */
package kd.tdc.cadm.bussiness.helper;

import java.util.Objects;

import kd.tdc.cadm.bussiness.application.external.ExternalDataService;
import kd.tdc.cadm.common.enums.CadreParamEnum;

public class CadreParamHelper {
    /**
     * 根据【任免业务参数表】,判断是否开启干部管理系统
     * @return
     */
    public boolean getOpenCadm() {
        // istest, 是否是测试数据
        Boolean istest = (Boolean) ExternalDataService.getCadreParam("tlmg", "34", "istest");
        // A true test flag returns early without reading isopencadm; a null or false flag falls
        // through.
        if (Boolean.TRUE.equals(istest)) {
            return true;
        }
        // isopencadm, 是否开启干部管理系统
        Object isOpenCadm = ExternalDataService.getCadreParam("hbss", "15", "isopencadm");
        // A missing isopencadm yields false rather than an exception.
        return Objects.nonNull(isOpenCadm) && isOpenCadm.equals(CadreParamEnum.TDC.getNumber());
    }

    /**
     * 根据【任免业务参数表】,获取当前参数的值
     * @return
     */
    public Object getCadmParam(String number) {
        return ExternalDataService.getCadreParam("cadm", "34", number);
    }
}
