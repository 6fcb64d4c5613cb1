/*
 * Queries cadm_probation records visible to a user under a permission item, combining
 * PermissionUtil's permission filters with a positive-status filter and any caller filters into
 * one flat query.
 */
package kd.tdc.cadm.bussiness.domain.tenure.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.util.PermissionUtil;

/**
 * 试用期信息领域服务
 *
 */
public class ProbationDomainService {

    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("cadm_probation");

    /**
     * 按权限及过滤条件查询转正状态非空的试用期信息
     * @param selectProperties
     * @param userId
     * @param qFilterList
     * @param permItemId
     * @return
     */
    public DynamicObject[] queryProbationByPermission(String selectProperties, long userId, List<QFilter> qFilterList, String permItemId) {
        List<QFilter> qFilters = PermissionUtil.getPermissionQFilter("cadm_probation", userId, permItemId);
        // Excludes records whose positivestatus is a single space.
        QFilter probationFilter = new QFilter("positivestatus", "!=", " ");
        qFilters.add(probationFilter);
        // Caller filters are appended after the permission and status filters; a null or empty
        // list adds nothing.
        if (!CollectionUtils.isEmpty(qFilterList)) {
            qFilters.addAll(qFilterList);
        }
        return SERVICE_HELPER.queryOriginalArray(selectProperties, qFilters.toArray(new QFilter[0]));
    }
}
