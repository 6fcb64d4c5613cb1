/*
 * Loads one cadm_examresultplan record by primary key, with only the fields the caller names.
 */
package kd.tdc.cadm.bussiness.domain.examine.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考察结果方案实体服务 (cadm_examresultplan)
 */
public class ExamResultPlanEntityService {

    private static final HRBaseServiceHelper EXAM_RESULT_PLAN_REPOSITORY = new HRBaseServiceHelper("cadm_examresultplan");

    /**
     * 根据id查询考察结果方案
     *
     * @param selectProperties 选择字段
     * @param id               考察结果方案id
     * @return 考察结果方案
     */
    public DynamicObject queryExamResultPlanById(String selectProperties, Long id) {
        // Only the fields named in selectProperties are loaded on the returned record.
        return EXAM_RESULT_PLAN_REPOSITORY.queryOne(selectProperties, id);
    }
}
