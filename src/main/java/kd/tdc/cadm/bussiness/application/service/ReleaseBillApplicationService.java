/*
 * Application-layer entry for release bills. It passes the nominate id to the
 * ReleaseBillDomainService obtained from ServiceFactory when the class loads, and returns its
 * result unchanged.
 */
package kd.tdc.cadm.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.domain.release.service.ReleaseBillDomainService;

/**
 * 发布单应用服务
 */
public class ReleaseBillApplicationService {

    private static final ReleaseBillDomainService RELEASE_BILL_DOMAIN_SERVICE = ServiceFactory.getService(ReleaseBillDomainService.class);

    /**
     * 提名单对应的已完成发布单，没有时返回null
     */
    public DynamicObject getEffectiveReleaseBillByNominateId(long nominateId) {
        return RELEASE_BILL_DOMAIN_SERVICE.getEffectiveReleaseBillByNominateId(nominateId);
    }
}
