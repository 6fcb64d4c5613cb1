/*
 * Manages examination bills (cadm_examinebill), one kind of activity bill in a nomination flow,
 * through the common activity bill contract. When a nominate bill is submitted, its examination
 * bill is created or reset to not-triggered. It is later triggered with an approval instance,
 * handlers and a deadline, and it can be reset, marked deleted on withdrawal, rejected back to
 * not-triggered, or terminated with a message to its handlers. Most lookups match on the nominate
 * bill and skip bills in the deleted status. Handlers are written and read through the shared
 * activity bill service, while exam plans, result plans and examination coop items are handled by
 * their own services.
 */
package kd.tdc.cadm.bussiness.domain.examine.service;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.external.BosMessageService;
import kd.tdc.cadm.bussiness.domain.examine.entityservice.ExamPlanEntityService;
import kd.tdc.cadm.bussiness.domain.examine.entityservice.ExamResultPlanEntityService;
import kd.tdc.cadm.bussiness.domain.examine.enums.ExamCoopStatusEnum;
import kd.tdc.cadm.bussiness.domain.examine.enums.ExamineStatusEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.AppointStatusEnum;
import kd.tdc.cadm.bussiness.domain.nominate.service.ActivityBillCommonDomainService;
import kd.tdc.cadm.bussiness.domain.nominate.service.IActivityBillCommonService;
import kd.tdc.cadm.bussiness.util.PermissionUtil;
import kd.tdc.cadm.bussiness.util.UrlBuilder;

public class ExamineBillDomainService implements IActivityBillCommonService {

    private static final Log LOG = LogFactory.getLog(ExamineBillDomainService.class);
    private static final HRBaseServiceHelper EXAMINE_BILL_REPOSITORY = new HRBaseServiceHelper("cadm_examinebill");
    /**
     * The collaborating services are resolved once at class load and shared by every call.
     */
    private static final ActivityBillCommonDomainService BILL_COMMON_DOMAIN_SERVICE = ServiceFactory.getService(ActivityBillCommonDomainService.class);
    private static final ExamineCoopDomainService EXAMINE_COOP_SERVICE = ServiceFactory.getService(ExamineCoopDomainService.class);
    private static final ExamPlanEntityService EXAM_PLAN_ENTITY_SERVICE = ServiceFactory.getService(ExamPlanEntityService.class);
    private static final ExamResultPlanEntityService EXAM_RESULT_PLAN_ENTITY_SERVICE = ServiceFactory.getService(ExamResultPlanEntityService.class);

    /**
     * 初始化
     *
     * @param nominateBill   提名单
     * @param matchActivityId 匹配活动id
     * @param handlers       办理人
     * @param sla            sla
     * @return 考察单
     */
    @Override
    public DynamicObject initAfterSubmitNominateBill(DynamicObject nominateBill, long matchActivityId, List<Long> handlers,
                                                     int sla) {
        // Nominate bill, matched activity and non-deleted status together identify the one bill
        // this activity owns, so submitting again reuses that bill instead of adding a duplicate.
        long nominateId = nominateBill.getLong("id");
        QFilter nominateFilter = new QFilter("nominatebill", QCP.equals, nominateId);
        QFilter matchActvFilter = new QFilter("matchactv", QCP.equals, matchActivityId);
        QFilter nonDelFilter = new QFilter("examinestatus", QCP.not_equals, ExamineStatusEnum.DEL.getNumber());
        LOG.info("init# query examine start");
        DynamicObject examine = EXAMINE_BILL_REPOSITORY.queryOne("examinestatus,nominatebill,matchactv,billno,createtime,org,creator,person,handler,billstatus,auditstatus,sla",
                                                                 new QFilter[]{nominateFilter, matchActvFilter, nonDelFilter});
        if (Objects.isNull(examine)) {
            examine = EXAMINE_BILL_REPOSITORY.generateEmptyDynamicObject();
        }
        // Both new and reused bills start as not triggered, and their creation time is reset to
        // now. The bill number, org and person are copied from the nominate bill, and billstatus
        // and auditstatus are set back to "A".
        examine.set("examinestatus", ExamineStatusEnum.NOT_TRIGGER.getNumber());
        examine.set("nominatebill", nominateId);
        examine.set("matchactv", matchActivityId);
        examine.set("billno", nominateBill.getString("billno"));
        examine.set("createtime", new Date());
        examine.set("org", nominateBill.getLong("org.id"));
        examine.set("creator", RequestContext.get().getCurrUserId());
        examine.set("billstatus", "A");
        examine.set("auditstatus", "A");
        examine.set("sla", sla);
        examine.set("person", nominateBill.getLong("person.id"));

        // 办理人
        BILL_COMMON_DOMAIN_SERVICE.setActivityBillHandler(examine, handlers);

        // 保存
        EXAMINE_BILL_REPOSITORY.save(new DynamicObject[]{ examine });
        LOG.info("init# save examine end");
        return examine;
    }

