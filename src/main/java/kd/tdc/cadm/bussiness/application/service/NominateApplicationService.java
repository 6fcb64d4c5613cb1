/*
 * Coordinates the life cycle of nominate bills, covering appointments and dismissals. Queries and
 * saves go to domain services looked up once through ServiceFactory, while this class handles the
 * side effects that cross several services. Withdrawing, terminating or completing a bill reaches
 * the activity services resolved by form id, then workflow task termination, tenure and
 * appoint-record upkeep, and template messages to handlers or submitters. Creating activity bills
 * at submit time runs in the background on a shared thread pool. Departure handling marks bills
 * with the departing person and then notifies submitters or terminates workflows. Batch jobs copy
 * type, reason and post-type fields between nominate bills and appoint records.
 */
package kd.tdc.cadm.bussiness.application.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.actv.ActvGenerateExtService;
import kd.tdc.cadm.bussiness.application.external.AppointRecordService;
import kd.tdc.cadm.bussiness.application.external.BosMessageService;
import kd.tdc.cadm.bussiness.application.external.CallRuleEngineService;
import kd.tdc.cadm.bussiness.application.external.ExternalDataService;
import kd.tdc.cadm.bussiness.domain.appointaudit.service.AppointAuditDomainService;
import kd.tdc.cadm.bussiness.domain.brew.service.BrewBillDomainService;
import kd.tdc.cadm.bussiness.domain.dismiss.service.DismissBillDomainService;
import kd.tdc.cadm.bussiness.domain.nominate.enums.ApplyKindEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.AppointStatusEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.NominateStatusEnum;
import kd.tdc.cadm.bussiness.domain.nominate.service.ActivityBillCommonDomainService;
import kd.tdc.cadm.bussiness.domain.nominate.service.IActivityBillCommonService;
import kd.tdc.cadm.bussiness.domain.nominate.service.NominateBillDomainService;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;
import kd.tdc.cadm.bussiness.helper.CadreParamHelper;
import kd.tdc.cadm.bussiness.util.DateUtil;
import kd.tdc.cadm.bussiness.util.UrlBuilder;
import kd.tdc.cadm.common.enums.PositionTypeEnum;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;

/**
 * Most collaborators are static and shared by every instance. The only per-instance members are
 * the two tenure service objects, and no method writes any field of this class after construction.
 */
public class NominateApplicationService {
    private static final Log LOGGER = LogFactory.getLog(NominateApplicationService.class);

    /**
     * Background pool used only by initActivityBillsByActivityService. It is a cached pool named
     * nominateSubmitInit, created with the arguments 2 and 10. Work queued on it runs after the
     * calling method has already returned.
     */
    private static final ThreadPool NOMINATE_SUBMIT_INIT_THREAD_POOL = ThreadPools.newCachedThreadPool("nominateSubmitInit", 2, 10);

    /**
     * Used to match an audit scheme from the scene and policy configured on an audit activity.
     */
    private static final CallRuleEngineService RULE_ENGINE_SERVICE = ServiceFactory.getService(CallRuleEngineService.class);


    private static final NominateBillDomainService NOMINATE_DOMAIN_SERVICE = ServiceFactory.getService(NominateBillDomainService.class);

    private static final DismissBillDomainService DISMISS_DOMAIN_SERVICE = ServiceFactory.getService(DismissBillDomainService.class);

    private static final AppointRecordService APPOINT_RECORD_SERVICE = ServiceFactory.getService(AppointRecordService.class);

    private static final BrewBillDomainService BREW_BILL_DOMAIN_SERVICE = ServiceFactory.getService(BrewBillDomainService.class);

    private static final ActvGenerateExtService ACTV_SERVICE = ServiceFactory.getService(ActvGenerateExtService.class);

    private static final AppointAuditDomainService AUDIT_DOMAIN_SERVICE = ServiceFactory.getService(AppointAuditDomainService.class);

    /**
     * Created directly with new rather than looked up. It is used only for the appointment and
     * dismissal relational config calls made after an appointment completes.
     */
    private final kd.tdc.tdcs.bussiness.application.TenureApplicationService TDCS_TENURE_SERVICE =
            new kd.tdc.tdcs.bussiness.application.TenureApplicationService();

    private static final ActivityBillCommonDomainService BILL_COMMON_DOMAIN_SERVICE = ServiceFactory.getService(ActivityBillCommonDomainService.class);

    /**
     * Per-instance tenure service. It backs the tenure lookups, the planned end date update,
     * tenure invalidation and tenure creation in this class.
     */
    private TenureApplicationService TENURE_APPLICATION_SERVICE = new TenureApplicationService();

    /**
     * Supplies the effective release bill whose release time and file number become the dispatch
     * date and number.
     */
    private static final ReleaseBillApplicationService releaseBillApplicationService = ServiceFactory.getService(ReleaseBillApplicationService.class);

    private static final CadmFormService cadmFormService = ServiceFactory.getService(CadmFormService.class);

    /**
     * Property read from referenced position, job, standard position, company and org objects, in
     * place of their row id.
     */
    private static final String BOID = "boid";

    /**
     * Model key read on bill (card) views to find the person whose termination reason is being
     * defaulted.
     */
    private static final String PERSON_ID = "person_id";

