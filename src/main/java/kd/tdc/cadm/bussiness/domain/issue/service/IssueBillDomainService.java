/*
 * Manages issue bills of the cadm_appointissue entity, each tied to a nominate bill and a match
 * activity. Submitting the nominate bill creates or resets a bill as UN_TRIGGER. triggerBill moves
 * it to TOBE_ISSUE with a deadline and approvers, and reject or updatedToNotTrigger return it to
 * UN_TRIGGER. Withdrawing the nominate bill marks a triggered bill DEL, and termination applies
 * only from TOBE_ISSUE and sends handlers a stop message. Most lookups skip DEL bills. Handler
 * assignment and handler ids come from ActivityBillCommonDomainService, and persistence goes
 * through one static HRBaseServiceHelper.
 */
package kd.tdc.cadm.bussiness.domain.issue.service;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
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
import kd.tdc.cadm.bussiness.domain.issue.enums.IssueStatusEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.AppointStatusEnum;
import kd.tdc.cadm.bussiness.domain.nominate.service.ActivityBillCommonDomainService;
import kd.tdc.cadm.bussiness.domain.nominate.service.IActivityBillCommonService;
import kd.tdc.cadm.bussiness.util.PermissionUtil;
import kd.tdc.cadm.bussiness.util.UrlBuilder;

/**
 * 签发单领域服务
 *
 */
public class IssueBillDomainService implements IActivityBillCommonService {

    private static final Log LOGGER = LogFactory.getLog(IssueBillDomainService.class);

    /**
     * Static helper bound to cadm_appointissue. All reads and writes of issue bills go through it.
     */
    private static final HRBaseServiceHelper ISSUE_BILL_REPOSITORY = new HRBaseServiceHelper("cadm_appointissue");

    /**
     * Shared collaborator that writes and reads the handler field of a bill.
     */
    private static final ActivityBillCommonDomainService BILL_COMMON_DOMAIN_SERVICE = ServiceFactory.getService(ActivityBillCommonDomainService.class);



    /**
     * Finds the non-deleted bill for this nominate bill and activity, or builds an empty one, then
     * overwrites its statuses, links and copied fields and saves it. Calling it again for the same
     * pair reuses that bill instead of adding another.
     */
    @Override
    public DynamicObject initAfterSubmitNominateBill(DynamicObject nominateBill, long matchActivityId, List<Long> handlers, int sla) {
        long nominateId = nominateBill.getLong("id");
        QFilter nominateFilter = new QFilter("nominatebill", "=", nominateId);
        QFilter matchActvFilter = new QFilter("matchactv", "=", matchActivityId);
        QFilter nonDelFilter = new QFilter("issuestatus", "!=", IssueStatusEnum.DEL.getNumber());
        DynamicObject issueBill = ISSUE_BILL_REPOSITORY.queryOne(
                "issuestatus,nominatebill,matchactv,billno,createtime,org,creator,person,handler,billstatus,auditstatus,sla",
                new QFilter[]{nominateFilter, matchActvFilter, nonDelFilter}
        );
        // With no live bill found, a new empty object is built and filled by the steps below.
        if (Objects.isNull(issueBill)) {
            issueBill = ISSUE_BILL_REPOSITORY.generateEmptyDynamicObject();
            LOGGER.info(MessageFormat.format("IssueBillServiceImpl.initIssueBill(): query issue bill fail, bill is null, the params is nominateId[{0}],matchActvId[{1}]",nominateId,matchActivityId));
        }
        // 设置单据状态
        issueBill.set("billstatus", "A");
        issueBill.set("auditstatus", "A");
        // The bill starts untriggered. It becomes active only when triggerBill runs.
        issueBill.set("issuestatus", IssueStatusEnum.UN_TRIGGER.getNumber());
        issueBill.set("issuestatus", IssueStatusEnum.UN_TRIGGER.getNumber());
        issueBill.set("nominatebill", nominateId);
        issueBill.set("matchactv", matchActivityId);
        issueBill.set("billno", nominateBill.getString("billno"));
        issueBill.set("createtime", new Date());
        // org and person come from the nominate bill's referenced ids, so nominateBill must have
        // been loaded with org.id and person.id.
        issueBill.set("org", nominateBill.getLong("org.id"));
        // The creator is the user of the current request, not the creator of the nominate bill.
        issueBill.set("creator", RequestContext.get().getCurrUserId());
        issueBill.set("sla", sla);
        issueBill.set("person", nominateBill.getLong("person.id"));
        BILL_COMMON_DOMAIN_SERVICE.setActivityBillHandler(issueBill, handlers);
        ISSUE_BILL_REPOSITORY.save(new DynamicObject[]{issueBill});
        LOGGER.info("IssueBillServiceImpl.initIssueBill(): save issue bill finish");
        return issueBill;
    }