    /**
     * 触发
     *
     * @param nominateId 提名单
     * @param activityId 匹配活动id
     * @param instanceId 流程实例id
     * @param approverIds 办理人id集合
     * @return 考察单
     */
    @Override
    public DynamicObject triggerBill(Long nominateId, Long activityId, Long instanceId, List<Long> approverIds) {
        // Finds the bill that initAfterSubmitNominateBill stored for this nominate bill and
        // activity, so that method must have run first.
        QFilter nominateIdFilter = new QFilter("nominatebill", QCP.equals, nominateId);
        QFilter actvIdFilter = new QFilter("matchactv", QCP.equals, activityId);
        QFilter notDelFilter = new QFilter("examinestatus", QCP.not_equals, ExamineStatusEnum.DEL.getNumber());
        LOG.info("trigger# query examine start");
        DynamicObject examine = EXAMINE_BILL_REPOSITORY.queryOne("billno,auditstatus,billstatus,examinestatus,createtime,handler,instanceid,deadline,sla",
                                                                 new QFilter[]{nominateIdFilter, actvIdFilter, notDelFilter});
        LOG.info("trigger# query examine end");
        // Without an initialized bill, nothing is saved and the caller receives null.
        if (Objects.isNull(examine)) {
            LOG.error("trigger# non examine to be trigger,  nominateId is {}, activityId is {}", nominateId, activityId);
            return null;
        }

        // The status depends on whether the bill already has coop items that are not discarded.
        boolean isExistsCoopNotDiscard = EXAMINE_COOP_SERVICE.isExistsCoopNotDiscard(examine.getLong("id"));
        //存在未作废的考察子项时为“考察中”，否则为“待考察”
        if (isExistsCoopNotDiscard) {
            examine.set("examinestatus", ExamineStatusEnum.IN_EXAMINE.getNumber());
        } else {
            examine.set("examinestatus", ExamineStatusEnum.TO_BE_EXAMINE.getNumber());
        }
        examine.set("auditstatus", "A");
        examine.set("billstatus", "A");
        Date nowDate = new Date();
        examine.set("createtime", nowDate);

        // 截止日期
        int sla = examine.getInt("sla");
        // sla counts hours from the trigger time; for example, sla 24 at 09:00 gives a deadline of
        // 09:00 the next day. With sla 0, no deadline is written and any earlier value stays.
        if (sla != 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(nowDate);
            cal.add(Calendar.HOUR, sla);

            examine.set("deadline", cal.getTime());
        }

        // 办理人
        BILL_COMMON_DOMAIN_SERVICE.setActivityBillHandler(examine, approverIds);

        // 设置审批流实例id
        examine.set("instanceid", instanceId);

        // 保存
        EXAMINE_BILL_REPOSITORY.save(new DynamicObject[]{ examine });
        LOG.info("trigger# save examine end");
        return examine;
    }

    /**
     * Resets the bill to not triggered and saves it only when one is found.
     */
    @Override
    public DynamicObject updatedToNotTrigger(Long nominateId) {
        QFilter[] filters = new QFilter[]{ new QFilter("nominatebill", QCP.equals, nominateId), new QFilter("examinestatus", QCP.not_equals, ExamineStatusEnum.DEL.getNumber()) };
        // This looks up by nominate bill, skipping deleted bills, without the activity filter used
        // elsewhere. Null is returned when nothing matches.
        DynamicObject nextBill = EXAMINE_BILL_REPOSITORY.queryOne("examinestatus, id", filters);

        // 修改考察单状态为：未触发
        if (!HRObjectUtils.isEmpty(nextBill)) {
            nextBill.set("examinestatus", ExamineStatusEnum.NOT_TRIGGER.getNumber());
            EXAMINE_BILL_REPOSITORY.saveOne(nextBill);
        }
        return nextBill;
    }

