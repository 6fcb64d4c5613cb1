/*
 * Manages review bills (cadm_reviewbill), each tied to one nominate bill and one matched activity,
 * along with the cooperation help bills handled through ReviewHelpBillEntityService. When a
 * nominate bill is submitted, its review bill is created or reused in not-triggered status.
 * triggerBill then moves it to awaiting review with new handlers, an instance id and an SLA
 * deadline. It switches to in-review as cooperation rates are recomputed, and it is marked deleted
 * or terminated when the nomination is withdrawn or the activity stops. Most lookups key on the
 * nominatebill field and ignore deleted bills. The termination and discard paths change statuses,
 * send template messages through BosMessageService to handlers or cooperators, and persist the
 * bills in batches.
 */
package kd.tdc.cadm.bussiness.domain.review.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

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
import kd.tdc.cadm.bussiness.domain.nominate.enums.AppointStatusEnum;
import kd.tdc.cadm.bussiness.domain.nominate.service.ActivityBillCommonDomainService;
import kd.tdc.cadm.bussiness.domain.nominate.service.IActivityBillCommonService;
import kd.tdc.cadm.bussiness.domain.review.enmus.CoopStatusEnum;
import kd.tdc.cadm.bussiness.domain.review.enmus.ReviewStatusEnum;
import kd.tdc.cadm.bussiness.domain.review.entityservice.ReviewHelpBillEntityService;
import kd.tdc.cadm.bussiness.util.PermissionUtil;
import kd.tdc.cadm.bussiness.util.UrlBuilder;

/**  
 *
 * 描述: 评价单领域服务
 */
public class ReviewBillDomainService implements IActivityBillCommonService {

    private static final Log LOG = LogFactory.getLog(ReviewBillDomainService.class);

    /**
     * 评价单仓库 - HR基础服务
     */
    private static final HRBaseServiceHelper REVIEW_BILL_REPOSITORY = new HRBaseServiceHelper("cadm_reviewbill");

    /**
     * 活动单据通用领域服务
     */
    private static final ActivityBillCommonDomainService BILL_COMMON_DOMAIN_SERVICE = ServiceFactory.getService(ActivityBillCommonDomainService.class);

    /**
     * Entity service for review help bills; every help-bill query, status change and batch update
     * in this class goes through it.
     */
    private static final ReviewHelpBillEntityService REVIEW_HELP_BILL_ENTITY_SERVICE = ServiceFactory.getService(ReviewHelpBillEntityService.class);

    /**
     * 初始化评价单相关信息
     *
     * @param nominateBill 提名单
     * @return 保存后的评价单
     */
    @Override
    public DynamicObject initAfterSubmitNominateBill(DynamicObject nominateBill, long matchActivityId,
                                                     List<Long> handlers, int sla) {
        long nominateId = nominateBill.getLong("id");

        // 可能为作废重新提交，查找存在的单子。存在则直接仍使用它
        QFilter nominateFilter = new QFilter("nominatebill", "=", nominateId);
        // Together with the nominate filter, this limits the lookup to one nominate bill within
        // one matched activity; deleted bills are excluded, so only a live bill is reused.
        QFilter matchActFilter = new QFilter("matchactv", "=", matchActivityId);
        QFilter nonDelFilter = new QFilter("reviewstatus", "not in", ReviewStatusEnum.DEL.getReviewStatus());

        // The selected fields are the same fields that are set on the bill below.
        DynamicObject reviewBill = REVIEW_BILL_REPOSITORY.queryOne(
                "id,handler,reviewstatus,nominatebill,matchactv,billno,person,org,creator,sla",
                new QFilter[]{nominateFilter, matchActFilter, nonDelFilter});

        // When no live bill exists, a blank bill of the same entity is used, so new and reused
        // bills follow the same set-and-save path.
        if (HRObjectUtils.isEmpty(reviewBill)) {
            reviewBill = REVIEW_BILL_REPOSITORY.generateEmptyDynamicObject();
        }

        // Whether new or reused, the bill is reset to not-triggered; triggerBill later moves it to
        // awaiting review.
        reviewBill.set("reviewstatus", ReviewStatusEnum.NOT_TRIGGER.getReviewStatus());
        reviewBill.set("nominatebill", nominateId);
        reviewBill.set("matchactv", matchActivityId);
        reviewBill.set("billno", nominateBill.get("billno"));
        reviewBill.set("person", nominateBill.get("person"));
        reviewBill.set("org", nominateBill.get("org"));
        // Uses the current user id, or 1 when the request context reports 0.
        reviewBill.set("creator", RequestContext.get().getCurrUserId() == 0 ? 1 : RequestContext.get().getCurrUserId());
        reviewBill.set("sla", sla);

        // 设置经办人
        BILL_COMMON_DOMAIN_SERVICE.setActivityBillHandler(reviewBill, handlers);

        REVIEW_BILL_REPOSITORY.saveOne(reviewBill);
        return reviewBill;
    }

