/*
 * Keeps the appointment audit bills in the "cadm_appointaudit" entity in step with an appointment
 * application and the activity matched to it. Submitting an application creates or reuses one bill
 * per application and activity and resets it to not triggered. initByAuditScheme then copies the
 * audit items from a scheme. triggerBill opens the bill for audit with approvers, an SLA deadline
 * and a workflow instance. Unsubmit, reject and terminate later move it back or close it out.
 * Every read and write goes through the shared static repository, and triggerBill finds nothing
 * unless an earlier init saved a non-deleted bill for the same application and activity.
 */
package kd.tdc.cadm.bussiness.domain.appointaudit.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.external.BosMessageService;
import kd.tdc.cadm.bussiness.domain.appointaudit.entityservice.AuditSchemeEntityService;
import kd.tdc.cadm.bussiness.domain.appointaudit.enums.AppointAuditStatusEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.AppointStatusEnum;
import kd.tdc.cadm.bussiness.domain.nominate.service.ActivityBillCommonDomainService;
import kd.tdc.cadm.bussiness.domain.nominate.service.IActivityBillCommonService;
import kd.tdc.cadm.bussiness.util.PermissionUtil;
import kd.tdc.cadm.bussiness.util.UrlBuilder;

/**
 * @description 任免审核领域服务
 */
public class AppointAuditDomainService implements IActivityBillCommonService {

    private static final Log LOG = LogFactory.getLog(AppointAuditDomainService.class);

    /**
     * Single repository bound to the audit bill entity, shared by every method for queries, saves
     * and updates.
     */
    private static final HRBaseServiceHelper APPOINT_AUDIT_REPOSITORY = new HRBaseServiceHelper("cadm_appointaudit");

    /**
     * Shared helper that writes handler lists into a bill and reads them back, so handler storage
     * has one format across activity bills.
     */
    private static final ActivityBillCommonDomainService billCommonDomainService = ServiceFactory.getService(ActivityBillCommonDomainService.class);

    private static final AuditSchemeEntityService auditSchemeEntityService = ServiceFactory.getService(AuditSchemeEntityService.class);


    /**
     * 提交任免申请单后，初始化任免审核单
     *
     * @param nominateBill    任免申请单, 字段要求：id, billno, org, person
     * @param matchActivityId 匹配到的任免活动id
     * @param sla             SLA时长(单位:小时)
     * @param handlers        经办人
     * @return 初始化任免审核单
     */
    @Override
    public DynamicObject initAfterSubmitNominateBill(final DynamicObject nominateBill, final long matchActivityId, final List<Long> handlers, final int sla) {

        // All three filters apply together: same application, same matched activity, and not in
        // deleted status, so a bill deleted after an unsubmit is never reused here.
        final long nominateId = nominateBill.getLong("id");
        final QFilter nominateFilter = new QFilter("nominatebill", "=", nominateId);
        final QFilter matchActvFilter = new QFilter("matchactv", "=", matchActivityId);
        final QFilter nonDelFilter = new QFilter("appoauditstatus", "!=", AppointAuditStatusEnum.DEL.getNumber());
        // 查询
        LOG.info("init# query appointaudit start");
        // An existing live bill for this application and activity is updated in place, so
        // resubmitting does not add a second bill; the selected fields include the audit entries
        // that initByAuditScheme later rewrites.
        DynamicObject appointAudit = APPOINT_AUDIT_REPOSITORY.queryOne("appoauditstatus,nominatebill,matchactv,billno,createtime,org,creator,person,handler,auditscheme,auditentry.audititem,auditentry.require,sla", new QFilter[]{nominateFilter, matchActvFilter, nonDelFilter});
        if (Objects.isNull(appointAudit)) {
            appointAudit = APPOINT_AUDIT_REPOSITORY.generateEmptyDynamicObject();
        }
        // The status is reset to not triggered even for a reused bill, whatever state it reached
        // before.
        appointAudit.set("appoauditstatus", AppointAuditStatusEnum.NOT_TRIGGER.getNumber());
        appointAudit.set("nominatebill", nominateId);
        appointAudit.set("matchactv", matchActivityId);
        appointAudit.set("billno", nominateBill.getString("billno"));
        // Creation time is stamped on every submit and is overwritten again when the bill is
        // triggered.
        appointAudit.set("createtime", new Date());
        // 设置任免审核单组织为申请单组织, 设置创建人
        appointAudit.set("org", nominateBill.getLong("org.id"));
        // Creator is the user of the current request, not the person on the application.
        appointAudit.set("creator", RequestContext.get().getCurrUserId());
        // 初始化sla
        appointAudit.set("sla", sla);
        appointAudit.set("person", nominateBill.getLong("person.id"));
        // handler设置
        billCommonDomainService.setActivityBillHandler(appointAudit, handlers);
        APPOINT_AUDIT_REPOSITORY.save(new DynamicObject[]{appointAudit});
        LOG.info("init# save appointAudit end");
        return appointAudit;
    }

