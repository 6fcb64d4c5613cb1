/*
 * Manages the lifecycle of "cadm_expedbill" records and keeps the linked tenure record in step.
 * startExam resolves coop handlers through the rule engine and saves a new arrange-history record.
 * It then terminates earlier coop data, creates new coop records and marks the tenure as in
 * examination. updateExamCoopRatio recomputes the completed-coop percentage;
 * completeOrTerminateExpedBill writes the tenure, bill and pending coop changes in one transaction
 * and sends messages after it closes. The departure handlers mark or clear the departed person on
 * in-progress bills, then notify creators or terminate the bills through
 * completeOrTerminateExpedBill.
 */
package kd.tdc.cadm.bussiness.application.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.external.BosMessageService;
import kd.tdc.cadm.bussiness.application.external.CallRuleEngineService;
import kd.tdc.cadm.bussiness.domain.exped.entityservice.ExpedArrangeHisEntityService;
import kd.tdc.cadm.bussiness.domain.exped.enums.ExpedCoopStatusEnum;
import kd.tdc.cadm.bussiness.domain.exped.enums.ExpedStatusEnum;
import kd.tdc.cadm.bussiness.domain.exped.service.ExpedBillDomainService;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;
import kd.tdc.cadm.bussiness.util.UrlBuilder;

/**
 * 探因申请表申请单业务类
 */
public class ExpedBillApplicationService {

    private static final Log LOG = LogFactory.getLog(ExpedBillApplicationService.class);
    /**
     * Direct single-entity reads and writes of "cadm_expedbill" in this class go through this
     * shared helper; other queries are delegated to the domain service.
     */
    private static final HRBaseServiceHelper EXPLORE = new HRBaseServiceHelper("cadm_expedbill");
    /**
     * Used only to load an exam plan together with the nested entry fields that the rule engine
     * and coop creation read.
     */
    private static final HRBaseServiceHelper EXPLORE_PLAN =
            new HRBaseServiceHelper("cadm_examplan");

    /**
     * Each service below is fetched once when the class loads and is shared by every instance of
     * this class.
     */
    private static final CallRuleEngineService ruleEngineService =
            ServiceFactory.getService(CallRuleEngineService.class);

    private static final ExpedCoopBillApplicationService expedCoopService =
            ServiceFactory.getService(ExpedCoopBillApplicationService.class);

    /**
     * Unlike the static services, this is created per instance, so each instance of this class
     * gets its own TenureApplicationService.
     */
    private TenureApplicationService tenureService = new TenureApplicationService();

    private static final ExpedArrangeHisEntityService expedArrangeHisEntityService =
            ServiceFactory.getService(ExpedArrangeHisEntityService.class);

    private static final ExpedBillDomainService expedBillDomainService =
            ServiceFactory.getService(ExpedBillDomainService.class);

    private static final CadmFormService cadmFormService = ServiceFactory.getService(CadmFormService.class);

    /**
     * Get the specified exploration log data according to the primary key
     *
     * @param selectFields
     * @param expedId
     * @return
     */
    public DynamicObject queryExpedOneById(String selectFields, Object expedId) {
        return EXPLORE.queryOne(selectFields, expedId);
    }

    /**
     * 根据ExpedBillIds批量查询选勘数据
     *
     * @param selectProperties
     * @param pkIds
     * @return
     */
    public DynamicObject[] queryExpedBillByIds(String selectProperties, List<Long> pkIds) {
        return expedBillDomainService.queryExpedBillByIds(selectProperties, pkIds);
    }

    /**
     * Query the exploration records with the same cadre ID, and return their primary keys
     *
     * @param tenureId
     * @return
     */
    public DynamicObject[] queryExpedByTenure(long tenureId) {
        // Only the id field is selected, and rows come newest first by createtime, so index 0 is
        // the latest bill for the tenure.
        return EXPLORE.queryOriginalArray("id", new QFilter[]{new QFilter("tenure", "=", tenureId)},
                "createtime desc");
    }