    /**
     * 触发评价单变更至待评价
     *
     * @param nominateId 提名任命单id
     * @param activityId 评价活动id
     */
    @Override
    public DynamicObject triggerBill(Long nominateId, Long activityId, Long instanceId, List<Long> approverIds) {
        // Uses the same nominate/activity pairing as initAfterSubmitNominateBill, so it finds the
        // bill that method saved.
        QFilter nominateIdFilter = new QFilter("nominatebill", "=", nominateId);
        QFilter actIdFilter = new QFilter("matchactv", "=", activityId);
        QFilter notDelFilter = new QFilter("reviewstatus", "!=", ReviewStatusEnum.DEL.getReviewStatus());

        DynamicObject reviewBill = REVIEW_BILL_REPOSITORY.queryOne(
                "id,billno,billstatus,auditstatus,reviewstatus,createtime,handler,instanceid,deadline,sla",
                new QFilter[]{nominateIdFilter, actIdFilter,notDelFilter});

        // With no live bill, it logs an error and returns the empty lookup result; nothing is
        // written.
        if (HRObjectUtils.isEmpty(reviewBill)) {
            LOG.error("trigger# non reviewBill to be trigger,  nominateId is {}, activityId is {}", nominateId,
                    activityId);
            return reviewBill;
        }

        // billstatus and auditstatus are set to "A", and the review status moves to awaiting
        // review.
        reviewBill.set("billstatus", "A");
        reviewBill.set("auditstatus", "A");
        reviewBill.set("reviewstatus", ReviewStatusEnum.BE_REVIEW.getReviewStatus());
        // createtime is overwritten with the trigger time, and the deadline below is counted from
        // that same instant.
        Date nowDate = new Date();
        reviewBill.set("createtime", nowDate);
        int sla = reviewBill.getInt("sla");
        // sla is added as hours, so an sla of 48 triggered at 10:00 Monday gives a deadline of
        // 10:00 Wednesday; an sla of 0 leaves any deadline already on the bill unchanged.
        if (sla != 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(nowDate);
            cal.add(Calendar.HOUR, sla);
            reviewBill.set("deadline", cal.getTime());
        }

        // 更新经办人为转换后的审批人
        BILL_COMMON_DOMAIN_SERVICE.setActivityBillHandler(reviewBill, approverIds);

        reviewBill.set("instanceid", instanceId);

        REVIEW_BILL_REPOSITORY.updateDataOne(reviewBill);
        return reviewBill;
    }

    /**
     * 更新单据状态至未触发
     *
     */
    @Override
    public DynamicObject updatedToNotTrigger(Long nominateId) {
        // Matches on the nominate bill, skipping deleted bills, with no activity filter.
        QFilter[] filters = {new QFilter("nominatebill", "=", nominateId), new QFilter("reviewstatus", "!=", ReviewStatusEnum.DEL.getReviewStatus())};
        // Only reviewstatus and id are loaded, because the status is the only field this method
        // changes.
        DynamicObject nextBill = REVIEW_BILL_REPOSITORY.queryOne("reviewstatus, id", filters);

        if (!HRObjectUtils.isEmpty(nextBill)) {
            nextBill.set("reviewstatus", ReviewStatusEnum.NOT_TRIGGER.getReviewStatus());
            REVIEW_BILL_REPOSITORY.saveOne(nextBill);
        }

        // Returns the updated bill, or the empty lookup result when no live bill exists.
        return nextBill;
    }

