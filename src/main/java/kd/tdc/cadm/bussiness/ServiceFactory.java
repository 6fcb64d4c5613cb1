/*
 * Creates service objects by reflection, either from a class object or from a form key looked up
 * in a fixed map of key to class name. Both paths resolve the class with Class.forName, call its
 * no-argument constructor and wrap any failure in a RuntimeException carrying a localized "not
 * found" message. Nothing is cached, so each call returns a new instance.
 */
package kd.tdc.cadm.bussiness;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * @className:ServiceFactory
 * 描述说明 :单点获取服务工厂类
 *
 */
public class ServiceFactory {

    /**
     * Filled once in the static block and only read afterwards; keys are form keys such as
     * cadm_examinebill, values are fully qualified class names.
     */
    private static final Map<String, String> SERVICE_MAP = new HashMap<>(16);

    static {
        SERVICE_MAP.put("cadm_examinebill", "kd.tdc.cadm.bussiness.domain.examine.service.ExamineBillDomainService");
        SERVICE_MAP.put("cadm_publicity", "kd.tdc.cadm.bussiness.domain.publicity.service.PublicityBillDomainService");
        SERVICE_MAP.put("cadm_appointrelease", "kd.tdc.cadm.bussiness.domain.release.service.ReleaseBillDomainService");
        SERVICE_MAP.put("cadm_reviewbill", "kd.tdc.cadm.bussiness.domain.review.service.ReviewBillDomainService");
        SERVICE_MAP.put("cadm_appointaudit", "kd.tdc.cadm.bussiness.domain.appointaudit.service.AppointAuditDomainService");
        SERVICE_MAP.put("cadm_appointissue", "kd.tdc.cadm.bussiness.domain.issue.service.IssueBillDomainService");
        SERVICE_MAP.put("cadm_brewbill", "kd.tdc.cadm.bussiness.domain.brew.service.BrewBillDomainService");
        SERVICE_MAP.put("cadm_nominatebill", "kd.tdc.cadm.bussiness.application.service.NominateApplicationService");
    }

    /**
     * @Description: 返回对应的服务类.
     * @Param: [clazz]
     * @Return: T
     */
    public static <T> T getService(Class<T> clazz) {
        String className = clazz.getName();
        try {
            // The name is taken from clazz itself, so the class that gets instantiated is exactly
            // the one passed in; an interface or abstract class fails in newInstance and ends in
            // the RuntimeException below.
            Class<?> implClass = Class.forName(className);
            return (T) implClass.newInstance();
        } catch (Exception exp) {
            throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到", "ServiceFactory_0", "tdc-cadm-business", new Object[0]), clazz.getSimpleName()), exp);
        }
    }

    /**
     * @Description: 返回对应的服务类.
     * @Param: [serviceName]
     * @Return: Object
     */
    public static Object getService(String serviceName) {

        String className = SERVICE_MAP.get(serviceName);
        // An unknown key fails here, before any reflection, with the same message as a failed
        // instantiation.
        if (className == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到", "ServiceFactory_0", "tdc-cadm-business", new Object[0]), serviceName));
        }

        try {
            // The looked-up name is only a string, so a class that cannot be loaded or built is
            // reported under the service key, with the cause attached.
            Class<?> implClass = Class.forName(className);
            return implClass.newInstance();
        } catch (Exception exp) {
            throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到", "ServiceFactory_0", "tdc-cadm-business", new Object[0]), serviceName), exp);
        }
    }

}
