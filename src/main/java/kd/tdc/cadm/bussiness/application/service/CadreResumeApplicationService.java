/*
 * Application-layer service for cadre resumes that mostly forwards calls to
 * CadreResumeDomainService. batchSave is the exception: it splits resumes into new ones (id 0) and
 * existing ones. It also renumbers the rows of four entry collections and fills display text for
 * the education and work end dates. setSeq does that per-collection work by writing into the
 * resume objects the caller passed in, before they are saved.
 */
package kd.tdc.cadm.bussiness.application.service;

import com.google.common.collect.Lists;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.domain.resume.service.CadreResumeDomainService;

/**
 * 简历应用层
 *
 */
public class CadreResumeApplicationService {

    private static final Log LOG = LogFactory.getLog(CadreResumeApplicationService.class);

    private static final CadreResumeDomainService CADRE_RESUME_DOMAIN_SERVICE =
            ServiceFactory.getService(CadreResumeDomainService.class);

    public DynamicObject newDynamic() {
        return CADRE_RESUME_DOMAIN_SERVICE.newDynamic();
    }

    public DynamicObjectCollection newEducationEntry(DynamicObject resume) {
        return CADRE_RESUME_DOMAIN_SERVICE.emptyEducationEntry(resume);
    }

    public DynamicObjectCollection newWorkEntry(DynamicObject resume) {
        return CADRE_RESUME_DOMAIN_SERVICE.emptyWorkEntry(resume);
    }

    public DynamicObjectCollection newFamilyEntry(DynamicObject resume) {
        return CADRE_RESUME_DOMAIN_SERVICE.emptyFamilyEntry(resume);
    }

    public DynamicObjectCollection emptyEntry(DynamicObject resume, String entryEntity) {
        return CADRE_RESUME_DOMAIN_SERVICE.emptyEntry(resume, entryEntity);
    }

    public DynamicObject[] queryByPersonId(Long personId) {
        return CADRE_RESUME_DOMAIN_SERVICE.queryByPersonId(personId);
    }

    /**
     * 批量保存
     *
     * @param resumes
     */
    public void batchSave(DynamicObject[] resumes) {
        // New and existing resumes are collected separately so that each group is saved in its own
        // batchSave call.
        final List<DynamicObject> addList = Lists.newArrayList();
        final List<DynamicObject> updateList = Lists.newArrayList();
        Arrays.stream(resumes).forEach(resume -> {
            long id = resume.getLong("id");
            // An id of 0 marks a resume that has never been saved.
            if (0 == id) {
                addList.add(resume);
            } else {
                updateList.add(resume);
            }
            // The three personal-history entries are renumbered only when usersaved is false,
            // whereas adminorgrightentity is renumbered on every save because its flag is false.
            setSeq(resume, "learnentryentity", true);
            setSeq(resume, "workentryentity", true);
            setSeq(resume, "familyentryentity", true);
            setSeq(resume, "adminorgrightentity", false);
        });
        // New resumes are saved before existing ones. An empty group is still passed to batchSave
        // as an empty array.
        CADRE_RESUME_DOMAIN_SERVICE.batchSave(addList.toArray(new DynamicObject[0]));
        CADRE_RESUME_DOMAIN_SERVICE.batchSave(updateList.toArray(new DynamicObject[0]));
    }

    /**
     * 公用保存
     *
     * @param resumes
     */
    public void commonBatchSave(DynamicObject[] resumes) {
        // Saves the array exactly as given, without the add/update split or the row renumbering
        // done by batchSave.
        CADRE_RESUME_DOMAIN_SERVICE.batchSave(resumes);
    }

    /**
     * 设置序号及变动值
     *
     * @param resume
     * @param entryName
     */
    private void setSeq(DynamicObject resume, String entryName, boolean ifCareSave) {
        final DynamicObjectCollection entryEntity = resume.getDynamicObjectCollection(entryName);
        // When ifCareSave is set and the resume's usersaved flag is true, the rows keep their
        // existing seq and change-value text.
        if (ifCareSave && resume.getBoolean("usersaved")) {
            return;
        }
        // A localized label whose default text is 至今, shown for an open-ended end date.
        final LocaleString toNow = ResManager.getLocaleString("至今", "CadreResumeApplicationService_0", "tdc-cadm-business");
        if (!CollectionUtils.isEmpty(entryEntity)) {
            // Numbering starts at 1 and follows the collection order, so three rows get seq 1, 2
            // and 3 whatever seq values they held before.
            final AtomicInteger index = new AtomicInteger(1);
            entryEntity.forEach(row -> {
                row.set("seq", index.get());
                index.addAndGet(1);
                if ("learnentryentity".equals(entryName)) {
                    final Date graduationDate = row.getDate("gradutiondate");
                    try {
                        // A null graduation date, or one on the same day as 2999-12-31, gets the
                        // open-ended label. Any other date is formatted, so 2010-07-01 becomes
                        // "2010-07-01". On a parse failure the error is logged and
                        // learnchangevalue is left as it was, while seq is already set.
                        if (null == graduationDate || HRDateTimeUtils.dayEquals(graduationDate, HRDateTimeUtils.parseDate("2999-12-31", "yyyy-MM-dd"))) {
                            row.set("learnchangevalue", toNow);
                        } else {
                            row.set("learnchangevalue", HRDateTimeUtils.format(graduationDate, "yyyy-MM-dd"));
                        }
                    } catch (ParseException e) {
                        LOG.error("learnentryentity parse max date error ", e);
                    }
                }
                // Same rule as the education rows, but applied to enddate and written to
                // workchangevalue.
                if ("workentryentity".equals(entryName)) {
                    final Date endDate = row.getDate("enddate");
                    try {
                        if (null == endDate || HRDateTimeUtils.dayEquals(endDate, HRDateTimeUtils.parseDate("2999-12-31", "yyyy-MM-dd"))) {
                            row.set("workchangevalue", toNow);
                        } else {
                            row.set("workchangevalue", HRDateTimeUtils.format(endDate, "yyyy-MM-dd"));
                        }
                    } catch (ParseException e) {
                        LOG.error("workentryentity parse max date error ", e);
                    }
                }

            });
        }
    }


    public DynamicObject[] getNeedUpdateManagerLenData() {
        return CADRE_RESUME_DOMAIN_SERVICE.getNeedUpdateManagerLenData();
    }

    /**
     * 查询 指定历次职业信息
     *
     * @param selectProperties
     * @param pkId
     * @return
     */
    public DynamicObject queryEntryEntityById(String selectProperties, Object pkId) {
        return CADRE_RESUME_DOMAIN_SERVICE.queryEntryEntityById(selectProperties, pkId);
    }

    public DynamicObject[] queryBills(String selectProperties, List<Object> pkIds) {
        return CADRE_RESUME_DOMAIN_SERVICE.queryBills(selectProperties, pkIds);
    }

    public DynamicObject queryMarryStatus(Object pkId){
        return CADRE_RESUME_DOMAIN_SERVICE.queryMarryStatus(pkId);
    }

    /**
     * 根据人id 查询 梯队人事 指定字段
     * @param pkId
     * @return
     */
    public DynamicObject getWriteAndApproveInfo(Object pkId) {
        return CADRE_RESUME_DOMAIN_SERVICE.getWriteAndApproveInfo(pkId);
    }

    /**
     * 根据人员ids 查询所有简历
     * @param personIdList
     * @return
     */
    public DynamicObject[] queryByPersonIds(List<Long> personIdList) {
        return CADRE_RESUME_DOMAIN_SERVICE.queryByPersonIds(personIdList);
    }
}