    /**
     * For each bill, loads the activity scheme stored with its workflow, lets every scheme entry's
     * activity service roll back its own bill, then terminates the collected workflow instances
     * with one batch call. A bill whose scheme lookup throws or returns null is skipped and only
     * logged. Example: three bills where one lookup fails give allSize 3 and successSize 2.
     */
    public Map<String, Object> batchUnSubmitAppointBill(DynamicObject[] appointBills) {
        List<Long> successBillIds = new ArrayList<>(appointBills.length);
        List<Tuple<String, String>> failList = new ArrayList<>(appointBills.length);
        for (DynamicObject appointBill : appointBills) {
            Long billId = appointBill.getLong("id");
            DynamicObject actvScheme = null;
            // A failing lookup is logged and then treated like a null scheme, so one bad bill does
            // not stop the rest of the batch.
            try {
                actvScheme = ACTV_SERVICE.getActivitySchemeFromWorkflow(appointBill);
            } catch (Exception exception) {
                String message = MessageFormat.format("getActivitySchemeByID error:{0}", billId);
                LOGGER.error(message, exception);
            }
            if (actvScheme == null) {
                LOGGER.error("getActivitySchemeByID, activityPlan is null, {}", billId);
                continue;
            }
            // Filled by handleActivityAfterUnSubmitNominate with the workflow instance of every
            // entry that has one. This lets all of a bill's instances be terminated together.
            List<Long> instanceIds = new ArrayList<>();
            DynamicObjectCollection entityCol = actvScheme.getDynamicObjectCollection("actschemeentry");
            for (DynamicObject dy : entityCol) {
                handleActivityAfterUnSubmitNominate(billId, instanceIds, dy);
            }
            // Terminates with a null reason. The call is made once per bill, including when no
            // entry produced an instance.
            ACTV_SERVICE.batchTerminateTask(instanceIds, null);
            // A bill counts as a success once termination returns. Exceptions from the activity
            // services or from termination are not caught here and end the whole batch.
            successBillIds.add(billId);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("allSize", appointBills.length);
        result.put("successSize", successBillIds.size());
        result.put("failList", failList);
        return result;
    }

    /**
     * 撤回提名单时，终止活动，跟流程
     */
    private void handleActivityAfterUnSubmitNominate(Long nominateId, List<Long> instanceIds, DynamicObject dy) {
        // Only the first actinfo row of the entry is read, so each entry needs at least one row.
        // The actbizobj number of that row is the form id used to resolve the activity's service
        // bean.
        Long activityId = dy.getLong("activity.id");
        DynamicObject row = dy.getDynamicObjectCollection("actinfo").get(0);
        String actvFormId = row.getDynamicObject("actbizobj").getString("number");
        IActivityBillCommonService activityService = (IActivityBillCommonService) ServiceFactory.getService(actvFormId);
        // item1 is the activity bill the service updated and item2 says whether its handlers
        // should get a message. Either way the instance is still collected for termination.
        Tuple<DynamicObject, Boolean> result = activityService.updateAfterUnSubmitNominate(nominateId, activityId);
        DynamicObject dynObj = result.item1;
        // With no bill, or a bill never given a workflow instance (instanceid 0), there is nothing
        // to terminate and nobody to notify.
        if (Objects.isNull(dynObj) || dynObj.getLong("instanceid") == 0) {
            return;
        }
        // instanceid 不为0， 表示有流程实例
        long instanceId = dynObj.getLong("instanceid");
        // The id is appended to the caller's list, not terminated here, so the caller can
        // terminate all instances in one batch.
        instanceIds.add(instanceId);
        Boolean needSendMsg = result.item2;
        if (!needSendMsg) {
            return;
        }
        // Handler user ids are read from the bill's handler field through the common domain
        // service.
        List<Long> userIds = BILL_COMMON_DOMAIN_SERVICE.getActivityHandlerIds(dynObj, "handler");
        if (userIds.isEmpty()) {
            String billNo = dynObj.getString("billno");
            LOGGER.info(MessageFormat.format("NominateApplicationService.unSubmitNominateBill: {0}, send msg fail，handler is empty", billNo));
            return;
        }
        Long billId = dynObj.getLong("id");
        String formId = dynObj.getDataEntityType().getName();
        // Sends the cadm_cx template with an empty content URL, so this message carries no link.
        // triggerActivity, by contrast, links its to-do to the bill.
        BosMessageService.sendTemplateMessage("", userIds, nominateId, formId, "cadm_cx", billId);
    }

    /**
     * Passes the domain service's result through unchanged. Callers read the Boolean and the
     * String pair from the returned tuple.
     */
    public Tuple<Boolean, Tuple<String, String>> judgeEnableUnSubmit(Long nominateId) {
        // 一些撤回提名单的参数判断
        return NOMINATE_DOMAIN_SERVICE.judgeEnableUnSubmit(nominateId);
    }

    /**
     * Queues one background task that creates a bill for every activity in each nominate bill's
     * workflow activity scheme, and gives audit activities an audit scheme. The method returns at
     * once, and failures inside the task reach only the log. The request language is logged both
     * on the calling thread and inside the task.
     */
    public void initActivityBillsByActivityService(DynamicObject[] nominateBills) {
        LOGGER.info("initActivityBillsByActivityService lang:{}", RequestContext.get().getLang().getLangTag());
        // The bills array is read later on a pool thread, after this method has returned.
        NOMINATE_SUBMIT_INIT_THREAD_POOL.execute(() -> {
            LOGGER.info("initActivityBillsByActivityService POOL lang:{}", RequestContext.get().getLang().getLangTag());
            for (DynamicObject nominateBill : nominateBills) {
                String billNo = nominateBill.getString("billno");
                long actvSchemeId = nominateBill.getLong("actvplanhis");
                // Zero means the bill has no actvplanhis value. Such a bill is skipped with an
                // error log and its activities are not created.
                if (actvSchemeId == 0) {
                    LOGGER.error("actvSchemeId is null， billno: {}", billNo);
                    continue;
                }
                DynamicObject activityPlan = null;
                try {
                    activityPlan = ACTV_SERVICE.getActivitySchemeFromWorkflow(nominateBill);
                } catch (Exception exception) {
                    String message = MessageFormat.format("getActivitySchemeFromWorkflow error:{0}", billNo);
                    LOGGER.error(message, exception);
                }
                if (activityPlan == null) {
                    LOGGER.error("getActivitySchemeFromWorkflow error, activityPlan is null, billno:{}", billNo);
                    continue;
                }
                DynamicObjectCollection entityCol = activityPlan.getDynamicObjectCollection("actschemeentry");
                for (DynamicObject dy : entityCol) {
                    long activityId = dy.getLong("activity.id");
                    // As when withdrawing, only the first actinfo row is used. It gives both the
                    // activity form number and its sla.
                    DynamicObject row = dy.getDynamicObjectCollection("actinfo").get(0);
                    String number = row.getDynamicObject("actbizobj").getString("number");
                    int sla = row.getInt("sla");
                    // Creates the activity bill for this entry, passing a new empty list and the
                    // row's sla. The returned bill is needed only when the activity is an audit.
                    DynamicObject bill = NOMINATE_DOMAIN_SERVICE.initPlanActivity(nominateBill, number, activityId, new ArrayList<>(), sla);
                    // Only audit activities go through rule-engine matching. Every other activity
                    // stops after initPlanActivity.
                    if ("cadm_appointaudit".equals(number)) {
                        // The scene and policy are the domain parameters configured for this
                        // activity in this scheme. They select which rules the engine evaluates.
                        Map<String, String> scenePolicyMap = ACTV_SERVICE.getActivitySchemeDomainParams(actvSchemeId, activityId);
                        String scene = scenePolicyMap.get("scene");
                        String policy = scenePolicyMap.get("policy");
                        // The engine is given a freshly loaded copy of the bill from the database,
                        // not the in-memory nominateBill.
                        List<Long> planIds = RULE_ENGINE_SERVICE.matchPlan(scene, policy, NOMINATE_DOMAIN_SERVICE.queryNominateBillById(nominateBill.getLong("id")));
                        Long auditSchemeId;
                        // When nothing matches (a null or empty list), the fixed scheme id below
                        // is used. Otherwise the first match wins, so the order of matchPlan's
                        // result decides between several matches.
                        if (planIds == null || planIds.isEmpty()) {
                            auditSchemeId = 1447677052990784512L;
                        } else {
                            auditSchemeId = planIds.get(0);
                        }
                        AUDIT_DOMAIN_SERVICE.initByAuditScheme(bill, auditSchemeId);
                    }
                }
            }
        });
    }

    /**
     * Resolves the activity service registered under currentFormId and lets it trigger its bill
     * for this nominate bill and workflow instance. It then sends the cadm_db to-do to the bill's
     * handlers, linked to that bill. Returns null when triggerBill returns null. Returns the bill
     * without sending anything when it has no handlers.
     */
    public DynamicObject triggerActivity(Long nominateId, Long activityId, String currentFormId, Long instanceId, List<Long> approverIds) {
        IActivityBillCommonService activityBillService = (IActivityBillCommonService) ServiceFactory.getService(currentFormId);
        LOGGER.info(MessageFormat.format("#triggerNextActivity trigger, currentFormId: {0}", currentFormId));
        DynamicObject bill = activityBillService.triggerBill(nominateId, activityId, instanceId, approverIds);
        if (bill == null) {
            return null;
        }
        List<Long> userIds = BILL_COMMON_DOMAIN_SERVICE.getActivityHandlerIds(bill, "handler");
        if (userIds.isEmpty()) {
            String billNo = bill.getString("billno");
            LOGGER.info(MessageFormat.format("NominateApplicationService.triggerActivity: {0}, send msg fail，handler is empty", billNo));
            return bill;
        }
        Long billId = bill.getLong("id");
        String formId = bill.getDataEntityType().getName();
        // 待办链接
        String contentUrl = new UrlBuilder(UrlService.getDomainContextUrl(), formId).setParameter("formPkId", String.valueOf(billId)).builder();
        // The nominate id is passed alongside the form id and the activity bill id, so the message
        // is tied to both bills.
        BosMessageService.sendTemplateMessage(contentUrl, userIds, nominateId, formId, "cadm_db", billId);
        LOGGER.info("triggerActivity# sendTemplateMessage end");
        return bill;
    }

    /**
     * Loads the requested properties through the domain service's original-bill query, while
     * queryNominateBillById uses the regular query.
     */
    public DynamicObject getOriginalNominateBillById(String selectedProperties, long pkId) {
        return NOMINATE_DOMAIN_SERVICE.queryNominateBillOriginalOne(selectedProperties, pkId);
    }

    /**
     * Loads only the listed properties. The single-argument overload below loads the bill as the
     * domain service defines it.
     */
    public DynamicObject queryNominateBillById(String selectedProperties, long pkId) {
        return NOMINATE_DOMAIN_SERVICE.queryNominateBillById(selectedProperties, pkId);
    }

    public DynamicObject queryNominateBillById(long pkId) {
        return NOMINATE_DOMAIN_SERVICE.queryNominateBillById(pkId);
    }

    /**
     * Reads only appointdate, through the same original-bill query as getOriginalNominateBillById.
     */
    public DynamicObject queryNominateBillAppointDateByPKId(long pkId) {
        return NOMINATE_DOMAIN_SERVICE.queryNominateBillOriginalOne("appointdate", pkId);
    }

    public boolean isExistBillById(long pkId) {
        return NOMINATE_DOMAIN_SERVICE.isExistBillById(pkId);
    }

    /**
     * Brew bills matching the person, position and nomHandler. The selected fields include
     * brewposition but not the job or standard-position fields used by the sibling queries.
     */
    public DynamicObject[] queryBrewBills(long personId, long positionId, long nomHandler) {
        String selectProperties =
                "billno,brewdate,brewfollowupper,entryentity.brewcomment,entryentity.person,positiontype,brewposition";
        return BREW_BILL_DOMAIN_SERVICE.queryByPersonAndPosition(selectProperties, personId, positionId, nomHandler);
    }

    public void beRejected(List<Long> nominateIds) {
        NOMINATE_DOMAIN_SERVICE.beRejected(nominateIds);
    }

    /**
     * Runs once an appointment completes. The domain service marks the bill complete and returns
     * it, then the appoint record is maintained and, for dismissals, the tenure end date is
     * updated. Except for the one appoint type below, relational config is then updated for both
     * the appointment side and the dismissal side. Any exception is logged and swallowed, so later
     * steps are skipped and the caller sees no failure.
     */
    public void completeAppoint(Long nominateId) {
        try {
            DynamicObject nominateBill = NOMINATE_DOMAIN_SERVICE.completeAppoint(nominateId);
            APPOINT_RECORD_SERVICE.maintainAppointRecord(nominateBill);
            updateTenure(nominateBill);
            // The appointtype reference must be present, because it is read without a null check.
            long appointTypeId = nominateBill.getDynamicObject("appointtype").getLong("id");
            // Bills of this appoint type stop here, after the record and tenure steps. The same id
            // selects the special path in maintainAppointRemoveRel.
            if (1472625044948646912L == appointTypeId) {
                return;
            }
            DynamicObject employee = nominateBill.getDynamicObject("employee");
            // The employee's own id is passed as the employee value to both relational updates.
            Long employeeBoId = employee.getLong("id");
            updateRelationalData(nominateBill, nominateId, employeeBoId);
            // Runs after the appointment side, so a bill with both sides filled sends at most two
            // config calls.
            updateDismissRelationalData(nominateBill, nominateId, employeeBoId);
        } catch (Exception exception) {
            LOGGER.error("completeAppoint error {}:", exception.getMessage(), exception);
        }
    }

    private void updateTenure(DynamicObject nominateBill) {
        // 免职时，任期计划结束日期=免职结束日期
        if (!ApplyKindEnum.DISMISS.getNumber().equals(nominateBill.getString("applykind"))) {
            return;
        }
        long dismissTenureId = nominateBill.getLong("dismisstenure_id");
        // Loads only id and planenddate, which is enough for the update below.
        DynamicObject dismissTenure = TENURE_APPLICATION_SERVICE.queryTenureOneById("id,planenddate", dismissTenureId);
        if (dismissTenure != null) {
            Object appointEndDate = nominateBill.get("appointenddate");
            // appointenddate is copied as is, so a bill with no end date clears the tenure's
            // planned end date.
            dismissTenure.set("planenddate", appointEndDate);
            TENURE_APPLICATION_SERVICE.update(dismissTenure);
            LOGGER.info("updateTenure, update appointEndDate:{}", appointEndDate);
        }
    }

    /**
     * Sends updateRelationalConfig4Nominate for the first appointment target found, checking
     * position, then job, then standard position. At most one call is made, and none when all
     * three are null. A failed ApiResult is only logged and is not raised.
     */
    private void updateRelationalData(DynamicObject nominateBill, Long nominateId, Long employeeBoId) {
        DynamicObject aPosition = nominateBill.getDynamicObject("aposition");
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("appointid", nominateId);
        paramMap.put("employee", employeeBoId);
        paramMap.put("person", nominateBill.getLong("person_id"));
        // The org is taken by its boid path, like the targets below, rather than by the referenced
        // row id.
        paramMap.put("adminorg", nominateBill.getLong("aadminorg.boid"));
        paramMap.put("empposrel", nominateBill.getLong("empposrel_id"));
        if (aPosition != null) {
            Long aPositionBoId = aPosition.getLong("boid");
            paramMap.put("position", aPositionBoId);
            // positiontype tells the callee which of the keys position, job or standardposition
            // holds the target.
            paramMap.put("positiontype", PositionTypeEnum.POSITION.getNumber());
            ApiResult apiResult = TDCS_TENURE_SERVICE.updateRelationalConfig4Nominate(paramMap);
            if (!apiResult.getSuccess()) {
                LOGGER.error("updateRelationalConfig4Nominate fail :{}", apiResult.getData());
            }
            return;
        }
        DynamicObject aJob = nominateBill.getDynamicObject("ajob");
        if (aJob != null) {
            long aJobBoId = aJob.getLong(BOID);
            paramMap.put("job", aJobBoId);
            paramMap.put("positiontype", PositionTypeEnum.JOB.getNumber());
            ApiResult apiResult = TDCS_TENURE_SERVICE.updateRelationalConfig4Nominate(paramMap);
            if (!apiResult.getSuccess()) {
                LOGGER.error("updateRelationalConfig4Nominate fail :{}", apiResult.getData());
            }
            return;
        }
        DynamicObject aStandardPosition = nominateBill.getDynamicObject("astandardposition");
        if (null != aStandardPosition) {
            long aStandardPositionBoId = aStandardPosition.getLong(BOID);
            paramMap.put("standardposition", aStandardPositionBoId);
            paramMap.put("positiontype", PositionTypeEnum.STANDER_POSITION.getNumber());
            ApiResult apiResult = TDCS_TENURE_SERVICE.updateRelationalConfig4Nominate(paramMap);
            if (!apiResult.getSuccess()) {
                LOGGER.error("updateRelationalConfig4Nominate fail :{}", apiResult.getData());
            }
        }
    }

    /**
     * Mirrors updateRelationalData for the dismissal side. It keys the map by dismissbillid and
     * checks the dismissal position, job and standard position in that order. The empposrel sent
     * is resolved from the dismiss tenure rather than read from the bill.
     */
    private void updateDismissRelationalData(DynamicObject nominateBill, Long nominateId, Long employeeBoId) {
        DynamicObject dPosition = nominateBill.getDynamicObject("dposition");
        Map<String, Object> dismissParamMap = Maps.newHashMap();
        dismissParamMap.put("dismissbillid", nominateId);
        dismissParamMap.put("employee", employeeBoId);
        dismissParamMap.put("adminorg", nominateBill.getLong("dadminorg.boid"));
        if (dPosition != null) {
            Long dPositionBoId = dPosition.getLong("boid");
            dismissParamMap.put("position", dPositionBoId);
            dismissParamMap.put("positiontype", PositionTypeEnum.POSITION.getNumber());
            // 根据任期记录获取任职记录id
            long empPosOrgRelId = getEmpPosOrgRelIdByTenureId(nominateBill.getLong("dismisstenure_id"));
            dismissParamMap.put("empposrel", empPosOrgRelId);
            ApiResult apiResult = TDCS_TENURE_SERVICE.updateDismissRelationalConfig4Dismiss(dismissParamMap);
            if (!apiResult.getSuccess()) {
                LOGGER.error("updateDismissRelationalConfig4Dismiss fail :{}", apiResult.getData());
            }
            return;
        }
        DynamicObject dJob = nominateBill.getDynamicObject("djob");
        if (dJob != null) {
            long dJobBoId = dJob.getLong(BOID);
            dismissParamMap.put("job", dJobBoId);
            dismissParamMap.put("positiontype", PositionTypeEnum.JOB.getNumber());
            long empPosOrgRelId = getEmpPosOrgRelIdByTenureId(nominateBill.getLong("dismisstenure_id"));
            dismissParamMap.put("empposrel", empPosOrgRelId);
            ApiResult apiResult = TDCS_TENURE_SERVICE.updateDismissRelationalConfig4Dismiss(dismissParamMap);
            if (!apiResult.getSuccess()) {
                LOGGER.error("updateDismissRelationalConfig4Dismiss fail :{}", apiResult.getData());
            }
            return;
        }
        DynamicObject dStandardPosition = nominateBill.getDynamicObject("dstandardposition");
        if (dStandardPosition != null) {
            long dStandardPositionBoId = dStandardPosition.getLong(BOID);
            dismissParamMap.put("positiontype", PositionTypeEnum.STANDER_POSITION.getNumber());
            dismissParamMap.put("standardposition", dStandardPositionBoId);
            long empPosOrgRelId = getEmpPosOrgRelIdByTenureId(nominateBill.getLong("dismisstenure_id"));
            dismissParamMap.put("empposrel", empPosOrgRelId);
            ApiResult apiResult = TDCS_TENURE_SERVICE.updateDismissRelationalConfig4Dismiss(dismissParamMap);
            if (!apiResult.getSuccess()) {
                LOGGER.error("updateDismissRelationalConfig4Dismiss fail :{}", apiResult.getData());
            }
        }
    }

    /**
     * Follows the tenure to its depemp id and then to the matching employee position-org relation.
     * Returns 0 when the tenure is missing or when the external lookup returns no map or no id.
     * The id is cast to Long, so the lookup must return it as a Long.
     */
    private long getEmpPosOrgRelIdByTenureId(long tenureId) {
        DynamicObject tenureDy = TENURE_APPLICATION_SERVICE.queryTenureOneById("depemp", tenureId);
        if (tenureDy == null) {
            return 0L;
        }
        // depemp_id is available because only the depemp property was loaded above.
        long depempId = tenureDy.getLong("depemp_id");
        Map<String, Object> empPosOrgRel = ExternalDataService.queryEmpPosOrgRelByDepEmpId(depempId);
        if (empPosOrgRel == null || empPosOrgRel.get("id") == null) {
            return 0L;
        }
        return (Long) empPosOrgRel.get("id");
    }

    /**
     * For each activity linked to the nominate bill, resolves that activity's service through its
     * bindbizkey form id and loads its bill with handlers. It then sends the cadm_rmwc message to
     * all handlers, linked to the activity bill. Activities with no bill, or with an empty handler
     * list, are skipped.
     */
    public void sendMessageByEndAppoint(Long nominateId) {
        // 根据提名单id获取活动
        DynamicObject[] activityDys = ACTV_SERVICE.getActivityByAppointBillId(nominateId);
        List<String> actFormIds = Arrays.stream(activityDys)
                .map(activityObj -> activityObj.getString("bindbizkey"))
                .collect(Collectors.toList());
        for (String actFormId : actFormIds) {
            IActivityBillCommonService activityService = (IActivityBillCommonService) ServiceFactory.getService(actFormId);
            DynamicObject actBill = activityService.queryActHandlerByNominateId(nominateId);
            if (Objects.isNull(actBill)) {
                continue;
            }
            Long actId = actBill.getLong("id");
            // handler is a multi-valued field. The fbasedataid_id of each entry is the user id the
            // message goes to.
            List<Long> userIds = actBill.getDynamicObjectCollection("handler")
                    .stream()
                    .map(value -> value.getLong("fbasedataid_id"))
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(userIds)) {
                continue;
            }
            // 待办链接
            String contentUrl = new UrlBuilder(UrlService.getDomainContextUrl(), actFormId)
                    .setParameter("formPkId", String.valueOf(actId)).builder();
            BosMessageService.sendTemplateMessage(contentUrl, userIds, nominateId, actFormId, "cadm_rmwc", actId);
        }
    }

