/*
 * Application-layer entry for dismiss bills. Both calls go straight to the
 * DismissBillDomainService obtained from ServiceFactory when the class loads, and its results are
 * returned unchanged.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.domain.dismiss.service.DismissBillDomainService;

/**
 * 免职单应用服务
 */
public class DismissBillApplicationService {

    /**
     * Resolved once per class load and shared by all instances of this service.
     */
    private static final DismissBillDomainService DISMISS_BILL_DOMAIN_SERVICE = ServiceFactory.getService(DismissBillDomainService.class);

    public DynamicObject[] getDismissBillById(String selectProperties, List<Long> pkIds) {
        return DISMISS_BILL_DOMAIN_SERVICE.getDismissBillById(selectProperties, pkIds);
    }

    public Object[] updateBatch(List<DynamicObject> dismissBills) {
        return DISMISS_BILL_DOMAIN_SERVICE.updateBatch(dismissBills);
    }
}