    /**
     * 根据审核方案初始化任免审核单, 同时需要插入审核项
     *
     * @param appointAudit  任免审核单
     * @param auditSchemeId 审核方案ID
     */
    public void initByAuditScheme(final DynamicObject appointAudit, final Long auditSchemeId) {
        // The bill passed in must already hold billno and its audit entry collection, as the bill
        // returned by initAfterSubmitNominateBill does.
        LOG.info("initByAuditScheme start, auditSchemeId is {}, billno {}", auditSchemeId, appointAudit.getString("billno"));
        // auditScheme Query
        final DynamicObject auditScheme = auditSchemeEntityService.queryAuditScheme(
                "number,sourcevid,audititementry.audititem,audititementry.require",
                auditSchemeId, "1"
        );
        // A missing scheme only logs an error: the bill keeps its old scheme and entries, nothing
        // is saved, and the caller is not told.
        if (HRObjectUtils.isEmpty(auditScheme)) {
            LOG.error("initByAuditScheme error, auditScheme is empty, auditSchemeId is {}, billno {}", auditSchemeId, appointAudit.getString("billno"));
            return;
        }
        // 审核方案id
        appointAudit.set("auditscheme", auditScheme.getLong("sourcevid"));
        // 审核项
        DynamicObjectCollection auditEntry = appointAudit.getDynamicObjectCollection("auditentry");
        // Clearing first means repeated calls replace the item list instead of appending
        // duplicates.
        auditEntry.clear();
        // 获取审核方案的审核项集合
        final DynamicObjectCollection auditItems = auditScheme.getDynamicObjectCollection("audititementry");
        for (final DynamicObject auditItem : auditItems) {
            DynamicObject item = auditEntry.addNew();
            item.set("audititem", auditItem.getLong("audititem.sourcevid"));
            item.set("require", auditItem.getString("require"));
        }
        // Entry changes reach storage only through this update; before it they exist only on the
        // in-memory bill.
        APPOINT_AUDIT_REPOSITORY.updateDataOne(appointAudit);
        LOG.info("initByAuditScheme end");
    }