    public DynamicObject[] getAllWaitEffectBills(String selectProperties) {
        return NOMINATE_DOMAIN_SERVICE.queryAllWaitEffectBills(selectProperties);
    }

    /**
     * Applies a waiting appointment against the current moment. When DateUtil.dayAfter puts now
     * past the appointment end date, the employee's existing tenures are invalidated. When now is
     * on or after the planned appoint date, a new tenure is built and saved. Invalidation runs
     * first, so both can happen in one call, and neither happens before the appoint date.
     */
    public void continueAppointEffect(DynamicObject nominateBill, long employeeId) {
        Date appointEndDate = nominateBill.getDate("appointenddate");
        Date planAppointDate = nominateBill.getDate("appointdate");
        Date now = new Date();
        if (DateUtil.dayAfter(now, appointEndDate)) {
            // 任期时间结束，则使历史任期失效
            DynamicObject[] invalidTenures = TENURE_APPLICATION_SERVICE.directInvalidTenure(employeeId, nominateBill);
            // A null result means there is nothing to invalidate, so no update is made.
            if (invalidTenures != null) {
                TENURE_APPLICATION_SERVICE.updateData(invalidTenures);
            }
        }
        // The same-day check makes the tenure take effect on the planned date itself, not only on
        // later days.
        boolean validTenure = DateUtil.dayAfter(now, planAppointDate) || DateUtil.ifEqualsOneDate(now, planAppointDate);
        if (validTenure) {
            DynamicObject tenureNew = TENURE_APPLICATION_SERVICE.directEffectiveTenure(nominateBill);
            // A null result means the service built no new tenure, so nothing is saved.
            if (null == tenureNew) {
                return;
            }
            TENURE_APPLICATION_SERVICE.batchSave(new DynamicObject[]{tenureNew});
        }
    }

