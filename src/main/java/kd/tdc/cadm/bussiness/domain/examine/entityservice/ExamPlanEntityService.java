package kd.tdc.cadm.bussiness.domain.examine.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考察方案实体服务 (cadm_examplan)
 */
public class ExamPlanEntityService {

    private static final HRBaseServiceHelper EXAM_PLAN_REPOSITORY = new HRBaseServiceHelper("cadm_examplan");

    /**
     * 根据id查询考察方案
     *
     * @param selectProperties 选择字段
     * @param id               考察方案id
     * @return 考察方案
     */
    public DynamicObject queryExamPlanById(String selectProperties, Long id) {
        return EXAM_PLAN_REPOSITORY.queryOne(selectProperties, id);
    }

    /**
     * 根据id查询考察方案分录, one flat row per entry row selected (e.g. examplanentry.planexamitem)
     *
     * @param selectProperties 选择字段
     * @param id               考察方案id
     * @return 分录行
     */
    public DynamicObject[] queryExamPlanEntryById(String selectProperties, Long id) {
        return EXAM_PLAN_REPOSITORY.queryOriginalArray(selectProperties, new QFilter[]{new QFilter("id", "=", id)});
    }
}