    /**
     * Qurey latest expedBill record by tenureId
     *
     * @param selectFields
     * @param tenureId
     * @return
     */
    public DynamicObject queryNewestExpedOneByTenureId(String selectFields, Object tenureId) {
        QFilter tenureIdFilter = new QFilter("tenure", "=", tenureId);
        // queryOne with a "createtime desc" order yields the most recently created bill for the
        // tenure; completeOrTerminateExpedBill relies on this to decide whether the tenure is also
        // updated.
        return EXPLORE.queryOne(selectFields, new QFilter[]{tenureIdFilter}, "createtime desc");
    }

    /**
     * Get the specified exploration log data according to the primary key without data status
     *
     * @param selectFields
     * @param expedId
     * @return
     */
    public DynamicObject queryExpedOriOneById(String selectFields, Object expedId) {
        return EXPLORE.queryOriginalOne(selectFields, expedId);
    }

    /**
     * Update or save a piece of data
     *
     * @param expedDy
     */
    public void update(DynamicObject expedDy) {
        // Only the fields that were loaded into expedDy are meaningful here, so callers query the
        // fields they intend to set before calling update.
        EXPLORE.updateDataOne(expedDy);
    }

    /**
     * 根据方案ID查询嵌套字段
     *
     * @param examPlanId
     * @return
     */
    public DynamicObject queryExamPlanByExamPlanId(Long examPlanId) {
        // Dotted paths select columns of the examplanentry sub-entry, so only these entry fields
        // are filled on the returned plan.
        String selectProperties = "examplanentry.itemgroup,examplanentry.planexamitem,"
                + "examplanentry.handlerpolicy,examplanentry.handlerscene,"
                + "examplanentry.addmode,examplanentry.groupmember";
        return EXPLORE_PLAN.queryOne(selectProperties, examPlanId);
    }

    /**
     * get handleUser map
     *
     * @param examPlan
     * @param tenureDy
     * @return
     */
    public Map<String, List<Long>> getExpedCoopHandlerMap(DynamicObject examPlan,
                                                          DynamicObject tenureDy) {
        // The rule engine returns one value per key, which may be a collection of records or a
        // single record; the loop turns either shape into a list of ids.
        Map<String, Object> resultMap = ruleEngineService.matchCoopHandler(examPlan, tenureDy);
        Map<String, List<Long>> handlerMap = new HashMap<>(resultMap.size());
        for (Map.Entry<String, Object> entry : resultMap.entrySet()) {
            String id = entry.getKey();
            Object handlerDys = entry.getValue();

            // Example: {"a": collection with ids 5 and 7, "b": single record with id 9} becomes
            // {"a": [5, 7], "b": [9]}; a value of any other type leaves its key out of the result.
            if (handlerDys instanceof DynamicObjectCollection) {
                List<Long> handlers = ((DynamicObjectCollection) handlerDys).stream()
                        .map(value -> value.getLong("id"))
                        .collect(Collectors.toList());
                handlerMap.put(id, handlers);
            }

            if (handlerDys instanceof DynamicObject) {
                List<Long> handlers = Lists.newArrayList(((DynamicObject) handlerDys).getLong("id"));
                handlerMap.put(id, handlers);
            }
        }
        return handlerMap;
    }