    /**
     * 触发任免审核单, 状态变为“待审核”, 并设置经办人、截止时间及审批流实例
     *
     * @param nominateId  任免申请单ID
     * @param activityId  任免活动ID
     * @param instanceId  审批流实例ID
     * @param approverIds 审批人ID集合
     * @return 已触发的任免审核单, 不存在时返回null
     */
    @Override
    public DynamicObject triggerBill(final Long nominateId, final Long activityId, final Long instanceId, final List<Long> approverIds) {
        final QFilter nominateIdFilter = new QFilter("nominatebill", "=", nominateId);
        final QFilter actvIdFilter = new QFilter("matchactv", "=", activityId);
        final QFilter notDelFilter = new QFilter("appoauditstatus", "!=", AppointAuditStatusEnum.DEL.getNumber());
        LOG.info("trigger# query appointaudit start");
        DynamicObject appointAudit = APPOINT_AUDIT_REPOSITORY.queryOne("billno,billstatus,auditstatus,appoauditstatus,createtime,handler,instanceid,deadline,sla", new QFilter[]{nominateIdFilter, actvIdFilter, notDelFilter});
        LOG.info("trigger# query appointaudit end");
        // Null means no non-deleted bill exists for this application and activity pair, for
        // example when the submit-time init never ran.
        if (Objects.isNull(appointAudit)) {
            LOG.error("trigger# non appointaudit to be trigger,  nominateId is {}, activityId is {}", nominateId, activityId);
            return null;
        }
        // Both status fields get the code "A" here; fireTerminateActivity later sets them to "F".
        appointAudit.set("auditstatus", "A");
        appointAudit.set("billstatus", "A");
        // Approvers replace the handlers set at submit time, so the bill now appears for them.
        billCommonDomainService.setActivityBillHandler(appointAudit, approverIds);
        appointAudit.set("appoauditstatus", AppointAuditStatusEnum.TO_BE_AUDIT.getNumber());
        Date nowDate = new Date();
        // Creation time is reset to the trigger moment, which is also the base of the deadline.
        appointAudit.set("createtime", nowDate);
        int sla = appointAudit.getInt("sla");
        // An SLA of 0 sets no deadline and leaves any earlier value. Example: triggered at 09:00
        // with sla 30, the deadline is 15:00 the next day.
        if (sla != 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(nowDate);
            cal.add(Calendar.HOUR, sla);
            appointAudit.set("deadline", cal.getTime());
        }
        appointAudit.set("instanceid", instanceId);
        APPOINT_AUDIT_REPOSITORY.save(new DynamicObject[]{appointAudit});
        LOG.info("trigger# save appointAudit end");
        return appointAudit;
    }

    /**
     * 任免申请单撤销提交时，任免审核单状态更新为未触发
     *
     * @param nominateId 任免申请单ID
     * @return 任免审核单
     */
    @Override
    public DynamicObject updatedToNotTrigger(final Long nominateId) {
        // Matched by application id, skipping deleted bills, with no activity filter, unlike the
        // other lookups in this class.
        final QFilter[] filters = {new QFilter("nominatebill", "=", nominateId), new QFilter("appoauditstatus", "!=", AppointAuditStatusEnum.DEL.getNumber())};
        DynamicObject nextBill = APPOINT_AUDIT_REPOSITORY.queryOne("appoauditstatus, id", filters);
        // When no bill is found nothing is saved and the empty result is returned as it is.
        if (!HRObjectUtils.isEmpty(nextBill)) {
            nextBill.set("appoauditstatus", AppointAuditStatusEnum.NOT_TRIGGER.getNumber());
            APPOINT_AUDIT_REPOSITORY.saveOne(nextBill);
        }
        return nextBill;
    }

    /**
     * 判断单据是否可以撤销提交
     * 判断标准：0.审核单据id不为空
     * 1.审核状态为"待审核"
     *
     * @param nominateId 任免申请单id
     * @return 是否可以撤销，true 可以/false 不可以, 以及提示信息
     */
    @Override
    public Tuple<Boolean, String> judgeEnableUnSubmit(final Long nominateId) {
        final QFilter[] filters = {new QFilter("nominatebill", "=", nominateId), new QFilter("appoauditstatus", "!=", AppointAuditStatusEnum.DEL.getNumber())};
        // A missing bill yields an empty status, which fails the check below, so unsubmit is
        // refused both when there is no bill and when the bill is in any status other than to be
        // audited.
        final DynamicObject nextBill = APPOINT_AUDIT_REPOSITORY.queryOriginalOne("id,appoauditstatus", filters);
        String status = HRObjectUtils.isEmpty(nextBill) ? "" : nextBill.getString("appoauditstatus");
        if (!HRStringUtils.equals(status, AppointAuditStatusEnum.TO_BE_AUDIT.getNumber())) {
            return Tuple.create(Boolean.FALSE, ResManager.loadKDString("操作失败。仅可撤销审查状态为“待审查”的数据。", "AppointAuditDomainService_0", "tdc-cadm-business", new Object[0]));
        }
        return Tuple.create(Boolean.TRUE, "");
    }