    /**
     * 判断是否允许撤销提交
     *
     */
    @Override
    public Tuple<Boolean, String> judgeEnableUnSubmit(Long nominateId) {
        QFilter[] filters = {new QFilter("nominatebill", "=", nominateId), new QFilter("reviewstatus", "!=", ReviewStatusEnum.DEL.getReviewStatus())};
        DynamicObject nextBill = REVIEW_BILL_REPOSITORY.queryOriginalOne("id,reviewstatus", filters);

        // A missing bill maps to an empty status, which fails the check below just like any other
        // status.
        String status = HRObjectUtils.isEmpty(nextBill) ? "" : nextBill.getString("reviewstatus");

        // Unsubmit is allowed only while the bill is awaiting review; not-triggered, in-review,
        // submitted or terminated bills are refused with a localized message.
        if (!HRStringUtils.equals(status, ReviewStatusEnum.BE_REVIEW.getReviewStatus())) {
            return Tuple
                    .create(
                            Boolean.FALSE,
                            ResManager
                                    .loadKDString("操作失败。仅可撤销评议状态为“待评议”的数据。","ReviewBillDomainService_0",
                                            "tdc-cadm-business", new Object[0]));
        }
        // Success carries an empty message.
        return Tuple.create(Boolean.TRUE, "");
    }

    /**
     * 更新协作完成率，待评议时修改评议状态为评议中
     *
     * @param reviewId 评价单id
     */
    public void updateReviewStatusAndRate(Long reviewId) {
        // Loads the bill by primary key, with its status, rate fields and the coopstatus of each
        // cooperation entry.
        DynamicObject review = REVIEW_BILL_REPOSITORY.queryOne(
                "reviewstatus,coopcomprate,reviewpassrate,"
                        + "cooperateentry.coopstatus,cooperateentry.revresult,"
                        + "coopershowentry.coopstatusshow",
                reviewId);
        // An unknown id leaves nothing to update.
        if (HRObjectUtils.isEmpty(review)) {
            return;
        }
        // 根据协作分录中未作废协作的处理情况算出完成率
        DynamicObjectCollection cooperateentry = review.getDynamicObjectCollection("cooperateentry");
        int submitCooperate = 0;
        int totalNum = 0;
        for (DynamicObject entry : cooperateentry) {
            // Discarded cooperations count toward neither the total nor the processed count.
            if (HRStringUtils.equals(entry.getString("coopstatus"), CoopStatusEnum.DISCARD.getVal())) {
                continue;
            }
            totalNum++;
            if (HRStringUtils.equals(entry.getString("coopstatus"), CoopStatusEnum.PROCESSED.getVal())) {
                submitCooperate++;
            }
        }

        // The percentage is truncated, not rounded: 2 processed out of 3 live entries gives
        // 2/3*100 = 66.67, stored as "66%"; with no live entries the rate is "0%" and no division
        // happens.
        int coopcomprateInt = totalNum == 0 ? 0 : (int)((float)submitCooperate / totalNum * 100);
        String coopcomprate = coopcomprateInt + "%";
        review.set("coopcomprate", coopcomprate);
        // Only an awaiting-review bill advances to in-review; any other status is kept, while the
        // rate is still refreshed.
        boolean judgeReviewStatus = HRStringUtils.equals(review.getString("reviewstatus"), ReviewStatusEnum.BE_REVIEW.getReviewStatus());
        if (judgeReviewStatus){
            review.set("reviewstatus", ReviewStatusEnum.IN_REVIEW.getReviewStatus());
        }
        REVIEW_BILL_REPOSITORY.updateDataOne(review);
    }

    /**
     * 根据评价单id校验评议协助单是否存在
     *
     * @param reviewBillId 评价单id
     */
    public void isExistsByReviewId(Long reviewBillId) {
        // The check is delegated entirely to the help-bill entity service; this method itself
        // returns nothing.
        REVIEW_HELP_BILL_ENTITY_SERVICE.isExistsByReviewId(reviewBillId);
    }

    /**
     * 根据评价单id查询原始评价单
     * @param selectProperties 选择字段
     * @param pkIds ids
     * @return 评价单数组
     */
    public DynamicObject[] queryOriginalReviewBillById(String selectProperties, List<Long> pkIds) {
        QFilter idFilter = new QFilter("id", "in", pkIds);
        return REVIEW_BILL_REPOSITORY.queryOriginalArray(selectProperties, new QFilter[]{idFilter});
    }

    /**
     * 根据评价单id查询评价单集合
     *
     * @param selectProperties 选择字段
     * @param pkIds ids
     * @return 评价单数组
     */
    public DynamicObject[] queryReviewBillById(String selectProperties, List<Long> pkIds) {
        QFilter idFilter = new QFilter("id", "in", pkIds);
        return REVIEW_BILL_REPOSITORY.query(selectProperties, new QFilter[] {idFilter});
    }