    /**
     * 提交选勘单，发起考察
     *
     * @param expedBill
     */
    public void startExam(DynamicObject expedBill, Map<String, List<Long>> intervieweeMap) {
        long expedId = expedBill.getLong("id");
        // The tenure is loaded from the bill's tenure.id, so the bill passed in must already carry
        // its tenure reference and id.
        DynamicObject tenureBill = tenureService.loadSingler(expedBill.get("tenure.id"));
        DynamicObject expedPlan = expedBill.getDynamicObject("expedplan");
        String selectProperties = "examplanentry.itemgroup"
                + ",examplanentry.planexamitem"
                + "," + "examplanentry.planexamway" + "," + "examplanentry."
                + "handlerpolicy" + ","
                + "examplanentry.handlerscene" + ","
                + "examplanentry.examsla" + ","
                + "examplanentry.addmode" +
                "," + "examplanentry.groupmember" + ","
                + "itemremarkentry.groupname" + ","
                + "itemremarkentry.examitem" + ","
                + "itemremarkentry.itemremark" + ","
                + "examresultplan.sourcevid";
        // Replaces the plan reference on the bill with a fresh load that includes entry, remark
        // and result-plan fields; the rule engine and initData read from this reloaded object.
        expedPlan = EXPLORE_PLAN.queryOne(selectProperties, expedPlan.getLong("id"));


        // 保存创建人信息,用于引擎
        tenureBill.set("creator", expedBill.get("creator"));
        // Handlers are matched against the reloaded plan and the tenure, which carries the bill's
        // creator copied onto it just above.
        Map<String, List<Long>> handlerMap = this.getExpedCoopHandlerMap(expedPlan, tenureBill);
        // 记录探因方案
        DynamicObject expedHis = expedArrangeHisEntityService.saveByExpedBill(
                expedBill.getLong("id"), expedPlan.getLong("id"));
        // 对于已经存在的选勘数据，选勘单重启，则终止之前选勘数据
        expedCoopService.terminateCoopBIll(expedBill.getLong("id"));
        // The new history record's id ties everything created below to this run: history
        // termination, the new coop records and the bill's latestarrangerecord field.
        long expedArrangeRecordId = expedHis.getLong("id");
        // 探因方案流水终止
        expedArrangeHisEntityService.terminationExpedHis(expedId, expedArrangeRecordId);
        // 生成线索处理方
        expedCoopService.initData(expedBill, expedPlan, handlerMap, intervieweeMap,
                expedArrangeRecordId);
        // The bill is saved with a pointer to the arrange record created in this call.
        expedBill.set("latestarrangerecord", expedArrangeRecordId);
        SaveServiceHelper.update(expedBill);
        Map<String, Object> paramMap = Maps.newHashMap();
        // 更新选勘状态为考察中
        paramMap.put("expedstatus", ExpedStatusEnum.IN_EXAMINE.getNumber());
        // Ratio and result are reset to a single space rather than left empty;
        // completeOrTerminateExpedBill uses the same placeholder when the ratio is "-".
        paramMap.put("expedcoopratio", " ");
        paramMap.put("expedresult", " ");
        // Pushes the in-examination status and the cleared ratio and result onto the tenure record
        // for this bill.
        tenureService.updateExpedBillInfo(tenureBill.getLong("id"), expedBill.getLong("id"),
                paramMap);
    }

    /**
     * 当处理人选勘完成时，更新选勘流转比例
     *
     * @param expedId
     */
    public void updateExamCoopRatio(Long expedId) {
        // getLatestArrangeId returns 0 when no arrange record exists, and the coop query then runs
        // with 0.
        Long arrangeId = this.getLatestArrangeId(expedId);
        DynamicObject[] expedCoops =
                expedCoopService.queryExpedCoopByArrangeRecordId("coopstatus", arrangeId);
        // Completed coop records are counted and scaled by 100 so the division below yields a
        // percentage directly.
        long handlerNum = Stream.of(expedCoops)
                .filter(expedCoop -> ExpedCoopStatusEnum.COMPLETED.getNumber()
                        .equals(expedCoop.getString("coopstatus")))
                .count()
                * 100L;
        // Scale 1 with rounding mode 4 (ROUND_HALF_UP): 2 of 3 completed gives 200/3 = 66.7, and 1
        // of 2 gives 50.0. At least one coop record is expected, because a zero divisor makes
        // BigDecimal.divide throw ArithmeticException.
        BigDecimal ratio =
                new BigDecimal(handlerNum).divide(new BigDecimal(expedCoops.length), 1, 4);
        // Achieve one decimal place
        String ratioStr = ratio.toString() + "%";

        DynamicObject expedBill = this.queryExpedOneById("expedcoopratio,tenure.id", expedId);
        // Strips a trailing ".0", so "50.0%" becomes "50%" and "100.0%" becomes "100%", while
        // "66.7%" is kept.
        String expedCoopRatio = ratioStr.replace(".0", "");
        expedBill.set("expedcoopratio", expedCoopRatio);
        this.update(expedBill);

        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("expedcoopratio", expedCoopRatio);
        // The same ratio string is written to the tenure record so both records show the same
        // value.
        tenureService.updateExpedBillInfo(expedBill.get("tenure.id"), expedId, paramMap);
    }