    @Override
    public Tuple<Boolean, String> judgeEnableUnSubmit(Long nominateId) {
        // The activity is not part of this match, so any non-deleted examination bill of the
        // nominate bill counts.
        QFilter[] filters = new QFilter[]{ new QFilter("nominatebill", QCP.equals, nominateId), new QFilter("examinestatus", QCP.not_equals, ExamineStatusEnum.DEL.getNumber()) };
        DynamicObject nextBill = EXAMINE_BILL_REPOSITORY.queryOriginalOne("id,examinestatus", filters);
        // With no bill, status is empty, which fails the comparison below, so withdrawal is
        // refused with the same message.
        String status = HRObjectUtils.isEmpty(nextBill) ? "" : nextBill.getString("examinestatus");

        //非待考察状态不可撤销
        if (!HRStringUtils.equals(status, ExamineStatusEnum.TO_BE_EXAMINE.getNumber())) {
            return Tuple.create(Boolean.FALSE, ResManager.loadKDString("操作失败。仅可撤销考察状态为“待考察”的数据。",
                                                                       "ExamineBillDomainService_0",
                                                                       "tdc-cadm-business", new Object[0]));
        }
        return Tuple.create(Boolean.TRUE, "");
    }

    /**
     * 驳回之后修改状态
     *
     * @param examineBills 考察单
     */
    public void rejectBill(DynamicObject[] examineBills) {
        Arrays.stream(examineBills).forEach(bill -> {
            bill.set("examinestatus", ExamineStatusEnum.NOT_TRIGGER.getNumber());
        });
        EXAMINE_BILL_REPOSITORY.update(examineBills);
    }

    /**
     * Returns every non-deleted bill of the nominate bill, for any activity.
     */
    public DynamicObject[] queryOriginalOneByNominateId(String selectProperties, long nominateId) {
        QFilter nominateIdFilter = new QFilter("nominatebill", QCP.equals, nominateId);
        QFilter notDelFilter = new QFilter("examinestatus", QCP.not_equals, ExamineStatusEnum.DEL.getNumber());
        return EXAMINE_BILL_REPOSITORY.queryOriginalArray(selectProperties,
                                                          new QFilter[]{
                                                                  nominateIdFilter, notDelFilter
                                                          });
    }

    public DynamicObject queryExamPlanByExamPlanId(String selectProperties, Long id) {
        return EXAM_PLAN_ENTITY_SERVICE.queryExamPlanById(selectProperties, id);
    }

    public DynamicObject[] queryExamPlanEntryById(String selectProperties, Long id) {
        return EXAM_PLAN_ENTITY_SERVICE.queryExamPlanEntryById(selectProperties, id);
    }

    /**
     * Writes into the bill the share of coop items that have a handler, as a percentage with one
     * decimal. The count is multiplied by 100 first, so with 2 of 3 items assigned, 200 / 3 rounds
     * half up to 66.7 and gives "66.7%".
     */
    public void updateExamCoopRatio(Long examineId, DynamicObject[] examCoops) {
        long handlerNum = Stream.of(examCoops).filter(examCoop -> Objects.nonNull(examCoop.get("handler"))).count() * 100;

        // 使用BigDecimal计算百分比并保留一位小数点
        BigDecimal ratio = BigDecimal.ZERO;
        // If no item has a handler, including when the array is empty, the division is skipped,
        // which also avoids dividing by zero, and the result is "0%".
        if (handlerNum != 0){
            ratio = new BigDecimal(handlerNum).divide(new BigDecimal(examCoops.length), 1, BigDecimal.ROUND_HALF_UP);
        }
        String ratioStr = ratio.toString() + "%";
        DynamicObject examineBill = EXAMINE_BILL_REPOSITORY.queryOne("examcoopratio", examineId);
        // Removing ".0" drops a zero decimal, so 2 of 2 gives "100.0%", stored as "100%".
        examineBill.set("examcoopratio", ratioStr.replace(".0",""));
        EXAMINE_BILL_REPOSITORY.updateDataOne(examineBill);
    }