    public DynamicObject loadSingle(long pkId) {
        return NOMINATE_DOMAIN_SERVICE.queryNominateBillById(pkId);
    }

    /**
     * Activity bills and their workflow tasks are terminated before any submitter is notified. The
     * main bill's own workflow is not terminated here; terminateMainBillWorkflow is called only
     * from departure handling.
     */
    public void batchTerminateAppointBill(DynamicObject[] appointBills) {
        terminateActivityAndWorkflow(appointBills);
        sendTerminateMessageToSubmitter(appointBills);
    }

    /**
     * Runs the terminate operation on all bills in one call, using the first bill's entity name as
     * the form id, so every bill must belong to that form. The reason is a fixed localized text
     * and terminatorId is the string 1. When ignoreCheckRight is true, ishasright is set so the
     * permission check is skipped. Every outcome, including an exception, is only logged.
     */
    private void terminateMainBillWorkflow(DynamicObject[] appointBills, Boolean ignoreCheckRight) {
        try {
            List<String> billNos = Arrays.stream(appointBills).map(dynObj -> dynObj.getString("billno")).collect(Collectors.toList());
            LOGGER.info("terminate , bills: {}", billNos);
            String formId = appointBills[0].getDataEntityType().getName();
            OperateOption operateOption = OperateOption.create();
            LocaleString terminationReason = ResManager.getLocaleString("员工已离职", "NominateApplicationService_1", "tdc-cadm-business");
            operateOption.setVariableValue("terminationidea", String.valueOf(terminationReason));
            operateOption.setVariableValue("terminatorId", "1");
            if (ignoreCheckRight) {
                // 不检查权限
                operateOption.setVariableValue("ishasright", "true");
            }
            OperationResult operationResult = OperationServiceHelper.executeOperate("terminate", formId, appointBills, operateOption);
            if (operationResult.isSuccess()) {
                LOGGER.error("terminate success");
            } else {
                LOGGER.error("terminate fail: {}", operationResult.getMessage());
            }
        } catch (Exception e) {
            LOGGER.error("terminate error, {}", e.getMessage());
        }
    }

    /**
     * Sends one cadm_stop message per bill to the user in nominateper, linked to the bill itself.
     * The bill id serves as both the business key and the bill id.
     */
    private void sendTerminateMessageToSubmitter(DynamicObject[] appointBills) {
        for (DynamicObject appointBill : appointBills) {
            long submitterId = HRDyObjectPropUtil.getId(appointBill.getDynamicObject("nominateper"));
            long appointBillId = appointBill.getLong("id");
            String formId = appointBill.getDataEntityType().getName();
            // 待办链接
            String contentUrl = new UrlBuilder(UrlService.getDomainContextUrl(), formId)
                    .setParameter("formPkId", String.valueOf(appointBillId)).builder();
            BosMessageService.sendTemplateMessage(contentUrl, Lists.newArrayList(submitterId), appointBillId, formId, "cadm_stop", appointBillId);
        }
    }