    /**
     * 选勘单完成或终止，更新数据
     *
     * @param expedStatusEnum
     * @param terminationReason
     * @param tenureBillId
     * @param expedId
     */
    public void completeOrTerminateExpedBill(ExpedStatusEnum expedStatusEnum,
                                             Object terminationReason, Object tenureBillId, Long expedId,
                                             long handlerUserId) {
        // 查询任职信息
        DynamicObject tenureDy = tenureService.queryTenureOneById("id,expedstatus,expedresult," +
                "modifier,modifytime", tenureBillId);
        // One timestamp is shared by the tenure, the bill and every coop record changed below.
        Date currDate = new Date();
        // 获取最新选勘单数据于应用和引擎任职信息数据一致，用于更新任职信息
        String selectFields = "id,creator,expedstatus,expedcoopratio,expedresult,modifier,"
                + "modifytime,handler,handlertime,terminator,terminatedate,terminatereason";
        DynamicObject newestExpedDy =
                queryNewestExpedOneByTenureId(selectFields, tenureDy.getLong("id"));
        // 选勘ID为0或为最新的选勘数据时，同时更新任职信息；否则只更新选勘数据
        boolean isUpdateTenure = expedId == 0 || newestExpedDy.getLong("id") == expedId;
        DynamicObject expedDy = isUpdateTenure ? newestExpedDy : this.queryExpedOneById(selectFields,
                expedId);
        // COMPLETE records the handler and copies the bill's result to the tenure; TERMINATED
        // records terminator, date and reason; any other status only changes status and modifier
        // fields.
        if (expedStatusEnum == ExpedStatusEnum.COMPLETE) {
            expedDy.set("handler", handlerUserId);
            expedDy.set("handlertime", currDate);
            tenureDy.set("expedresult", expedDy.getString("expedresult"));
        } else if (expedStatusEnum == ExpedStatusEnum.TERMINATED) {
            expedDy.set("terminator", handlerUserId);
            expedDy.set("terminatedate", currDate);
            expedDy.set("terminatereason", terminationReason);
        }
        tenureDy.set("expedstatus", expedStatusEnum.getNumber());
        tenureDy.set("modifier", handlerUserId);
        tenureDy.set("modifytime", currDate);

        // 更新任职记录的选勘状态和选勘单的状态
        expedDy.set("expedstatus", expedStatusEnum.getNumber());
        expedDy.set("modifier", handlerUserId);
        expedDy.set("modifytime", currDate);
        String coopRatio = expedDy.getString("expedcoopratio");
        // A "-" ratio is replaced with the single-space placeholder also used by startExam.
        if (HRStringUtils.isNotEmpty(coopRatio) && coopRatio.equals("-")) {
            expedDy.set("expedcoopratio", " ");
        }

        // 查询所有的未放弃的选勘记录,并将待处理的状态修改为终止
        DynamicObject[] expedCoopData = expedCoopService.queryNotAbandonedDataByExpedId(
                "id,coopstatus,coophandler,modifier,modifytime",
                expedDy.getLong("id"));
        // Holds only the coop records switched here from to-be-handled to terminated; the same
        // collection is saved in the transaction and used for handler notifications afterwards.
        DynamicObjectCollection expedCoopColl = new DynamicObjectCollection();
        Arrays.stream(expedCoopData).forEach(expedCoopDy -> {
            if (ExpedCoopStatusEnum.TO_BE_HANDLED.getNumber()
                    .equals(expedCoopDy.getString("coopstatus"))) {
                expedCoopDy.set("coopstatus", ExpedCoopStatusEnum.TERMINATED.getNumber());
                expedCoopDy.set("modifier", handlerUserId);
                expedCoopDy.set("modifytime", currDate);
                expedCoopColl.add(expedCoopDy);
            }
        });

        // 事务开启
        TXHandle txhandle = TX.required();
        // Tenure, bill and coop updates share one transaction; any exception is logged, marks it
        // for rollback and is rethrown, and the handle is closed in every case.
        try {
            if (isUpdateTenure) {
                tenureService.update(tenureDy);
            }
            this.update(expedDy);
            if (!CollectionUtils.isEmpty(expedCoopColl)) {
                expedCoopService.update(expedCoopColl.toArray(new DynamicObject[0]));
            }

        } catch (Exception exc) {
            LOG.error(exc);
            txhandle.markRollback();
            throw exc;
        } finally {
            txhandle.close();
        }

        // 处理通知，单独放到事务之外
        if (expedStatusEnum == ExpedStatusEnum.TERMINATED) {
            // Messages are sent after the transaction is closed, so a failure while sending cannot
            // roll back the saved status changes.
            expedId = expedDy.getLong("id");
            // On termination, only the bill's creator receives the "cadm_stopexped" message, and
            // it links to the bill form by its primary key.
            List<Long> creatorIds = Collections.singletonList(expedDy.getLong("creator.id"));
            String contentUrl =
                    new UrlBuilder(UrlService.getDomainContextUrl(), "cadm_expedbill")
                            .setParameter("formPkId", String.valueOf(expedId)).builder();
            String messageTemplateNumber = "cadm_stopexped";
            BosMessageService.sendTemplateMessage(contentUrl, creatorIds, expedId,
                    "cadm_expedbill", messageTemplateNumber, expedId);
        }
        // Inform handler
        expedCoopColl.forEach(expedCoopDy -> {
            // Each coop record terminated above is announced to all of its handlers, whose ids
            // come from the fbasedataid_id of the coophandler multi-value field.
            long expedCoopId = expedCoopDy.getLong("id");
            List<Long> handlerIds =
                    expedCoopDy.getDynamicObjectCollection("coophandler")
                            .stream()
                            .map(value -> value.getLong("fbasedataid_id"))
                            .collect(Collectors.toList());
            String contentUrl = new UrlBuilder(UrlService.getDomainContextUrl(),
                    "cadm_expedcooperate").setParameter("formPkId",
                            String.valueOf(expedCoopId))
                    .builder();
            // The template follows the bill status: COMPLETE sends "cadm_finishexplore", and any
            // other status sends "cadm_stopexplore".
            String messageTemplateNumber = expedStatusEnum == ExpedStatusEnum.COMPLETE ?
                    "cadm_finishexplore" : "cadm_stopexplore";
            BosMessageService.sendTemplateMessage(contentUrl, handlerIds, expedCoopId,
                    "cadm_expedcooperate", messageTemplateNumber, expedCoopId);
        });
    }

