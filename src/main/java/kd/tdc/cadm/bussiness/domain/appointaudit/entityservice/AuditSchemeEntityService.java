package kd.tdc.cadm.bussiness.domain.appointaudit.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 审核方案实体服务 (cadm_auditscheme: number, sourcevid, enable, audititementry{audititem, require}).
 */
public class AuditSchemeEntityService {

    private static final HRBaseServiceHelper AUDIT_SCHEME_REPOSITORY = new HRBaseServiceHelper("cadm_auditscheme");

    /**
     * 查询审核方案
     *
     * @param selectProperties 选择字段
     * @param auditSchemeId    审核方案id (the row id, as matched by the rule engine)
     * @param enable           使用状态, "1" for an enabled scheme
     * @return 审核方案, null when no scheme with that id has that state
     */
    public DynamicObject queryAuditScheme(String selectProperties, Long auditSchemeId, String enable) {
        QFilter idFilter = new QFilter("id", "=", auditSchemeId);
        QFilter enableFilter = new QFilter("enable", "=", enable);
        return AUDIT_SCHEME_REPOSITORY.queryOne(selectProperties, new QFilter[]{idFilter, enableFilter});
    }
}
