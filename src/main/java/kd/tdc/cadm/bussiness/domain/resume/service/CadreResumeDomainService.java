/*
 * Wraps the cadm_cadreresume repository for cadre resumes. It creates empty resumes, loads them by
 * person with their four entry collections, clears entry collections so callers can refill them,
 * and saves the results. Clearing changes only the loaded object until batchSave writes the array
 * back, so a caller loads, clears, refills and then saves, in that order. Other queries read
 * narrow field sets, such as the resumes whose management length still grows or a person's writer
 * and approver details.
 */
package kd.tdc.cadm.bussiness.domain.resume.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 干部简历领域服务 (cadm_cadreresume: person, usersaved, marrystatus, managerlen, writer, writedate,
 * approver, approvedate; entries learnentryentity, workentryentity, familyentryentity,
 * adminorgrightentity).
 */
public class CadreResumeDomainService {

    /**
     * A single repository bound to the one entity and shared by every instance and call, since the
     * field is static.
     */
    private static final HRBaseServiceHelper CADRE_RESUME_REPOSITORY = new HRBaseServiceHelper("cadm_cadreresume");

    private static final String LEARN_ENTRY = "learnentryentity";
    private static final String WORK_ENTRY = "workentryentity";
    private static final String FAMILY_ENTRY = "familyentryentity";
    private static final String ADMIN_ORG_RIGHT_ENTRY = "adminorgrightentity";

    /**
     * 简历及其分录
     */
    private static final String RESUME_PROPERTIES = "id,person,usersaved,marrystatus,managerlen,"
            + "writer,writedate,approver,approvedate,"
            + LEARN_ENTRY + "," + WORK_ENTRY + "," + FAMILY_ENTRY + "," + ADMIN_ORG_RIGHT_ENTRY;

    public DynamicObject newDynamic() {
        return CADRE_RESUME_REPOSITORY.generateEmptyDynamicObject();
    }

    public DynamicObjectCollection emptyEducationEntry(DynamicObject resume) {
        return emptyEntry(resume, LEARN_ENTRY);
    }

    public DynamicObjectCollection emptyWorkEntry(DynamicObject resume) {
        return emptyEntry(resume, WORK_ENTRY);
    }

    public DynamicObjectCollection emptyFamilyEntry(DynamicObject resume) {
        return emptyEntry(resume, FAMILY_ENTRY);
    }

    /**
     * 清空简历的分录
     *
     * @param resume      简历
     * @param entryEntity 分录标识
     * @return 清空后的分录
     */
    public DynamicObjectCollection emptyEntry(DynamicObject resume, String entryEntity) {
        // Clears the collection held by the resume itself and returns that same collection, so
        // rows the caller adds to the result stay on the resume and are saved with it.
        DynamicObjectCollection entry = resume.getDynamicObjectCollection(entryEntity);
        entry.clear();
        return entry;
    }

    /**
     * Reads the resume fields together with all four entries, so the returned resumes can be
     * cleared, refilled and passed to batchSave.
     */
    public DynamicObject[] queryByPersonId(Long personId) {
        return CADRE_RESUME_REPOSITORY.query(RESUME_PROPERTIES,
                new QFilter[]{new QFilter("person", "=", personId)});
    }

    public DynamicObject[] queryByPersonIds(List<Long> personIds) {
        return CADRE_RESUME_REPOSITORY.query(RESUME_PROPERTIES,
                new QFilter[]{new QFilter("person", "in", personIds)});
    }

    public void batchSave(DynamicObject[] resumes) {
        CADRE_RESUME_REPOSITORY.save(resumes);
    }

    /**
     * 需要更新管理年限的简历: those with a management (adminorgright) row still open, i.e. with no
     * end date, whose length therefore keeps growing.
     *
     * @return 简历
     */
    public DynamicObject[] getNeedUpdateManagerLenData() {
        // A management row with an empty end date is still running, so only resumes that have such
        // a row come back. They carry the start and end dates needed to recompute managerlen.
        QFilter openRightFilter = new QFilter(ADMIN_ORG_RIGHT_ENTRY + ".enddate", "=", null);
        return CADRE_RESUME_REPOSITORY.query("id,person,managerlen," + ADMIN_ORG_RIGHT_ENTRY + ".startdate,"
                + ADMIN_ORG_RIGHT_ENTRY + ".enddate", new QFilter[]{openRightFilter});
    }

    /**
     * 根据简历id查询指定分录字段
     *
     * @param selectProperties 选择字段
     * @param pkId             简历id
     * @return 简历
     */
    public DynamicObject queryEntryEntityById(String selectProperties, Object pkId) {
        return CADRE_RESUME_REPOSITORY.queryOne(selectProperties, pkId);
    }

    public DynamicObject[] queryBills(String selectProperties, List<Object> pkIds) {
        // Loads fields of several resumes by id. Unlike queryByPersonIds, the caller chooses the
        // field list.
        return CADRE_RESUME_REPOSITORY.query(selectProperties, new QFilter[]{new QFilter("id", "in", pkIds)});
    }

    /**
     * 根据简历id查询婚姻状况
     *
     * @param pkId 简历id
     * @return 简历 (marrystatus)
     */
    public DynamicObject queryMarryStatus(Object pkId) {
        return CADRE_RESUME_REPOSITORY.queryOne("marrystatus", pkId);
    }

    /**
     * 根据人员id查询填表人及审核人信息
     *
     * @param pkId 人员id
     * @return 简历 (writer, writedate, approver, approvedate)
     */
    public DynamicObject getWriteAndApproveInfo(Object pkId) {
        // The filter is on person, so the argument is a person id, not a resume id as in
        // queryMarryStatus.
        return CADRE_RESUME_REPOSITORY.queryOne("writer,writedate,approver,approvedate",
                new QFilter[]{new QFilter("person", "=", pkId)});
    }
}