    /**
     * Activates the live bill for the nominate bill and activity. It sets TOBE_ISSUE, restamps
     * createtime, derives a deadline from sla, replaces the handlers with the approvers and
     * records the workflow instance id.
     */
    @Override
    public DynamicObject triggerBill(Long nominateId, Long activityId, Long instanceId, List<Long> approverIds) {
        QFilter nominateIdFilter = new QFilter("nominatebill", "=", nominateId);
        QFilter actvIdFilter = new QFilter("matchactv", "=", activityId);
        QFilter notDelFilter = new QFilter("issuestatus",
                "!=",
                IssueStatusEnum.DEL.getNumber()
        );
        DynamicObject issueBill = ISSUE_BILL_REPOSITORY.queryOne(
                "billno,issuestatus,createtime,handler,billstatus,auditstatus,instanceid,deadline,sla",
                new QFilter[]{nominateIdFilter, actvIdFilter, notDelFilter}
        );
        // No live bill: the error is logged and null is returned without saving anything.
        if (Objects.isNull(issueBill)) {
            LOGGER.error(MessageFormat.format("IssueBillServiceImpl.trigger(): trigger issue bill fail, issue bill is null, nominateId is {0}, activityId is {1}",nominateId,activityId));
            return issueBill;
        }
        LOGGER.info(MessageFormat.format("IssueBillServiceImpl.trigger(): query issue bill finish, billno is {0}",issueBill.getString("billno")));
        issueBill.set("billstatus", "A");
        issueBill.set("auditstatus", "A");
        issueBill.set("issuestatus", IssueStatusEnum.TOBE_ISSUE.getNumber());
        Date nowDate = new Date();
        issueBill.set("createtime", nowDate);
        int sla = issueBill.getInt("sla");
        // An sla of 0 leaves deadline unchanged. Otherwise sla is added in hours, so sla 24 at
        // 10:00 gives 10:00 the next day.
        if (sla != 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(nowDate);
            cal.add(Calendar.HOUR, sla);
            issueBill.set("deadline", cal.getTime());
        }
        BILL_COMMON_DOMAIN_SERVICE.setActivityBillHandler(issueBill, approverIds);
        issueBill.set("instanceid", instanceId);
        ISSUE_BILL_REPOSITORY.save(new DynamicObject[]{issueBill});
        LOGGER.info("IssueBillServiceImpl.trigger(): save issue bill finish");
        return issueBill;
    }

    /**
     * Matches by nominate bill only, ignoring the activity, and puts the live bill back to
     * UN_TRIGGER. When no bill is found, nothing is saved and the empty lookup result is returned.
     */
    @Override
    public DynamicObject updatedToNotTrigger(Long nominateId) {
        QFilter[] filters = {new QFilter("nominatebill", "=", nominateId), new QFilter("issuestatus", "!=", IssueStatusEnum.DEL.getNumber())};
        DynamicObject nextBill = ISSUE_BILL_REPOSITORY.queryOne("issuestatus, id", filters);
        if (!HRObjectUtils.isEmpty(nextBill)) {
            nextBill.set("issuestatus", IssueStatusEnum.UN_TRIGGER.getNumber());
            ISSUE_BILL_REPOSITORY.saveOne(nextBill);
        }
        return nextBill;
    }

    @Override
    public Tuple<Boolean, String> judgeEnableUnSubmit(Long nominateId) {
        QFilter[] filters = {new QFilter("nominatebill", "=", nominateId), new QFilter("issuestatus", "!=", IssueStatusEnum.DEL.getNumber())};
        DynamicObject nextBill = ISSUE_BILL_REPOSITORY.queryOriginalOne("id,issuestatus", filters);
        // A missing bill yields an empty status string, so it fails the check below just like a
        // bill in any status other than TOBE_ISSUE.
        String status = HRObjectUtils.isEmpty(nextBill) ? "" : nextBill.getString("issuestatus");
        if (!HRStringUtils.equals(status, IssueStatusEnum.TOBE_ISSUE.getNumber())) {
            return Tuple.create(
                    Boolean.FALSE,
                    ResManager.loadKDString("操作失败。仅可撤销签发状态为“待签发”的数据。", "IssueBillDomainService_0", "tdc-cadm-business")
            );
        }
        return Tuple.create(Boolean.TRUE, "");
    }

