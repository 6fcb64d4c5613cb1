/*
 * Answers whether an examine bill still has live cooperation records, and moves pending ones to a
 * new status while notifying each handler. Termination loads the pending records of all given
 * examine bills in one query. It sends a template message linking to each record that has a
 * handler, then stamps status, modifier and modify time and writes every record back in one
 * update.
 */
package kd.tdc.cadm.bussiness.domain.examine.service;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.application.external.BosMessageService;
import kd.tdc.cadm.bussiness.domain.examine.enums.ExamCoopStatusEnum;
import kd.tdc.cadm.bussiness.util.UrlBuilder;

/**
 * 考察协作领域服务 (cadm_examinecooperate: examinebill, nominatebill, handler, coopstatus,
 * entryentity{examitem, score, itemremark}, modifier, modifytime).
 */
public class ExamineCoopDomainService {

    private static final HRBaseServiceHelper EXAMINE_COOP_REPOSITORY = new HRBaseServiceHelper("cadm_examinecooperate");

    /**
     * 考察单是否存在未作废的考察协作
     *
     * @param examineId 考察单id
     * @return 存在与否
     */
    public boolean isExistsCoopNotDiscard(long examineId) {
        QFilter examineFilter = new QFilter("examinebill", "=", examineId);
        QFilter notDiscardFilter = new QFilter("coopstatus", "!=", ExamCoopStatusEnum.DISCARD.getNumber());
        // Only the id is fetched, since the answer is just whether any row passes both filters.
        // Rows in every status except DISCARD count, including completed or terminated ones.
        return EXAMINE_COOP_REPOSITORY.queryOriginalOne("id", new QFilter[]{examineFilter, notDiscardFilter}) != null;
    }

    /**
     * 终止考察单下待处理的考察协作，并通知其办理人
     *
     * @param examineIds        考察单id集合
     * @param status            变更后的协作状态
     * @param msgTemplateNumber 消息模板编码
     */
    public void terminationUnHandledExamCoop(List<Long> examineIds, ExamCoopStatusEnum status, String msgTemplateNumber) {
        QFilter examineFilter = new QFilter("examinebill", "in", examineIds);
        QFilter toBeHandledFilter = new QFilter("coopstatus", "=", ExamCoopStatusEnum.TO_BE_HANDLED.getNumber());
        DynamicObject[] examCoops = EXAMINE_COOP_REPOSITORY.query("id,nominatebill,handler,coopstatus,modifier,modifytime",
                new QFilter[]{examineFilter, toBeHandledFilter});
        // With nothing pending there is no message and no update call.
        if (examCoops.length == 0) {
            return;
        }
        // Taken once, so every record updated in this call carries the same time and modifier.
        Date now = new Date();
        long currUserId = RequestContext.get().getCurrUserId();
        for (DynamicObject examCoop : examCoops) {
            long examCoopId = examCoop.getLong("id");
            long handlerId = examCoop.getLong("handler.id");
            // A handler id of 0 is taken as no handler. The message is skipped, but the record
            // still gets the new status below.
            if (handlerId != 0L) {
                String contentUrl = new UrlBuilder(UrlService.getDomainContextUrl(), "cadm_examinecooperate")
                        .setParameter("formPkId", String.valueOf(examCoopId)).builder();
                BosMessageService.sendTemplateMessage(contentUrl, Lists.newArrayList(handlerId),
                        examCoop.getLong("nominatebill.id"), "cadm_examinecooperate", msgTemplateNumber, examCoopId);
            }
            // The status is whatever the caller passes, e.g. TERMINATED. Only rows that were
            // TO_BE_HANDLED reach this line.
            examCoop.set("coopstatus", status.getNumber());
            examCoop.set("modifier", currUserId);
            examCoop.set("modifytime", now);
        }
        EXAMINE_COOP_REPOSITORY.update(examCoops);
    }
}