    /**
     * 任免审核驳回
     *
     * @param auditBills 驳回的任免审核单
     */
    public void rejectBill(final DynamicObject[] auditBills) {
        // Rejection only moves the status back to not triggered; handlers, deadline and instance
        // id stay on the bill.
        Arrays.stream(auditBills).forEach(auditBill -> auditBill.set("appoauditstatus", AppointAuditStatusEnum.NOT_TRIGGER.getNumber()));
        APPOINT_AUDIT_REPOSITORY.update(auditBills);
    }

    /**
     * Loads every bill whose primary key is in the list, with only the requested properties.
     */
    public DynamicObject[] queryAuditBillById(final String selectProperties, final List<Object> pkIds) {
        final QFilter idFilter = new QFilter("id", "in", pkIds);
        return APPOINT_AUDIT_REPOSITORY.query(selectProperties, new QFilter[]{idFilter});
    }

    /**
     * Loads a single bill by primary key with the requested properties.
     */
    public DynamicObject queryOne(final String selectProperties, final Object pkId) {
        return APPOINT_AUDIT_REPOSITORY.queryOne(selectProperties, pkId);
    }

    /**
     * 任免申请单撤销提交后, 已触发的任免审核单置为删除状态
     *
     * @param nominateId 任免申请单ID
     * @param activityId 任免活动ID
     * @return 任免审核单及是否需要发送消息
     */
    @Override
    public Tuple<DynamicObject, Boolean> updateAfterUnSubmitNominate(final Long nominateId, final Long activityId) {
        final QFilter nominateIdFilter = new QFilter("nominatebill", "=", nominateId);
        final QFilter matchActvIdFilter = new QFilter("matchactv", "=", activityId);
        final QFilter notDeleteFilter = new QFilter("appoauditstatus", "!=", AppointAuditStatusEnum.DEL.getNumber());
        DynamicObject appointAudit = APPOINT_AUDIT_REPOSITORY.queryOne("billno,appoauditstatus,instanceid,handler", new QFilter[]{nominateIdFilter, matchActvIdFilter, notDeleteFilter});
        Boolean needSendMsg = Boolean.FALSE;
        // Only a bill that was triggered or moved on is marked deleted and flagged for a message.
        // A not-triggered bill comes back unchanged with false, and no bill gives null with false.
        if (appointAudit != null && !AppointAuditStatusEnum.NOT_TRIGGER.getNumber().equals(appointAudit.getString("appoauditstatus"))) {
            needSendMsg = Boolean.TRUE;
            // A deleted bill is excluded by every lookup that filters out deleted status, so the
            // next submit creates a new bill.
            appointAudit.set("appoauditstatus", AppointAuditStatusEnum.DEL.getNumber());
            APPOINT_AUDIT_REPOSITORY.updateDataOne(appointAudit);
        }
        return Tuple.create(appointAudit, needSendMsg);
    }