    /**
     * Query expedBill records by tenureId, ordered by create time descending
     *
     * @param selectFields
     * @param pkValue
     * @return
     */
    public DynamicObject[] queryOriByTenureIdOrderByTime(String selectFields, Object pkValue) {
        // Unlike queryExpedByTenure, the caller chooses the selected fields; rows are ordered
        // newest first.
        return EXPLORE.queryOriginalArray(selectFields,
                new QFilter[]{new QFilter("tenure", "=", pkValue)}, "createtime desc");
    }

    /**
     * get exped arrange record by id
     *
     * @param selectProperties
     * @param id
     * @return
     */
    public DynamicObject getExpedArrangeHisById(String selectProperties, long id) {
        return expedArrangeHisEntityService.getExpedArrangeHisById(selectProperties, id);
    }

    /**
     * 选勘实体 -根据选勘id 和查询字段
     *
     * @param selectProperties
     * @param id
     * @return
     */
    public DynamicObject queryOne(String selectProperties, long id) {
        return expedBillDomainService.queryOne(selectProperties, id);
    }

    /**
     * get latest arrange id
     *
     * @param expedId
     * @return
     */
    public Long getLatestArrangeId(Long expedId) {
        // No arrange history yields 0L instead of null, so callers can pass the result straight
        // into queries.
        DynamicObject latestArrange = expedArrangeHisEntityService.getLatestArrange(expedId);
        if (null == latestArrange) {
            return 0L;
        }
        return latestArrange.getLong("id");
    }