    /**
     * Returns bills whose id is in pkIds and whose status matches any of the given statuses,
     * loading only the id field.
     */
    public DynamicObject[] queryReviewBillByIdAndStatus(List<ReviewStatusEnum> reviewStatusEnumList, List<Long> pkIds) {
        QFilter idFilter = new QFilter("id", "in", pkIds);
        // Each enum is mapped to its stored status code, because the filter compares against the
        // reviewstatus values.
        QFilter statusFilter = new QFilter("reviewstatus", "in",reviewStatusEnumList.stream().map(ReviewStatusEnum::getReviewStatus).collect(Collectors.toList()));
        return REVIEW_BILL_REPOSITORY.query("id", new QFilter[] {idFilter,statusFilter});
    }



    /**
     * 根据id查询评议协助单集合
     *
     * @param selectProperties 选择字段
     * @param pkIds id
     * @return 评议协助单数组
     */
    public DynamicObject[] queryOriginalReviewHelpBillById(String selectProperties, List<Long> pkIds) {
        return REVIEW_HELP_BILL_ENTITY_SERVICE.queryOriginalReviewHelpBillById(selectProperties, pkIds);
    }

    /**
     * 根据id查询评价单
     *
     * @param selectProperties 选择字段
     * @param pkId id
     * @return 评价单
     */
    public DynamicObject queryOne(String selectProperties, Object pkId) {
        return REVIEW_BILL_REPOSITORY.queryOne(selectProperties, pkId);
    }

    /**
     * 根据提名单id查询评价单
     *
     * @param selectProperties 选择字段
     * @param nominateId 提名单id
     * @return 评价单
     */
    public DynamicObject queryOneByNominateId(String selectProperties, long nominateId) {
        // As in the other nominate lookups, deleted bills are skipped; no activity filter is
        // applied here.
        QFilter nominateIdFilter = new QFilter("nominatebill", "=", nominateId);
        QFilter notDelFilter = new QFilter("reviewstatus", "!=", ReviewStatusEnum.DEL.getReviewStatus());
        return REVIEW_BILL_REPOSITORY.queryOne(selectProperties, new QFilter[]{nominateIdFilter, notDelFilter});
    }

    /**
     * 修改评议状态
     *
     * @param reviewBillId 评价单id
     */
    public void updateReviewStatus(Long reviewBillId) {
        REVIEW_HELP_BILL_ENTITY_SERVICE.updateReviewStatus(reviewBillId);
    }

    /**
     * 更新单据发送消息时间
     *
     * @param entryId 分录id
     */
    public void updateSendMsgTime(Long entryId) {
        REVIEW_HELP_BILL_ENTITY_SERVICE.updateSendMsgTime(entryId);
    }

    /**
     * 更新评价单为已删除
     *
     * @param nominateId 提名单id
     * @param activityId 评价活动id
     */
    @Override
    public Tuple<DynamicObject, Boolean> updateAfterUnSubmitNominate(Long nominateId, Long activityId) {
        // Looks up the live bill for this nominate bill and activity, as triggerBill does.
        QFilter nominateIdFilter = new QFilter("nominatebill", "=", nominateId);
        QFilter actIdFilter = new QFilter("matchactv", "=", activityId);
        QFilter notDeleteFilter = new QFilter("reviewstatus", "!=", ReviewStatusEnum.DEL.getReviewStatus());

        DynamicObject reviewBill =
                REVIEW_BILL_REPOSITORY.queryOne("id,billno,reviewstatus,instanceid,handler",
                        new QFilter[]{nominateIdFilter, actIdFilter, notDeleteFilter});
        Boolean needSendMsg = Boolean.FALSE;
        // A bill still in not-triggered status is left unchanged and needs no message; any other
        // live bill is marked deleted and flagged for notification.
        if ((reviewBill != null)
                && !ReviewStatusEnum.NOT_TRIGGER.getReviewStatus().equals(reviewBill.getString("reviewstatus"))) {
            needSendMsg = Boolean.TRUE;
            reviewBill.set("reviewstatus", ReviewStatusEnum.DEL.getReviewStatus());
            REVIEW_BILL_REPOSITORY.updateDataOne(reviewBill);
        }


        // The bill in the tuple is null when none matched; the flag is TRUE only when a bill was
        // marked deleted.
        return Tuple.create(reviewBill, needSendMsg);
    }

