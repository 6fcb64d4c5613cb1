/*
 * Reads and writes cadm_expedbill records through one shared HRBaseServiceHelper. The queries
 * build QFilter conditions on person.id, expedstatus or id, and pass the caller's property list
 * straight through to the helper. One lookup goes instead to an ExamResultPlanEntityService
 * obtained from ServiceFactory. Both collaborators are static and created when the class loads, so
 * every instance shares them, and the class keeps no other state.
 */
package kd.tdc.cadm.bussiness.domain.exped.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.domain.examine.entityservice.ExamResultPlanEntityService;

/**
 * 考察单相关服务
 */
public class ExpedBillDomainService {

    /**
     * Bound to the cadm_expedbill entity. Every query and update in this class except the exam
     * result plan lookup goes through it.
     */
    private static final HRBaseServiceHelper EXPED_HELPER = new HRBaseServiceHelper("cadm_expedbill");

    /**
     * Resolved once at class load through ServiceFactory and used only by
     * queryExamResultPlanByExamResultPlanId.
     */
    private static final ExamResultPlanEntityService EXAM_RESULT_PLAN_ENTITY_SERVICE = ServiceFactory.getService(ExamResultPlanEntityService.class);

    /**
     * Pure delegation: the property list and id are handed unchanged to the entity service.
     */
    public DynamicObject queryExamResultPlanByExamResultPlanId(String selectProperties, Long examResultPlanId) {
        return EXAM_RESULT_PLAN_ENTITY_SERVICE.queryExamResultPlanById(selectProperties, examResultPlanId);
    }

    /**
     * 根据主键获取单据
     *
     * @param id id主键
     * @return 单据
     */
    public DynamicObject queryOne(String selectProperties, long id) {
        return EXPED_HELPER.queryOne(selectProperties, id);
    }

    /**
     * 根据状态、被考察人查询考察单
     *
     * @return 考察单
     */
    public DynamicObject[] queryByExpedStatus(String selectProperties, List<String> statusList, Long personId) {
        QFilter statusFilter = new QFilter("expedstatus", "in", statusList);
        QFilter personIdFilter = new QFilter("person.id", "=", personId);
        // Both filters are passed in one array. A returned bill must belong to the given person
        // and carry one of the listed expedstatus values.
        return EXPED_HELPER.query(selectProperties, new QFilter[]{personIdFilter, statusFilter});
    }

    /**
     * 根据被考察人Id查询考察单
     *
     * @param personId 被考察人id
     * @return 考察单
     */
    public DynamicObject[] queryByPersonId(String selectProperties, Long personId) {
        QFilter personIdFilter = new QFilter("person.id", "=", personId);
        return EXPED_HELPER.query(selectProperties, new QFilter[]{personIdFilter});
    }


    /**
     * 根据多个被考察人Id查询考察单
     *
     * @param personIds 被考察人id
     * @return 考察单
     */
    public DynamicObject[] queryByPersonIds(String selectProperties, List<Long> personIds) {
        // The "in" condition matches any of the given person ids, so the bills of several people
        // come back in one array.
        QFilter personIdFilter = new QFilter("person.id", "in", personIds);
        return EXPED_HELPER.query(selectProperties, new QFilter[]{personIdFilter});
    }

    public void updateData(DynamicObject[] dataEntities) {

        // The given entities are written back in a single helper call, exactly as the caller
        // modified them.
        EXPED_HELPER.updateDatas(dataEntities);
    }

    public DynamicObject[] queryExpedBillByIds(String selectProperties, List<Long> pkIds) {
        return EXPED_HELPER.query(selectProperties, new QFilter[]{new QFilter("id","in",pkIds)});
    }
}