    /**
     * Every given bill is set to UN_TRIGGER whatever its current status, and all are written in
     * one update call.
     */
    public void rejectBill(DynamicObject[] issueBills) {
        Arrays.stream(issueBills).forEach(bill -> bill.set("issuestatus", IssueStatusEnum.UN_TRIGGER.getNumber()));
        ISSUE_BILL_REPOSITORY.update(issueBills);
    }

    public DynamicObject[] queryIssueBillById(String selectProperties, List<Object> pkIds) {
        QFilter idFilter = new QFilter("id", "in", pkIds);
        return ISSUE_BILL_REPOSITORY.query(selectProperties, new QFilter[]{idFilter});
    }

    public DynamicObject queryOne(String selectProperties, Object pkId) {
        return ISSUE_BILL_REPOSITORY.queryOne(selectProperties, pkId);
    }

    public DynamicObject[] queryOriginalIssueBillById(String selectProperties, List<Long> pkIds) {
        QFilter idFilter = new QFilter("id", "in", pkIds);
        return ISSUE_BILL_REPOSITORY.queryOriginalArray(selectProperties, new QFilter[]{idFilter});
    }

    /**
     * Filters by nominate bill and excludes DEL, without regard to the activity.
     * queryActHandlerByNominateId reads the handler through this method.
     */
    public DynamicObject queryOneByNominateId(String selectProperties, long nominateId) {
        QFilter nominateIdFilter = new QFilter("nominatebill", "=", nominateId);
        QFilter notDelFilter = new QFilter("issuestatus", "!=", IssueStatusEnum.DEL.getNumber());
        return ISSUE_BILL_REPOSITORY.queryOne(selectProperties, new QFilter[]{nominateIdFilter, notDelFilter});
    }

    /**
     * 候选人提名单撤销后，删除签发单
     *
     * @param nominateId 候选人提名单id
     * @param activityId 活动id
     * @return 撤销结果
     */
    @Override
    public Tuple<DynamicObject, Boolean> updateAfterUnSubmitNominate(Long nominateId, Long activityId) {
        QFilter nominateIdFilter = new QFilter("nominatebill", "=", nominateId);
        QFilter matchActvIdFilter = new QFilter("matchactv", "=", activityId);
        QFilter notDeleteFilter = new QFilter("issuestatus", "!=", IssueStatusEnum.DEL.getNumber());

        DynamicObject issueBill = ISSUE_BILL_REPOSITORY.queryOne(
                "billno,issuestatus,instanceid,handler",
                new QFilter[]{nominateIdFilter, matchActvIdFilter, notDeleteFilter});

        // needSendMsg turns TRUE only when a live bill exists and is past UN_TRIGGER, and only
        // then is the bill marked DEL and written. An untriggered bill comes back unchanged with
        // FALSE. A missing bill comes back as null with FALSE.
        Boolean needSendMsg = Boolean.FALSE;
        // 待提交和已作废的配置单据，不许删除工作流实例，不需要发中止消息。
        if (issueBill != null &&
                !(IssueStatusEnum.UN_TRIGGER.getNumber().equals(issueBill.getString("issuestatus")))) {
            needSendMsg = Boolean.TRUE;
            issueBill.set("issuestatus", IssueStatusEnum.DEL.getNumber());
            ISSUE_BILL_REPOSITORY.updateDataOne(issueBill);
        }
        return Tuple.create(issueBill, needSendMsg);
    }