    /**
     * 解散 / 终止评价活动
     *
     * @param appointBillIds 任命单id集合
     * @return 解散成功集合
     */
    @Override
    public List<DynamicObject> fireTerminateActivity(List<Long> appointBillIds) {
        // Collects only bills that were terminated and had handlers to notify.
        List<DynamicObject> terminateSuccessActivityBills = new ArrayList<>(10);

        QFilter nominateIdQFilters = new QFilter("nominatebill", "in", appointBillIds);

        // Queries by nominate bill only, with no status filter; the status check inside the loop
        // decides which bills change.
        DynamicObject[] reviewBills = REVIEW_BILL_REPOSITORY.query(
                "id,billstatus,auditstatus,reviewstatus,modifier,modifytime,nominatebill,handler,instanceid",
                new QFilter[]{nominateIdQFilters});

        // Only bills awaiting review or in review can be terminated.
        List<String> canTerminatedStatusList = Lists.newArrayList(ReviewStatusEnum.BE_REVIEW.getReviewStatus(),
                ReviewStatusEnum.IN_REVIEW.getReviewStatus());

        if (!HRArrayUtils.isEmpty(reviewBills)) {
            // One timestamp and one user id are shared by every bill changed in this call.
            Date date = new Date();
            long currUserId = RequestContext.get().getCurrUserId();
            // A return inside this lambda moves on to the next bill; it does not leave the method.
            Arrays.stream(reviewBills).forEach(reviewBill -> {
                String reviewStatus = reviewBill.getString("reviewstatus");

                if (!canTerminatedStatusList.contains(reviewStatus)) {
                    return;
                }

                // 更新单据为终止状态
                reviewBill.set("billstatus", "F");
                reviewBill.set("auditstatus", "F");
                reviewBill.set("reviewstatus", ReviewStatusEnum.TERMINATED.getReviewStatus());
                reviewBill.set("modifytime", date);
                reviewBill.set("modifier", currUserId);

                Long reviewBillId = reviewBill.getLong("id");

                // 记录要发送消息的人员信息
                List<Long> handlerIds = BILL_COMMON_DOMAIN_SERVICE.getActivityHandlerIds(reviewBill, "handler");

                // Reads the id of the referenced nominate bill, which is passed to the message.
                long nominateId = reviewBill.getLong("nominatebill.id");

                // A terminated bill without handlers keeps its new status for the batch update
                // below, but it gets no message and is left out of the returned list.
                if (CollectionUtils.isEmpty(handlerIds)) {
                    return;
                }

                // The message links to the review bill form opened on this bill's id.
                String contentUrl = new UrlBuilder(UrlService.getDomainContextUrl(), "cadm_reviewbill")
                        .setParameter("formPkId", String.valueOf(reviewBillId)).builder();

                BosMessageService.sendTemplateMessage(contentUrl, handlerIds, nominateId, "cadm_reviewbill",
                        "cadm_stop", reviewBillId);

                terminateSuccessActivityBills.add(reviewBill);
            });

            // Ids of every queried bill, terminated or not, are passed on to help-bill
            // termination.
            List<Long> reviewIds = Arrays.stream(reviewBills).map(reviewBill -> reviewBill.getLong("id")).collect(Collectors.toList());

            // 终止评议协助表待处理状态数据
            this.terminateUnHandledReviewCoop(reviewIds, CoopStatusEnum.TERMINATE, "cadm_pyzz");

            // All queried bills, including those skipped by the status check, go to one batch
            // update, which runs after the messages have been sent.
            REVIEW_BILL_REPOSITORY.update(reviewBills);
        }

        return terminateSuccessActivityBills;
    }

    /**
     * 根据提名单id查询经办人字段
     *
     * @param  nominateId 提名单id
     * @return 经办人字段
     */
    @Override
    public DynamicObject queryActHandlerByNominateId(Long nominateId) {
        // Loads only the handler field of the live bill for the nominate bill.
        return queryOneByNominateId("handler", nominateId);
    }