    /**
     * Gathers the distinct activity form ids across all bills and asks each form's service once to
     * terminate its activity bills for the whole id list. It then terminates the workflow
     * instances of the bills those services return, in one batch. Example: bills linked to forms A
     * and B, and to B and C, give three fireTerminateActivity calls, each with both bill ids.
     */
    private void terminateActivityAndWorkflow(DynamicObject[] appointBills) {
        // Primary keys are converted through their string form, so both Long and other numeric key
        // types end up as Long.
        List<Long> appointBillIds = Arrays.stream(appointBills).map(dataEntity -> Long.valueOf(dataEntity.getPkValue().toString())).collect(Collectors.toList());
        List<DynamicObject> terminateTaskActivityBills = new ArrayList<>();
        // A set, so a form shared by several bills is terminated once for all of them rather than
        // once per bill.
        Set<String> allTerminateActvFormIds = new HashSet<>();
        for (Long appointBillId : appointBillIds) {
            DynamicObject[] activityObjs = ACTV_SERVICE.getActivityByAppointBillId(appointBillId);
            List<String> actvFormIds = Arrays.stream(activityObjs)
                    .map(activityObj -> activityObj.getString("bindbizkey"))
                    .collect(Collectors.toList());
            allTerminateActvFormIds.addAll(actvFormIds);
        }
        for (String actvFormId : allTerminateActvFormIds) {
            IActivityBillCommonService activityService = (IActivityBillCommonService) ServiceFactory.getService(actvFormId);
            List<DynamicObject> terminateSuccessActivityBills = activityService.fireTerminateActivity(appointBillIds);
            terminateTaskActivityBills.addAll(terminateSuccessActivityBills);
        }
        // Only the batch task termination is guarded. An exception from an activity service above
        // propagates to the caller.
        try {
            List<Long> instanceTaskIds = terminateTaskActivityBills.stream()
                    .map(terminateTaskActivityBill -> terminateTaskActivityBill.getLong("instanceid"))
                    .collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(instanceTaskIds)) {
                // The first bill's terminationidea is used as the reason for every instance in the
                // batch.
                String terminateReason = appointBills[0].getString("terminationidea");
                ACTV_SERVICE.batchTerminateTask(instanceTaskIds, terminateReason);
            }
        } catch (Exception e) {
            List<Object> billIds = terminateTaskActivityBills.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            LOGGER.error("batchTerminateTask error, bill : {}, msg : {}", billIds, e.getMessage());
        }
    }

    /**
     * Marks each bill terminated in memory: status fields, terminator, optional reason, terminate
     * and finish times, and billstatus and auditstatus set to F. It then points the listed
     * references at their source versions and saves all bills with one updateData call. A null or
     * empty reason keeps the bill's existing terminationidea.
     */
    public void terminateAppoint(DynamicObject[] nominateBills, String terminationReason, long terminatorId) {
        // One Date is shared, so every bill gets identical terminatedate and appointfinishedtime
        // values.
        Date nowDay = new Date();
        for (DynamicObject nominateBill : nominateBills) {
            nominateBill.set("appointstatus", AppointStatusEnum.TERMINATE_APPOINT.getVal());
            nominateBill.set("nominatestatus", NominateStatusEnum.TERMINATE_NOMINATE.getVal());
            if (!HRStringUtils.isEmpty(terminationReason)) {
                nominateBill.set("terminationidea", terminationReason);
            }
            nominateBill.set("terminater", terminatorId);
            nominateBill.set("terminatedate", nowDay);
            nominateBill.set("appointfinishedtime", nowDay);
            nominateBill.set("billstatus", "F");
            nominateBill.set("auditstatus", "F");
            // 任免前后数据的字段值设为源vid
            setFieldValueToSourceVid(nominateBill,
                    "acompany", "aposition", "aadminorg", "ajob", "astandardposition",
                    "dposition", "dadminorg", "djob", "dstandardposition", "dcompany",
                    "bpositionhis", "bjobhis", "badminorghis", "bcompanyhis");
        }
        // Saving happens after the loop, so an exception on any bill leaves every bill unsaved.
        updateData(nominateBills);
    }

    public DynamicObject[] queryNominateByEmployee(String selectProperties, Long employeeId) {
        return NOMINATE_DOMAIN_SERVICE.queryNominateByEmployee(selectProperties, employeeId);
    }

    public DynamicObject[] queryNominateBillsByIds(String selectProperties, List<Long> pkIds) {
        return NOMINATE_DOMAIN_SERVICE.queryNominateBillsByIds(selectProperties, pkIds);
    }

    public DynamicObject[] queryOriginalNominateBillsByIds(String selectProperties, List<Long> pkIds) {
        return NOMINATE_DOMAIN_SERVICE.queryOriginalNominateBillsByIds(selectProperties, pkIds);
    }

    /**
     * Delegates to the domain service, which rewrites each named reference field on the bill.
     */
    public void setFieldValueToSourceVid(DynamicObject nominate, String... fieldKeys) {
        NOMINATE_DOMAIN_SERVICE.setFieldValueToSourceVid(nominate, fieldKeys);
    }

    public void updateData(DynamicObject[] dataEntities) {
        NOMINATE_DOMAIN_SERVICE.updateData(dataEntities);
    }

    /**
     * Same shape as queryBrewBills, filtered by job and the current user and selecting brewjob
     * instead of brewposition.
     */
    public DynamicObject[] queryBrewBillsByJob(long personId, long jobId, long currUserId) {
        String selectProperties = "billno,brewdate,brewfollowupper,entryentity.brewcomment,entryentity.person,positiontype,brewjob";
        return BREW_BILL_DOMAIN_SERVICE.queryByPersonAndJob(selectProperties, personId, jobId, currUserId);
    }

    /**
     * Standard-position variant of queryBrewBills, filtered by the current user and selecting
     * brewstandardposition.
     */
    public DynamicObject[] queryBrewBillsByStandardPositon(long personId, long standardPositionId, long currUserId) {
        String selectProperties = "billno,brewdate,brewfollowupper,entryentity.brewcomment,entryentity.person,positiontype,brewstandardposition";
        return BREW_BILL_DOMAIN_SERVICE.queryByPersonAndStandardPosition(selectProperties, personId, standardPositionId, currUserId);
    }

    /**
     * For each listed reference that is set, writes the referenced object's boid into the matching
     * _id property, so the bill refers to the boid instead of the loaded row id. Null references
     * are left unchanged. Example: aposition loaded with id 11 and boid 7 leaves aposition_id at
     * 7.
     */
    public void setOpBoId(DynamicObject dataEntity) {
        if (null != dataEntity.getDynamicObject("aposition")) {
            DynamicObject aPosition = dataEntity.getDynamicObject("aposition");
            dataEntity.set("aposition_id", aPosition.getLong(BOID));
        }
        if (null != dataEntity.getDynamicObject("ajob")) {
            DynamicObject aJob = dataEntity.getDynamicObject("ajob");
            dataEntity.set("ajob_id", aJob.getLong(BOID));
        }
        if (null != dataEntity.getDynamicObject("astandardposition")) {
            DynamicObject aStandardPosition = dataEntity.getDynamicObject("astandardposition");
            dataEntity.set("astandardposition_id", aStandardPosition.getLong(BOID));
        }
        if (null != dataEntity.getDynamicObject("acompany")) {
            DynamicObject aCompany = dataEntity.getDynamicObject("acompany");
            dataEntity.set("acompany_id", aCompany.getLong(BOID));
        }
        if (null != dataEntity.getDynamicObject("aadminorg")) {
            DynamicObject aAdminOrg = dataEntity.getDynamicObject("aadminorg");
            dataEntity.set("aadminorg_id", aAdminOrg.getLong(BOID));
        }
        if (null != dataEntity.getDynamicObject("dposition")) {
            DynamicObject dPosition = dataEntity.getDynamicObject("dposition");
            dataEntity.set("dposition_id", dPosition.getLong(BOID));
        }
        if (null != dataEntity.getDynamicObject("djob")) {
            DynamicObject dJob = dataEntity.getDynamicObject("djob");
            dataEntity.set("djob_id", dJob.getLong(BOID));
        }
        if (null != dataEntity.getDynamicObject("dstandardposition")) {
            DynamicObject dStandardPosition = dataEntity.getDynamicObject("dstandardposition");
            dataEntity.set("dstandardposition_id", dStandardPosition.getLong(BOID));
        }
        if (null != dataEntity.getDynamicObject("dcompany")) {
            DynamicObject dCompany = dataEntity.getDynamicObject("dcompany");
            dataEntity.set("dcompany_id", dCompany.getLong(BOID));
        }
        if (null != dataEntity.getDynamicObject("dadminorg")) {
            DynamicObject dAdminOrg = dataEntity.getDynamicObject("dadminorg");
            dataEntity.set("dadminorg_id", dAdminOrg.getLong(BOID));
        }
        if (null != dataEntity.getDynamicObject("bpositionhis")) {
            DynamicObject bPosition = dataEntity.getDynamicObject("bpositionhis");
            dataEntity.set("bpositionhis_id", bPosition.getLong(BOID));
        }
        if (null != dataEntity.getDynamicObject("bjobhis")) {
            DynamicObject bJob = dataEntity.getDynamicObject("bjobhis");
            dataEntity.set("bjobhis_id", bJob.getLong(BOID));
        }
        if (null != dataEntity.getDynamicObject("bstandardpositionhis")) {
            DynamicObject bStandardPosition = dataEntity.getDynamicObject("bstandardpositionhis");
            dataEntity.set("bstandardpositionhis_id", bStandardPosition.getLong(BOID));
        }
        if (null != dataEntity.getDynamicObject("bcompanyhis")) {
            DynamicObject bCompany = dataEntity.getDynamicObject("bcompanyhis");
            dataEntity.set("bcompanyhis_id", bCompany.getLong(BOID));
        }
        if (null != dataEntity.getDynamicObject("badminorghis")) {
            DynamicObject bAdminOrg = dataEntity.getDynamicObject("badminorghis");
            dataEntity.set("badminorghis_id", bAdminOrg.getLong(BOID));
        }
    }

    /**
     * Loads one brew bill by id for the person and current user, selecting the position, job and
     * standard-position fields together.
     */
    public DynamicObject queryBrewById(long brewId, long personId, long currUserId) {
        String selectProperties =
                "billno,brewdate,brewfollowupper,entryentity.brewcomment,entryentity.person,positiontype,brewstandardposition,brewjob,brewposition";
        return BREW_BILL_DOMAIN_SERVICE.queryByPersonAndId(selectProperties, personId, brewId, currUserId);
    }

    public DynamicObject[] queryNominateByPermission(String selectProperties, long userId, List<String> statusList,
            String permItemId) {
        return NOMINATE_DOMAIN_SERVICE.queryNominateByPermission(selectProperties, userId, statusList, permItemId);
    }

    public List<Map<String, Object>> getNominateRecord(Map<String, Object> params) {
        return NOMINATE_DOMAIN_SERVICE.getNominateRecord(params);
    }

    public void updateAppointFinishedTime() {
        NOMINATE_DOMAIN_SERVICE.updateAppointFinishedTime();
    }

    /**
     * Groups the depemp ids of terminated nominate bills under their brewing bill id. Brew ids
     * with no such bill are absent from the result, and an empty query returns an empty map.
     * Example: rows (brew 1, depemp 10), (brew 1, depemp 11) and (brew 2, depemp 12) give {1=[10,
     * 11], 2=[12]}.
     */
    public Map<Long, List<Long>> queryTerminationDepemp(List<Long> brewIds) {
        Map<Long, List<Long>> result = new HashMap<>(16);
        String selectProperties = "brewingbill_id,depemp_id";
        DynamicObject[] nominateBills = NOMINATE_DOMAIN_SERVICE.queryTerminationNominateByBrewIds(selectProperties,
                brewIds);
        if (nominateBills.length > 0) {
            result = Arrays.stream(nominateBills).collect(
                    Collectors.groupingBy(p -> p.getLong("brewingbill_id"),
                            Collectors.mapping(p -> p.getLong("depemp_id"), Collectors.toList())));
        }
        return result;
    }

    public void maintainAppointRemoveRel(long nominateId) {
        LOGGER.info("maintainAppointRemoveRel, nominateId:{}", nominateId);
        // The whole method does nothing when the cadre parameter reports the module closed.
        if (!new CadreParamHelper().getOpenCadm()) {
            LOGGER.info("maintainAppointRemoveRel isOpencadm is close or not tdc");
            return;
        }
        // Only the fields needed for the branches below are loaded. dismisstenure is used solely
        // as a presence check for ordinary appointments.
        DynamicObject nominateBill =
                NOMINATE_DOMAIN_SERVICE.queryNominateBillById(
                        "person_id,employee_id,appointenddate,appointtype_id,applykind,dismisstenure",
                        nominateId);
        // 任职记录查询字段
        String selectProperties =
                "id,person_id,employee_id,appointid,dismissbillid,positiontype,standardposition_id,"
                        + "position_id,job_id,cadrecat_id,adminorg_id,appointdate,appointreason,"
                        + "isprimappoint,pptreasongroup_id,appointtype_id,apptreasongroup_id,dismissreasongroup,dismissreason,dismisstype_id";
        // Appoint records are looked up by this bill's id in two roles: as the dismiss bill of one
        // record and as the appoint bill of another. Either lookup may return null.
        DynamicObject dismissRecord =
                APPOINT_RECORD_SERVICE.queryAppointRecordByDismissId(selectProperties, nominateId);
        DynamicObject appointRecord =
                APPOINT_RECORD_SERVICE.queryAppointRecordByAppointId(selectProperties, nominateId);
        // Three paths follow. For the special appoint type there is one combined call. For other
        // appoint types, the dismiss record is updated first and then the appointment is inserted.
        // Without an appoint record, either type updates only the dismiss record.
        // For any other applykind, only the dismiss record is updated. nominateBill must exist,
        // because it is read without a null check.
        if (ApplyKindEnum.APPOINT.getNumber().equals(nominateBill.getString("applykind"))) {
            long appointTypeId = nominateBill.getLong("appointtype_id");
            if (1472625044948646912L == appointTypeId) {
                // 复任申请，更新免职记录，插入新的任职记录
                if (dismissRecord == null && appointRecord == null) {
                    LOGGER.info("dismissRecord && appointRecord is null");
                    return;
                }
                // Without a dismiss record, the special type sends a plain insert, just as
                // handleAppoint does.
                if (dismissRecord == null) {
                    Map<String, Object> newRecordParam =
                            buildCommonAppointRemoveRelParam("1", appointRecord);
                    newRecordParam.put("datatype", "insert");
                    newRecordParam.put("appointrecordid", appointRecord.getLong("id"));
                    Map<String, Object> result =
                            ExternalDataService.insertOrUpdateAppointRemoveRel(newRecordParam);
                    LOGGER.info("Insert new record by reappointment, result:{}", result);
                } else if (appointRecord == null) {
                    // No new appoint record to link yet: only the old dismiss record is updated.
                    handleDismiss(nominateBill, dismissRecord);
                } else {
                    // 更新之前的免职记录
                    Map<String, Object> newRecordParam =
                            buildCommonAppointRemoveRelParam("1", appointRecord);
                    // The reappointment data type carries both records in one call:
                    // appointrecordid is the old dismiss record and newappointrecordid is the new
                    // appoint record.
                    newRecordParam.put("datatype", "reappointment");
                    newRecordParam.put("appointrecordid", dismissRecord.getLong("id"));
                    newRecordParam.put("newappointrecordid", appointRecord.getLong("id"));
                    newRecordParam.put("dismissdate", nominateBill.getDate("appointenddate"));
                    newRecordParam.put("dismisstypeid", nominateBill.getLong("appointtype_id"));
                    // The map was built with status 1, which fills only the appoint dispatch keys.
                    // The new appointment's release date and number are therefore reused as the
                    // dismissal's, and are present only when a release bill was found.
                    if (newRecordParam.containsKey("appointdispatchdate")) {
                        Object appointDispatchDate = newRecordParam.get("appointdispatchdate");
                        newRecordParam.put("dismissdispatchdate", appointDispatchDate);
                    }
                    if (newRecordParam.containsKey("appointdispatchnymber")) {
                        Object appointDispatchnymber = newRecordParam.get("appointdispatchnymber");
                        newRecordParam.put("dismissdispatchnymber", appointDispatchnymber);
                    }
                    Map<String, Object> result =
                            ExternalDataService.insertOrUpdateAppointRemoveRel(newRecordParam);
                    LOGGER.info("Insert new record, result:{}", result);
                }
            } else {
                DynamicObject dismissTenure = nominateBill.getDynamicObject("dismisstenure");
                // For ordinary appointments, the dismiss side is updated only when the bill names
                // a dismiss tenure and the dismiss record exists.
                if (dismissTenure != null && dismissRecord != null) {
                    handleDismiss(nominateBill, dismissRecord);
                }
                // handleAppoint reads the record's id, so it runs only once the appoint record exists.
                if (appointRecord != null) {
                    handleAppoint(appointRecord);
                }
            }
        } else {
            // 只处理免职记录更新
            if (dismissRecord == null) {
                LOGGER.info("dismissRecord is null");
                return;
            }
            handleDismiss(nominateBill, dismissRecord);
        }
    }

    /**
     * Sends an insert for the appoint record with status 1. The dispatch keys therefore come from
     * the effective release bill of the record's appointid.
     */
    private void handleAppoint(DynamicObject appointRecord) {
        Map<String, Object> newRecordParam = buildCommonAppointRemoveRelParam("1", appointRecord);
        newRecordParam.put("datatype", "insert");
        newRecordParam.put("appointrecordid", appointRecord.getLong("id"));
        Map<String, Object> result = ExternalDataService.insertOrUpdateAppointRemoveRel(newRecordParam);
        LOGGER.info("Insert new record, result:{}", result);
    }

    /**
     * Sends an update for the dismiss record with status 2, so the dispatch keys come from the
     * release bill of its dismissbillid. The bill's appointenddate and appointtype_id are added as
     * the dismiss date and type.
     */
    private void handleDismiss(DynamicObject nominateBill, DynamicObject dismissRecord) {
        Map<String, Object> oldRecordParam = buildCommonAppointRemoveRelParam("2", dismissRecord);
        oldRecordParam.put("datatype", "update");
        oldRecordParam.put("appointrecordid", dismissRecord.getLong("id"));
        oldRecordParam.put("dismissdate", nominateBill.getDate("appointenddate"));
        oldRecordParam.put("dismisstypeid", nominateBill.getLong("appointtype_id"));
        Map<String, Object> result =
                ExternalDataService.insertOrUpdateAppointRemoveRel(oldRecordParam);
        LOGGER.info("Update old record, result:{}", result);
    }

    /**
     * Copies the record's person, employee, target, org, type, reason and primary-appointment
     * fields under the keys expected by insertOrUpdateAppointRemoveRel. Status 1 adds the appoint
     * dispatch date and number from the effective release bill of appointid. Status 2 adds the
     * dismiss ones, using dismissbillid. Any other status adds neither.
     */
    public Map<String, Object> buildCommonAppointRemoveRelParam(String appointTypeStatus,
            DynamicObject appointRecord) {
        Map<String, Object> param = new HashMap<>(16);
        // A null record yields an empty map. Callers still add datatype and the ids to it.
        if (appointRecord == null) {
            return param;
        }
        param.put("personid", appointRecord.getLong("person_id"));
        param.put("employeeid", appointRecord.getLong("employee_id"));
        param.put("stdpositionvid", appointRecord.getLong("standardposition_id"));
        param.put("positionvid", appointRecord.getLong("position_id"));
        param.put("jobvid", appointRecord.getLong("job_id"));
        param.put("apositiontype", appointRecord.getString("positiontype"));
        param.put("cadrecatid", appointRecord.getLong("cadrecat_id"));
        param.put("adminorgvid", appointRecord.getLong("adminorg_id"));
        param.put("appointtypeid", appointRecord.getLong("appointtype_id"));
        param.put("appointdate", appointRecord.getDate("appointdate"));
        param.put("apptreasonggroupid", appointRecord.getLong("apptreasongroup_id"));
        param.put("appointreason", appointRecord.getString("appointreason"));
        param.put("isprimappoint", appointRecord.getBoolean("isprimappoint"));
        // The reason group id goes under dismissreason and the free-text reason under
        // dismissreasondetail.
        param.put("dismissreason", appointRecord.getLong("dismissreasongroup_id"));
        param.put("dismissreasondetail", appointRecord.getString("dismissreason"));
        param.put("appointtypestatus", appointTypeStatus);
        // 取任命或免职生效发文单的发文日期和发文文号
        if ("1".equals(appointTypeStatus)) {
            long appointId = appointRecord.getLong("appointid");
            DynamicObject releaseBill =
                    releaseBillApplicationService.getEffectiveReleaseBillByNominateId(appointId);
            // With no effective release bill the dispatch keys stay absent. The containsKey checks
            // in maintainAppointRemoveRel depend on that.
            if (releaseBill != null) {
                param.put("appointdispatchdate", releaseBill.getDate("releasetime"));
                param.put("appointdispatchnymber", releaseBill.getString("relsfilenum"));
            }
        } else if ("2".equals(appointTypeStatus)) {
            long dismissBillId = appointRecord.getLong("dismissbillid");
            DynamicObject releaseBill =
                    releaseBillApplicationService.getEffectiveReleaseBillByNominateId(dismissBillId);
            if (releaseBill != null) {
                param.put("dismissdispatchdate", releaseBill.getDate("releasetime"));
                param.put("dismissdispatchnymber", releaseBill.getString("relsfilenum"));
            }
        }
        return param;
    }

    /**
     * Handles a person's departure. In-progress nominate bills, and dismiss bills that succeeded
     * or were terminated, get departpersonid set and are saved. terminationParam 2 then messages
     * the distinct submitters of the nominate bills. terminationParam 1 terminates those bills'
     * workflows without a permission check. Any other value only stores the mark. Nothing happens
     * when both queries are empty.
     */
    public void handleDepartCadresAppointBill(Long personId, String terminationParam) {
        String selectProperties =
                "applykind,billno,appointstatus,nominatestatus,terminationidea,terminater,terminatedate,appointfinishedtime,billstatus,auditstatus,acompany,aposition,aadminorg,ajob,astandardposition,dposition,dadminorg,djob,dstandardposition,dcompany,bpositionhis,bjobhis,badminorghis,bcompanyhis,"
                        + "nominateper,person,departpersonid";
        DynamicObject[] nominateBills = NOMINATE_DOMAIN_SERVICE.queryNominateBillsByStatus(selectProperties,
                Collections.singletonList(AppointStatusEnum.ING_APPOINT.getVal()), personId);
        List<String> dismissStatusList = Arrays.asList(AppointStatusEnum.SUCCESS_APPOINT.getVal(),
                AppointStatusEnum.TERMINATE_APPOINT.getVal());
        DynamicObject[] dismissBills =
                DISMISS_DOMAIN_SERVICE.queryDismissBillsByStatus(selectProperties, dismissStatusList, personId);
        if (nominateBills.length == 0 && dismissBills.length == 0) {
            return;
        }
        if (nominateBills.length > 0) {
            // Both bill kinds are marked and saved before any message or termination, so the mark
            // is stored even if a later step fails.
            Arrays.stream(nominateBills).forEach(p -> p.set("departpersonid", personId));
            NOMINATE_DOMAIN_SERVICE.updateData(nominateBills);
        }
        if (dismissBills.length > 0) {
            Arrays.stream(dismissBills).forEach(p -> p.set("departpersonid", personId));
            DISMISS_DOMAIN_SERVICE.updateData(dismissBills);
        }
        Map<String, String> params = new HashMap<>(16);
        params.put("type", "list");
        params.put("dataSource", "departMsg");
        params.put("personId", String.valueOf(personId));
        if ("2".equals(terminationParam)) {
            if (nominateBills.length > 0) {
                List<Long> nominateSubmitUserIds =
                        Arrays.stream(nominateBills).map(p -> p.getLong("nominateper.id")).distinct()
                                .collect(Collectors.toList());
                // The first nominate bill supplies the bill id and the person number and name for
                // the single message.
                long billId = nominateBills[0].getLong("id");
                String personNumber = nominateBills[0].getString("person.number");
                params.put("personNumber", personNumber);
                String personName = nominateBills[0].getString("person.name");
                params.put("personName", personName);
                // Only the submitters of nominate bills are messaged. Dismiss bills are marked but
                // not notified here.
                BosMessageService.sendDepartMessage("cadm_nominatebill", params, nominateSubmitUserIds, billId,
                        "cadm_rmlzyj");
            }
        } else if ("1".equals(terminationParam)) {
            if (nominateBills.length > 0) {
                // Termination only runs when nominate bills exist, while the completion log line
                // below is written in every case.
                terminateMainBillWorkflow(nominateBills, Boolean.TRUE);
            }
            LOGGER.info("Automatically complete the cadre termination process.");
        }
    }

    /**
     * Reverses departure handling for a person. Bills are split by applykind. Submitters of
     * appoint bills marked with the bill's own person are notified with cadm_rmlzch. Submitters of
     * unmarked dismiss bills that are still in progress or succeeded are notified with
     * cadm_mzlzch. departpersonid is cleared on every loaded bill.
     */
    public void handleWithdrawDepartCadresAppointBill(Long personId) {
        // 如果存在提名单
        String selectProperties = "applykind,nominateper,person,departpersonid,nominatedate,appointstatus";
        DynamicObject[] nominateBills =
                NOMINATE_DOMAIN_SERVICE.queryNominateBillsByPersonId(selectProperties, personId);
        if (nominateBills.length == 0) {
            return;
        }
        List<DynamicObject> nominateList = Arrays.stream(nominateBills)
                .filter(p -> ApplyKindEnum.APPOINT.getNumber().equals(p.getString("applykind")))
                .collect(Collectors.toList());
        List<DynamicObject> dismissList = Arrays.stream(nominateBills)
                .filter(p -> ApplyKindEnum.DISMISS.getNumber().equals(p.getString("applykind")))
                .collect(Collectors.toList());
        List<Long> nominateSubmitUserIds = new ArrayList<>(10);
        List<Long> dismissSubmitUserIds = new ArrayList<>(10);
        if (nominateList.size() > 0) {
            nominateSubmitUserIds = nominateList.stream()
                    .filter(p -> p.get("departpersonid") != null && p.getLong("departpersonid.id") != 0L
                            && p.getLong("departpersonid.id") == p.getLong("person.id"))
                    .map(p -> p.getLong("nominateper.id"))
                    .distinct()
                    .collect(Collectors.toList());
        }
        if (dismissList.size() > 0) {
            List<DynamicObject> dismissBillsToNotify = dismissList.stream()
                    .filter(p -> p.get("departpersonid") == null || p.getLong("departpersonid_id") == 0L)
                    .filter(p -> AppointStatusEnum.ING_APPOINT.getVal().equals(p.getString("appointstatus"))
                            || AppointStatusEnum.SUCCESS_APPOINT.getVal().equals(p.getString("appointstatus")))
                    .collect(Collectors.toList());
            dismissSubmitUserIds =
                    dismissBillsToNotify.stream().map(p -> p.getLong("nominateper.id")).distinct().collect(Collectors.toList());
        }
        // Clearing comes after both filters so they still see the old marks. Every loaded bill is
        // saved, including bills of other applykinds.
        Arrays.stream(nominateBills).forEach(p -> p.set("departpersonid", 0L));
        NOMINATE_DOMAIN_SERVICE.updateData(nominateBills);
        // The same params map serves both messages. The dismiss message overwrites personNumber
        // and personName with the first dismiss bill's values.
        Map<String, String> params = new HashMap<>(16);
        params.put("type", "list");
        params.put("dataSource", "withdrawDepartMsg");
        params.put("personId", String.valueOf(personId));
        if (nominateList.size() > 0 && nominateSubmitUserIds.size() > 0) {
            long billId = nominateList.get(0).getLong("id");
            String personNumber = nominateBills[0].getString("person.number");
            params.put("personNumber", personNumber);
            String personName = nominateBills[0].getString("person.name");
            params.put("personName", personName);
            BosMessageService.sendDepartMessage("cadm_nominatebill", params, nominateSubmitUserIds, billId,
                    "cadm_rmlzch");
        }
        if (dismissList.size() > 0 && dismissSubmitUserIds.size() > 0) {
            long billId = dismissList.get(0).getLong("id");
            String personNumber = dismissList.get(0).getString("person.number");
            params.put("personNumber", personNumber);
            String personName = dismissList.get(0).getString("person.name");
            params.put("personName", personName);
            BosMessageService.sendDepartMessage("cadm_dismissbill", params, dismissSubmitUserIds, billId,
                    "cadm_mzlzch");
        }
    }

    /**
     * Collects the person ids behind the current view: the selected rows' bills on a list view, or
     * the person_id value on a bill view. It passes them to the form service to set the
     * termination reason parameter. Any other view type passes an empty list, and a null plugin
     * does nothing.
     */
    public void setDefaultReasonByDepart(AbstractFormPlugin plugin) {
        if (plugin == null) {
            return;
        }
        IFormView view = plugin.getView();
        List<Long> personIdList = new ArrayList<>(10);
        // 如果是列表管理页面
        if (view instanceof ListView) {
            ListSelectedRowCollection selectedRows = ((ListView) view).getSelectedRows();
            if (selectedRows.size() > 0) {
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                // Primary keys that are not Long values are dropped before the bills are loaded.
                List<Long> ids = Arrays.stream(primaryKeyValues).filter(obj -> obj instanceof Long)
                        .map(obj -> (Long) obj).collect(Collectors.toList());
                DynamicObject[] bills = queryNominateBillsByIds("person", ids);
                personIdList = Arrays.stream(bills).map(p -> p.getLong("person.id")).collect(Collectors.toList());
            }
        }
        // 如果是卡片页面
        if (view instanceof BillView) {
            IDataModel model = view.getModel();
            // The model value is cast to Long. A missing person produces a list holding one null
            // element.
            Long personId = (Long) model.getValue(PERSON_ID);
            personIdList = Collections.singletonList(personId);
        }
        cadmFormService.setTerminationReasonParam(plugin, personIdList);
    }

    /**
     * 根据提名单维护字段取值更新任职记录
     */
    public void updateAppointRecordData() {
        // Loads every appoint record, then loads all nominate bills it references as appointid or
        // dismissbillid in one query. Type, post-type and reason fields are copied onto each
        // record from the bill in each role, and dpostype is filled from the dismiss tenure's
        // employee org relation. All records are saved in one call.
        String selectProperties =
                "appointid,apostype,dismissbillid,appointtype,apptreasongroup,appointreason,dismisstype,"
                        + "dismissreasongroup,dismissreason,dpostype";
        DynamicObject[] appointRecordData = APPOINT_RECORD_SERVICE.queryAllAppointRecordData(selectProperties);
        if (appointRecordData.length == 0) {
            return;
        }
        // Zero and null ids are dropped. Duplicates remain until the distinct merge below.
        List<Long> appointIdList = Arrays.stream(appointRecordData)
                .map(p -> p.getLong("appointid"))
                .filter(p -> p != null && p != 0L)
                .collect(Collectors.toList());
        List<Long> dismissIdList = Arrays.stream(appointRecordData)
                .map(p -> p.getLong("dismissbillid"))
                .filter(p -> p != null && p != 0L)
                .collect(Collectors.toList());
        List<Long> nominateBillIds =
                Stream.concat(appointIdList.stream(), dismissIdList.stream()).distinct().collect(Collectors.toList());
        // 获取提名单维护字段值
        DynamicObject[] nominateBills = queryNominateBillsByIds(
                "id,apostype,appointtype,apptreasongroup,appointreason,dpostype,dismisstenure", nominateBillIds);
        // Only bills with a dismiss tenure contribute depemp ids to the external lookup.
        List<Long> depempIds = Arrays.stream(nominateBills).filter(p -> p.get("dismisstenure") != null)
                .map(p -> p.getLong("dismisstenure.depemp.id")).collect(Collectors.toList());
        List<Map<String, Object>> empOrgrels = ExternalService.listDataEmpOrgrels(depempIds);
        // Bills are indexed by id. If an id repeats, the first bill is kept.
        Map<Long, DynamicObject> nominateMap = Arrays.stream(nominateBills).collect(
                Collectors.toMap(value -> value.getLong("id"), value -> value, (v1, v2) -> v1));
        Arrays.stream(appointRecordData).forEach(record -> {
            //任命时，appointid取值就是nbill.id
            //免职时，dismissbillid取值就是nbill.id
            long appointId = record.get("appointid") == null ? 0L : record.getLong("appointid");
            long dismissId = record.get("dismissbillid") == null ? 0L : record.getLong("dismissbillid");
            DynamicObject appointBill = nominateMap.get(appointId);
            if (appointBill != null) {
                record.set("appointtype", appointBill.get("appointtype"));
                record.set("apostype", appointBill.get("apostype"));
                record.set("apptreasongroup", appointBill.get("apptreasongroup"));
                record.set("appointreason", appointBill.get("appointreason"));
            }
            DynamicObject dismissBill = nominateMap.get(dismissId);
            if (dismissBill != null) {
                // The dismissal's own appointtype, apptreasongroup and appointreason fill the
                // record's dismiss-side fields, so the same bill fields serve both roles.
                record.set("dismisstype", dismissBill.get("appointtype"));
                record.set("dismissreasongroup", dismissBill.get("apptreasongroup"));
                record.set("dismissreason", dismissBill.get("appointreason"));
                if (dismissBill.get("dismisstenure") != null) {
                    long depempId = dismissBill.getLong("dismisstenure.depemp.id");
                    // A linear search per record over the relation list, taking the first entry
                    // whose depemp equals the tenure's. depemp values are cast to Long.
                    Optional<Map<String, Object>> depempOptional = empOrgrels.stream()
                            .filter(p -> p.get("depemp") != null && ((Long) p.get("depemp")) == depempId).findFirst();
                    if (depempOptional.isPresent()) {
                        Map<String, Object> empOrgrel = depempOptional.get();
                        // postype is parsed from its string form, so Long and String values both
                        // work. Example: "42" becomes 42, and a missing value becomes 0.
                        long posTypeId = empOrgrel.get("postype") == null ? 0L
                                : Long.parseLong(String.valueOf(empOrgrel.get("postype")));
                        // 免职岗位序列
                        record.set("dpostype", posTypeId);
                    }
                }
            }
        });
        APPOINT_RECORD_SERVICE.save(appointRecordData);
    }

    /**
     * 根据提名单关联的人员任职记录更新提名单的免职岗位序列
     */
    public void updateNominateDPosType() {
        // Selects bills whose dpostype is 0 or null and whose dismisstenure is set. Both filters
        // are passed together, so a bill must satisfy both.
        QFilter dPosTypeFilter = new QFilter("dpostype", "=", 0L).or("dpostype", "=", null);
        QFilter tenureFilter = new QFilter("dismisstenure", "!=", 0L).and("dismisstenure", "!=", null);
        DynamicObject[] bills =
                NOMINATE_DOMAIN_SERVICE.query("id,dismisstenure,dpostype", new QFilter[]{ dPosTypeFilter, tenureFilter });
        if (bills.length == 0) {
            return;
        }
        // Distinct depemp ids, taken only from bills whose dismiss tenure has a depemp.
        List<Long> depempIds = Arrays.stream(bills).filter(p -> p.get("dismisstenure.depemp") != null)
                .map(p -> p.getLong("dismisstenure.depemp.id")).distinct().collect(Collectors.toList());
        //根据任职人员系列信息(DEPEMP)获取列表集合
        List<Map<String, Object>> empOrgrelsList = ExternalService.listDataEmpOrgrels(depempIds);
        // With no relations returned, the method ends without saving any bill.
        if (empOrgrelsList.size() == 0) {
            return;
        }
        // 按depemp建立索引
        Map<Long, Map<String, Object>> depempMap = empOrgrelsList.stream()
                .collect(Collectors.toMap(p -> Long.parseLong(String.valueOf(p.get("depemp"))), p -> p, (v1, v2) -> v1));
        for (DynamicObject bill : bills) {
            long depempId = bill.getLong("dismisstenure.depemp.id");
            Map<String, Object> depemp = depempMap.get(depempId);
            // postype is stored as returned, without the parsing used in updateAppointRecordData.
            // Bills with no match keep their current value.
            if (depemp != null) {
                // 更新提名单的免职岗位序列
                bill.set("dpostype", depemp.get("postype"));
            }
        }
        // Every queried bill is saved, including those left unchanged.
        NOMINATE_DOMAIN_SERVICE.updateData(bills);
    }
}