    /**
     * 触发任免审核单终止, 并致信通知
     *
     * @param appointBillIds 任免申请单ID
     * @return 终止成功的任免审核单
     */
    @Override
    public List<DynamicObject> fireTerminateActivity(final List<Long> appointBillIds) {
        List<DynamicObject> terminateSuccessActivityBills = new ArrayList<>(10);
        // Matches by application ids only, with no activity filter and no deleted-status filter;
        // the status check below decides which bills change.
        final QFilter nominateIdQFilters = new QFilter("nominatebill", "in", appointBillIds);
        final DynamicObject[] auditBills = APPOINT_AUDIT_REPOSITORY.query("id,billstatus,auditstatus,appoauditstatus,modifier,modifytime,nominatebill,handler,instanceid"
                , new QFilter[]{nominateIdQFilters});
        // Only bills waiting for audit can be terminated; any other status is left as it is.
        final List<String> canTerminatedStatusList = Lists.newArrayList(AppointAuditStatusEnum.TO_BE_AUDIT.getNumber());
        // An empty query result saves nothing and returns the empty list.
        if (!HRArrayUtils.isEmpty(auditBills)) {
            final Date date = new Date();
            final long currUserId = RequestContext.get().getCurrUserId();
            Arrays.stream(auditBills).forEach(auditBill -> {
                final String auditStatus = auditBill.getString("appoauditstatus");
                // Returning from the lambda skips only this bill and the loop goes on.
                if (!canTerminatedStatusList.contains(auditStatus)) {
                    return;
                }
                auditBill.set("billstatus", "F");
                auditBill.set("auditstatus", "F");
                auditBill.set("appoauditstatus", AppointAuditStatusEnum.TERMINATED.getNumber());
                auditBill.set("modifytime", date);
                auditBill.set("modifier", currUserId);
                final Long auditBillId = auditBill.getLong("id");
                // Handlers are read from the same field that setActivityBillHandler wrote.
                List<Long> handlerIds = billCommonDomainService.getActivityHandlerIds(auditBill,"handler");
                // Without handlers the bill is still terminated, because the update below saves
                // it, but it gets no message and is not added to the returned list.
                if (CollectionUtils.isEmpty(handlerIds)) {
                    return;
                }
                // 任免审核单致信通知单据的经办人
                final String contentUrl = new UrlBuilder(UrlService.getDomainContextUrl(), "cadm_appointaudit")
                        .setParameter("formPkId", String.valueOf(auditBillId)).builder();
                // 增加消息通知
                BosMessageService.sendTemplateMessage(
                        contentUrl,
                        handlerIds,
                        auditBill.getLong("nominatebill.id"),
                        "cadm_appointaudit",
                        "cadm_stop",
                        auditBillId
                );
                // The result therefore lists only the bills that were terminated and also got a
                // message.
                terminateSuccessActivityBills.add(auditBill);
            });
            // 任免审核单终止
            APPOINT_AUDIT_REPOSITORY.update(auditBills);
        }
        return terminateSuccessActivityBills;
    }

    /**
     * Returns the handler field of the live bill for the application, with no activity filter.
     */
    @Override
    public DynamicObject queryActHandlerByNominateId(Long nominateId) {
        final QFilter nominateQFilter = new QFilter("nominatebill", "=", nominateId);
        final QFilter notDelFilter = new QFilter("appoauditstatus", "!=", AppointAuditStatusEnum.DEL.getNumber());
        return APPOINT_AUDIT_REPOSITORY.queryOne("handler", new QFilter[]{nominateQFilter, notDelFilter});
    }

    /**
     * 根据任免申请单ID查询已完成的任免审核单
     * @param selectProperties selectProperties
     * @param appointId 任免申请单ID
     */
    public DynamicObject queryAuditByAppointId(final String selectProperties, final Long appointId) {
        // Returns a bill only once its audit is complete; a bill still open or deleted for that
        // application gives no result.
        final QFilter nominateFilter = new QFilter("nominatebill", "=", appointId);
        final QFilter completeFilter = new QFilter("appoauditstatus", "=", AppointAuditStatusEnum.COMPLETE.getNumber());
        return APPOINT_AUDIT_REPOSITORY.queryOne(selectProperties, new QFilter[]{nominateFilter, completeFilter});
    }

    public DynamicObject[] queryByPermission(final String selectProperties, final long userId, final List<String> statusList, final String permItemId) {
        // Combines the user's permission filters for the entity and permission item with the
        // conditions added below; all of them must hold.
        final List<QFilter> qFilters = PermissionUtil.getPermissionQFilter("cadm_appointaudit", userId, permItemId);
        // Limits the result to bills where the user is among the handlers.
        final QFilter userFilter = new QFilter("handler.fbasedataid_id", "in", userId);
        qFilters.add(userFilter);
        // Leaves out bills whose application is still waiting for appointment.
        final QFilter appointStatusQFilter = new QFilter("nominatebill.appointstatus", "!=", AppointStatusEnum.WAIT_APPOINT.getVal());
        qFilters.add(appointStatusQFilter);
        // A null or empty status list adds no status condition, so bills in every status are
        // returned.
        if (!CollectionUtils.isEmpty(statusList)) {
            final QFilter qFilter = new QFilter("appoauditstatus", "in", statusList);
            qFilters.add(qFilter);
        }
        return APPOINT_AUDIT_REPOSITORY.queryOriginalArray(selectProperties, qFilters.toArray(new QFilter[0]));
    }
}