    public DynamicObject queryExamResultPlanByExamResultPlanId(String selectProperties, Long examResultPlanId) {
        return EXAM_RESULT_PLAN_ENTITY_SERVICE.queryExamResultPlanById(selectProperties, examResultPlanId);
    }

    /**
     * Returns the matched bill (null if none) together with a flag saying whether its handlers
     * need a message.
     */
    @Override
    public Tuple<DynamicObject, Boolean> updateAfterUnSubmitNominate(Long nominateId, Long activityId) {
        QFilter nominateIdFilter = new QFilter("nominatebill", QCP.equals, nominateId);
        QFilter actvIdFilter = new QFilter("matchactv", QCP.equals, activityId);
        QFilter notDeleteFilter = new QFilter("examinestatus", QCP.not_equals, ExamineStatusEnum.DEL.getNumber());
        LOG.info("trigger# query examine start");
        DynamicObject examine = EXAMINE_BILL_REPOSITORY.queryOne("billno,examinestatus,instanceid,handler",
                                                      new QFilter[]{nominateIdFilter, actvIdFilter, notDeleteFilter});
        Boolean needSendMsg = Boolean.FALSE;
        // A bill that was never triggered is left unchanged and no message is requested. Any other
        // bill is marked deleted so later lookups skip it.
        if (examine != null && !ExamineStatusEnum.NOT_TRIGGER.getNumber().equals(examine.getString("examinestatus"))) {
            needSendMsg = Boolean.TRUE;
            examine.set("examinestatus", ExamineStatusEnum.DEL.getNumber());
            EXAMINE_BILL_REPOSITORY.updateDataOne(examine);
        }
        return Tuple.create(examine, needSendMsg);
    }

    /**
     *  终止提名单关联的考察单
     * @param appointBillIds 任免单id
     * @return 终止成功并已发送消息的考察单列表
     */
    @Override
    public List<DynamicObject> fireTerminateActivity(List<Long> appointBillIds) {
        // The query is not filtered by status, so the status check in the loop decides which bills
        // are terminated.
        List<DynamicObject> terminateSuccessActivityBills = new ArrayList<>(10);

        // 查询考察单
        QFilter nominateIdQFilters = new QFilter("nominatebill", QCP.in, appointBillIds);
        DynamicObject[] examineBills = EXAMINE_BILL_REPOSITORY.query(
                "id," +
                        "billstatus," +
                        "auditstatus," +
                        "examinestatus," +
                        "modifier," +
                        "modifytime," +
                        "nominatebill," +
                        "handler," +
                        "instanceid", new QFilter[]{nominateIdQFilters});

        // 可以终止的考察状态
        List<String> canTerminatedStatusList = Lists.newArrayList(ExamineStatusEnum.TO_BE_EXAMINE.getNumber(), ExamineStatusEnum.IN_EXAMINE.getNumber());

        if (!HRArrayUtils.isEmpty(examineBills)) {
            // The timestamp and current user are taken once, so every bill terminated in this call
            // shares the same modify time and modifier.
            Date date = new Date();
            long currUserId = RequestContext.get().getCurrUserId();
            for (DynamicObject examineBill : examineBills) {
                String examineStatus = examineBill.getString("examinestatus");
                // Only bills waiting for or in examination are terminated; bills in other statuses
                // keep their values.
                if (canTerminatedStatusList.contains(examineStatus)) {
                    examineBill.set("billstatus","F");
                    examineBill.set("auditstatus", "F");
                    examineBill.set("examinestatus", ExamineStatusEnum.TERMINATED.getNumber());
                    examineBill.set("modifytime", date);
                    examineBill.set("modifier", currUserId);

                    Long examineBillId = examineBill.getLong("id");

                    // 通知办理人
                    List<Long> handlerIds = BILL_COMMON_DOMAIN_SERVICE.getActivityHandlerIds(examineBill, "handler");
                    // A terminated bill with no handlers gets no message and is left out of the
                    // returned list, though its status change is still saved below.
                    if (!CollectionUtils.isEmpty(handlerIds)) {
                        // The message links to the examination bill form opened on this bill's id.
                        String contentUrl = new UrlBuilder(UrlService.getDomainContextUrl(), "cadm_examinebill")
                                .setParameter("formPkId", String.valueOf(examineBillId))
                                .builder();

                        // 发送终止消息
                        BosMessageService.sendTemplateMessage(contentUrl,
                                                              handlerIds,
                                                              examineBill.getLong("nominatebill.id"),
                                                              "cadm_examinebill",
                                                              "cadm_stop",
                                                              examineBillId);
                        // 记录终止成功的活动单
                        terminateSuccessActivityBills.add(examineBill);
                    }
                }
            }

            // The whole array is updated, including bills the loop did not change.
            EXAMINE_BILL_REPOSITORY.update(examineBills);

            // Ids of every queried bill are passed on, not only those terminated here, and their
            // unhandled coop items are set to terminated.
            List<Long> examineIds = Stream.of(examineBills).map(examineBill -> examineBill.getLong("id")).collect(Collectors.toList());

            // 终止未处理的考察子项
            EXAMINE_COOP_SERVICE.terminationUnHandledExamCoop(examineIds, ExamCoopStatusEnum.TERMINATED, "cadm_stopexam");
        }
        return terminateSuccessActivityBills;
    }