    /**
     * 终止签发单
     *
     * @param appointBillIds 任免意见征求单
     * @return 终止成功的数据
     */
    @Override
    public List<DynamicObject> fireTerminateActivity(List<Long> appointBillIds) {
        List<DynamicObject> terminateSuccessActivityBills = new ArrayList<>(10);
        // No DEL filter here: every bill of the given nominate bills is loaded, and the status
        // check below decides which ones are terminated.
        QFilter nominateIdQFilters = new QFilter(
                "nominatebill",
                "in",
                appointBillIds
        );
        DynamicObject[] issueBills = ISSUE_BILL_REPOSITORY.query(
                "id,billstatus,auditstatus,issuestatus,modifier,modifytime,nominatebill,handler,instanceid",
                new QFilter[]{nominateIdQFilters});

        // TOBE_ISSUE is the only status that can be terminated. Bills in any other status are
        // skipped unchanged.
        List<String> canTerminatedStatusList = Lists.newArrayList(IssueStatusEnum.TOBE_ISSUE.getNumber());

        if (!HRArrayUtils.isEmpty(issueBills)) {
            Date date = new Date();
            // One timestamp and one user id are shared by every bill terminated in this call.
            long currUserId = RequestContext.get().getCurrUserId();
            Arrays.stream(issueBills)
                    .forEach(issueBill -> {
                        String issueStatus = issueBill.getString("issuestatus");
                        if (!canTerminatedStatusList.contains(issueStatus)) {
                            return;
                        }
                        issueBill.set("billstatus", "F");
                        issueBill.set("auditstatus", "F");
                        issueBill.set("issuestatus", IssueStatusEnum.TERMINATED.getNumber());
                        issueBill.set("modifytime", date);
                        issueBill.set("modifier", currUserId);
                        // 发送任务中止消息
                        Long issueBillId = issueBill.getLong("id");
                        List<Long> handlerIds = BILL_COMMON_DOMAIN_SERVICE.getActivityHandlerIds(issueBill, "handler");
                        // A bill without handlers keeps its terminated fields and is still written
                        // by the update below. It gets no message and is not added to the returned
                        // list.
                        if (CollectionUtils.isEmpty(handlerIds)) {
                            return;
                        }
                        // The link opens the cadm_appointissue form on this bill through the
                        // formPkId parameter.
                        String contentUrl = new UrlBuilder(
                                UrlService.getDomainContextUrl(),
                                "cadm_appointissue"
                        ).setParameter("formPkId", String.valueOf(issueBillId))
                                .builder();

                        // Sends the cadm_stop template to the handlers, tagged with the nominate
                        // bill id and this bill's id.
                        BosMessageService.sendTemplateMessage(
                                contentUrl,
                                handlerIds,
                                issueBill.getLong("nominatebill.id"),
                                "cadm_appointissue",
                                "cadm_stop",
                                issueBillId
                        );
                        terminateSuccessActivityBills.add(issueBill);
                    });

            // All queried bills are written back, including skipped ones whose fields were not
            // changed.
            ISSUE_BILL_REPOSITORY.update(issueBills);
        }
        return terminateSuccessActivityBills;
    }

    @Override
    public DynamicObject queryActHandlerByNominateId(Long nominateId) {
        return queryOneByNominateId("handler", nominateId);
    }

    /**
     * Returns the HAS_ISSUED bill of the nominate bill, with its notice document, issue time and
     * batch number.
     */
    public DynamicObject getEffectiveIssueBillByNominateId(Long nominateId) {
        QFilter nominateQFilter = new QFilter("nominatebill", "=", nominateId);
        QFilter statusFilter = new QFilter(
                "issuestatus",
                "=",
                IssueStatusEnum.HAS_ISSUED.getNumber()
        );
        String selectProperties = "id,appnoticedoc,issuetime,issuebatchnum";
        return ISSUE_BILL_REPOSITORY.queryOne(selectProperties, new QFilter[]{nominateQFilter, statusFilter});
    }


    public DynamicObject[] getByIssueBatchNum(String selectProperties, String batchNum) {
        // Every bill sharing the batch number is returned, with no status filter.
        return ISSUE_BILL_REPOSITORY.query(selectProperties, new QFilter[]{new QFilter("issuebatchnum", "=", batchNum)});
    }

    public void update(DynamicObject[] issueBills) {
        ISSUE_BILL_REPOSITORY.updateDatas(issueBills);
    }

    /**
     * Builds on PermissionUtil's filters for the user and permission item, then adds conditions in
     * order. It narrows by status, then to bills where the user is a handler, then to bills whose
     * nominate bill's appoint status is not WAIT_APPOINT.
     */
    public DynamicObject[] queryByPermission(String selectProperties, long userId, List<String> statusList, String permItemId){
        // The returned list is appended to below, so it must be mutable.
        List<QFilter> qFilters = PermissionUtil.getPermissionQFilter("cadm_appointissue", userId, permItemId);
        // An empty statusList adds no status condition, so bills in every status pass.
        if (!CollectionUtils.isEmpty(statusList)) {
            QFilter qFilter = new QFilter(
                    "issuestatus",
                    "in",
                    statusList
            );
            qFilters.add(qFilter);
        }
        // 只查询当前用户为办理人的数据
        QFilter userFilter = new QFilter("handler.fbasedataid_id", "in", userId);
        qFilters.add(userFilter);
        // 增加过滤条件，只查询任命状态不为“待任命”数据
        QFilter appointStatusQFilter = new QFilter(
                "nominatebill.appointstatus",
                "!=",
                AppointStatusEnum.WAIT_APPOINT.getVal()
        );
        qFilters.add(appointStatusQFilter);

        return ISSUE_BILL_REPOSITORY.queryOriginalArray(selectProperties, qFilters.toArray(new QFilter[0]));
    }
}