    public DynamicObject[] queryByExpedStatus(String selectProperties, List<String> statusList,
                                              Long personId) {
        return expedBillDomainService.queryByExpedStatus(selectProperties, statusList, personId);
    }

    /**
     * 根据人员ID查询选勘数据
     *
     * @param selectProperties
     * @param personId
     * @return
     */
    public DynamicObject[] queryByPersonId(String selectProperties, Long personId) {
        return expedBillDomainService.queryByPersonId(selectProperties, personId);
    }

    /**
     * 根据人员IDs批量查询选勘数据
     *
     * @param selectProperties
     * @param personIds
     * @return
     */
    public DynamicObject[] queryByPersonIds(String selectProperties, List<Long> personIds) {
        return expedBillDomainService.queryByPersonIds(selectProperties, personIds);
    }

    // 处理离职人员的选勘单
    public void handleDepartCadresExpedBill(Long personId, String terminationParam) {
        // 1.查询考察中的选勘单
        DynamicObject[] expedBills = this.queryByExpedStatus("id,tenure,creator,person," +
                        "departpersonid",
                Collections.singletonList(ExpedStatusEnum.IN_EXAMINE.getNumber()), personId);
        // Nothing is marked or sent when the person has no bill in examination.
        if (expedBills.length == 0) {
            return;
        }
        // 2.标记选勘单的离职人员
        Arrays.stream(expedBills).forEach(p -> {
            // Each in-examination bill records the departed person;
            // handleWithdrawDepartCadresExpedBill later uses this mark to pick which creators to
            // notify.
            p.set("departpersonid", personId);
        });
        expedBillDomainService.updateData(expedBills);
        // Message parameters describe a list-type departure notice about this person.
        Map<String, String> params = new HashMap<>(16);
        params.put("type", "list");
        params.put("dataSource", "departMsg");
        params.put("personId", String.valueOf(personId));
        // 3.参数为2时，通知选勘单创建人
        if ("2".equals(terminationParam)) {
            List<Long> creatorIds =
                    Arrays.stream(expedBills)
                            .map(p -> p.getLong("creator.id"))
                            .collect(Collectors.toList());
            // The first bill supplies the person number and name and the reference id of the
            // single message.
            DynamicObject expedBill = expedBills[0];
            long expedId = expedBill.getLong("id");
            String personNumber = expedBill.getString("person.number");
            params.put("personNumber", personNumber);
            String personName = expedBill.getString("person.name");
            params.put("personName", personName);
            BosMessageService.sendDepartMessage("cadm_expedbill",
                    params, creatorIds, expedId, "cadm_zzlzyj");
        } else if ("1".equals(terminationParam)) {
            // Mode "1" terminates each bill with a localized departure reason and records user id
            // 1 as terminator and modifier.
            LocaleString terminationReason =
                    ResManager.getLocaleString("员工已离职", "NominateApplicationService_1",
                            "tdc-cadm-business");
            // 4.参数为1时，自动将选勘单的状态变更为“终止”
            // 根据选勘单获取任职数据
            for (DynamicObject expedBill : expedBills) {
                Long tenureBillId = expedBill.getLong("tenure.id");
                // Bills without a tenure (id 0) are skipped because termination loads the tenure
                // record.
                if (tenureBillId != 0) {
                    Long expedBillId = expedBill.getLong("id");
                    // 终止选勘单
                    this.completeOrTerminateExpedBill(ExpedStatusEnum.TERMINATED,
                            String.valueOf(terminationReason), tenureBillId, expedBillId, 1L);
                }
            }
            LOG.info("Automatically complete the cadre termination process.");
        }
    }