    /**
     * 终止或作废评议协助表数据并发送消息通知
     *
     * @param reviewIds 评议ids
     * @param coopStatusEnum 协助状态
     * @param msgTempNumber 消息模板编码
     */
    public void terminateUnHandledReviewCoop(List<Long> reviewIds, CoopStatusEnum coopStatusEnum, String msgTempNumber) {
        QFilter reviewIdFilter = new QFilter("review", "in", reviewIds);

        // TERMINATE fetches only help bills that are still waiting; any other status fetches every
        // help bill that is not already discarded.
        QFilter coopStatusFilter = coopStatusEnum == CoopStatusEnum.TERMINATE ? new QFilter("coopstatus", "=", CoopStatusEnum.WAIT.getVal())
                                                                              : new QFilter("coopstatus", "!=", CoopStatusEnum.DISCARD.getVal());

        DynamicObject[] helpBills = REVIEW_HELP_BILL_ENTITY_SERVICE.query(
                "id,nominatebill,cooperater,coopstatus,modifier,modifytime",
                new QFilter[]{reviewIdFilter, coopStatusFilter});

        if (!HRArrayUtils.isEmpty(helpBills)) {
            Date currDate = new Date();

            long currUserId = RequestContext.get().getCurrUserId();
            DynamicObjectCollection helpBillColl = new DynamicObjectCollection();
            for (DynamicObject helpBill : helpBills) {
                // For DISCARD, every fetched help bill is processed; for other statuses, only
                // waiting ones are, which for TERMINATE is every fetched bill.
                boolean isDiscard = coopStatusEnum == CoopStatusEnum.DISCARD;
                if (isDiscard || CoopStatusEnum.WAIT.getVal().equals(helpBill.getString("coopstatus"))) {
                    // The help bill's single cooperator is the only recipient of the message.
                    List<Long> userIds = Lists.newArrayList(helpBill.getLong("cooperater.id"));
                    Long nominateId = helpBill.getLong("nominatebill.id");
                    Long helpBillId = helpBill.getLong("id");

                    // 发送消息通知
                    String contentUrl = new UrlBuilder(UrlService.getDomainContextUrl(), "cadm_reviewhelpbill")
                            .setParameter("formPkId", String.valueOf(helpBillId)).builder();
                    BosMessageService.sendTemplateMessage(contentUrl, userIds, nominateId, "cadm_reviewhelpbill",
                            msgTempNumber, helpBillId);

                    // 修改单据协作状态
                    helpBill.set("coopstatus", coopStatusEnum.getVal());
                    helpBill.set("modifier", currUserId);
                    helpBill.set("modifytime", currDate);

                    // 单据集合用于批量更新
                    helpBillColl.add(helpBill);
                }
            }

            // The batch update runs only when at least one help bill was changed.
            if (helpBillColl.isEmpty() == false) {
                REVIEW_HELP_BILL_ENTITY_SERVICE.update(helpBillColl.toArray(new DynamicObject [helpBillColl.size()]));
            }
        }
    }

    /**
     * 更新评价单
     *
     * @param reviewBills 评价单集合
     */
    public void update(DynamicObject[] reviewBills) {
        REVIEW_BILL_REPOSITORY.update(reviewBills);
    }

    /**
     * 查询完成状态的评价单
     *
     * @param selectProperties 选择字段id etc
     * @param nominateId 提名单id
     * @return 评价单对象
     */
    public DynamicObject getCompleteOneByNominateId(String selectProperties, long nominateId) {
        // Returns the bill only once its results are submitted; bills in any other status, deleted
        // ones included, do not match.
        QFilter nominateIdFilter = new QFilter("nominatebill", "=", nominateId);
        QFilter completeFilter = new QFilter("reviewstatus", "=", ReviewStatusEnum.RESULT_SUBMITTED.getReviewStatus());
        return REVIEW_BILL_REPOSITORY.queryOne(selectProperties, new QFilter[]{nominateIdFilter, completeFilter});
    }

    /**
     * 根据权限项获取有权限的评价单据行
     *
     * @param selectProperties  选择字段
     * @param userId 用户ID
     * @param statusList 状态集合
     * @param permItemId 权限项ID
     * @return 权限范围内的评价单据行集合
     */
    public DynamicObject[] queryByPermission(String selectProperties, long userId, List<String> statusList, String
            permItemId) {
        // Starts from the permission filters for this user and permission item, then the filters
        // below are added to that same list.
        List<QFilter> qFilters = PermissionUtil.getPermissionQFilter("cadm_reviewbill", userId,
                permItemId);
        // A null or empty statusList leaves the status unrestricted.
        if (!CollectionUtils.isEmpty(statusList)) {
            QFilter qFilter = new QFilter("reviewstatus", "in", statusList);
            qFilters.add(qFilter);
        }
        // Keeps only bills where the user is one of the handlers.
        QFilter userFilter = new QFilter("handler.fbasedataid_id", "in", userId);
        qFilters.add(userFilter);
        // Excludes bills whose nominate bill is still waiting to be appointed.
        QFilter appointStatusQFilter = new QFilter("nominatebill.appointstatus", "!=", AppointStatusEnum.WAIT_APPOINT.getVal());
        qFilters.add(appointStatusQFilter);
        return REVIEW_BILL_REPOSITORY.queryOriginalArray(selectProperties, qFilters.toArray(new QFilter[0]));
    }

}