    @Override
    public DynamicObject queryActHandlerByNominateId(Long nominateId) {
        // Matches on nominate bill only, without the activity, and loads just the handler field.
        QFilter nominateQFilter = new QFilter("nominatebill", QCP.equals, nominateId);
        QFilter notDelFilter = new QFilter("examinestatus", QCP.not_equals, ExamineStatusEnum.DEL.getNumber());

        return EXAMINE_BILL_REPOSITORY.queryOne("handler", new QFilter[]{nominateQFilter, notDelFilter});
    }

    /**
     * Selects bills whose id is in pkIds and returns only the requested fields.
     */
    public DynamicObject[] queryExamineBillById(String selectProperties, List<Object> pkIds) {
        QFilter idFilter = new QFilter("id", QCP.in, pkIds);

        return EXAMINE_BILL_REPOSITORY.query(selectProperties, new QFilter[]{idFilter});
    }

    public DynamicObject queryOne(String selectProperties, Object pkId) {
        return EXAMINE_BILL_REPOSITORY.queryOne(selectProperties, pkId);
    }

    public DynamicObject queryOriginalOneById(String selectProperties, Object pkId) {
        return EXAMINE_BILL_REPOSITORY.queryOriginalOne(selectProperties, pkId);
    }

    public void updateData(DynamicObject[] examineBills) {
        EXAMINE_BILL_REPOSITORY.updateDatas(examineBills);
    }

    /**
     * 根据权限类型和操作状态查询考察单
     * @param selectProperties 查询字段
     * @param userId 当前登录用户
     * @param statusList 查询状态
     * @param permItemId 权限项id
     * @return 考察单
     */
    public DynamicObject[] queryByPermission(String selectProperties, long userId, List<String> statusList, String permItemId) {
        // 基础行权限过滤
        List<QFilter> qFilters =
                PermissionUtil.getPermissionQFilter("cadm_examinebill", userId, permItemId);

        if (!CollectionUtils.isEmpty(statusList)) {
            QFilter qFilter = new QFilter("examinestatus", QCP.in, statusList);
            qFilters.add(qFilter);
        }

        // 办理人
        QFilter userFilter = new QFilter("handler.fbasedataid_id", QCP.in, userId);
        qFilters.add(userFilter);

        // 排除提名单任免状态为待任免的考察单
        QFilter appointStatusQFilter = new QFilter("nominatebill.appointstatus", QCP.not_equals, AppointStatusEnum.WAIT_APPOINT.getVal());
        qFilters.add(appointStatusQFilter);

        return EXAMINE_BILL_REPOSITORY.queryOriginalArray(selectProperties, qFilters.toArray(new QFilter[0]));
    }
}