    // 撤销离职时处理选勘单
    public void handleWithdrawDepartCadresExpedBill(Long personId) {
        // 1.查询选勘单
        DynamicObject[] expedBills =
                this.queryByPersonId("id,tenure,creator,person,departpersonid", personId);
        // Nothing is cleared or sent when the person has no bills.
        if (expedBills.length == 0) {
            return;
        }
        // 已标记离职人员的选勘单创建人，去重
        List<Long> creatorIds = Arrays.stream(expedBills)
                .filter(p -> p.get("departpersonid") != null
                        && p.getLong("departpersonid.id") != 0)
                .map(p -> p.getLong("creator.id"))
                .distinct()
                .collect(Collectors.toList());
        // 2.清除离职人员标记
        Arrays.stream(expedBills).forEach(p -> {
            // The mark is reset on every bill of the person, including bills that were never
            // marked.
            p.set("departpersonid", 0L);
        });
        expedBillDomainService.updateData(expedBills);
        // The withdrawal notice goes out only when at least one bill had been marked.
        if (creatorIds.size() > 0) {
            Map<String, String> params = new HashMap<>(16);
            params.put("type", "list");
            params.put("dataSource", "withdrawDepartMsg");
            params.put("personId", String.valueOf(personId));
            DynamicObject expedBill = expedBills[0];
            long expedId = expedBill.getLong("id");
            String personNumber = expedBill.getString("person.number");
            params.put("personNumber", personNumber);
            String personName = expedBill.getString("person.name");
            params.put("personName", personName);
            // 3.通知选勘单创建人
            BosMessageService.sendDepartMessage("cadm_expedbill",
                    params, creatorIds,
                    expedId, "cadm_zzkclzch");
        }
    }

    public void setDefaultReasonByDepart(AbstractFormPlugin plugin) {
        // A null plugin ends the method with no termination-reason parameter set.
        if (plugin == null) {
            return;
        }
        IFormView view = plugin.getView();
        // 所选记录人员ID
        List<Long> personIdList = new ArrayList<>(10);
        // In a list view, person ids come from the selected bills; primary keys that are not Long
        // are dropped before lookup.
        if (view instanceof ListView) {
            ListSelectedRowCollection selectedRows = ((ListView) view).getSelectedRows();
            if (selectedRows.size() > 0) {
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                List<Long> ids = Arrays.stream(primaryKeyValues).filter(obj -> obj instanceof Long)
                        .map(obj -> (Long) obj).collect(Collectors.toList());
                DynamicObject[] bills = queryExpedBillByIds("person", ids);
                personIdList = Arrays.stream(bills).map(p -> p.getLong("person.id"))
                        .collect(Collectors.toList());
            }
        }
        // In a bill form, the single person comes from the model's person_id value. If the view is
        // neither a list nor a bill view, an empty list is passed on.
        if (view instanceof BillView) {
            IDataModel model = view.getModel();
            Long personId = (Long) model.getValue("person_id");
            personIdList = Collections.singletonList(personId);

        }
        cadmFormService.setTerminationReasonParam(plugin, personIdList);
    }
}
