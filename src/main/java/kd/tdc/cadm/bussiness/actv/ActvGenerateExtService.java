/*
 * Links workflow instances to the activity bills they produce, and keeps one task row per
 * instance. updateTaskBindBillInfo finds the bill by id and instance across the activity forms,
 * then creates or updates that instance's task as bound. getActivityByAppointBillId reads the
 * bound tasks of a nominate bill. batchTerminateTask moves the bound tasks of the given instances
 * to terminated. The two scheme readers resolve a nominate bill's scheme and one activity's scene
 * and policy, the values CallRuleEngineService.matchPlan filters rules by.
 */
package kd.tdc.cadm.bussiness.actv;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 活动方案与流程任务扩展服务.
 * The activity scheme of a nominate bill is the cadm_actvschemehis row its actvplanhis points to:
 * actschemeentry{activity, scene, policy, actinfo{actbizobj, sla}}. A workflow task reaching an
 * activity is recorded in cadm_actvtask (instanceid, nominatebill, activity, bindbizkey = activity
 * form id, bindbizid = activity bill id, remark, taskstatus, terminatereason, terminatetime).
 */
public class ActvGenerateExtService {

    private static final Log LOGGER = LogFactory.getLog(ActvGenerateExtService.class);

    /**
     * taskstatus: the task is bound to its activity bill.
     */
    private static final String TASK_STATUS_BOUND = "1";

    /**
     * taskstatus: the task was terminated.
     */
    private static final String TASK_STATUS_TERMINATED = "2";

    /**
     * The activity bill forms a workflow task can produce.
     */
    private static final List<String> ACTIVITY_FORM_IDS = Arrays.asList("cadm_appointaudit", "cadm_examinebill",
            "cadm_appointissue", "cadm_publicity", "cadm_appointrelease", "cadm_reviewbill");

    private static final HRBaseServiceHelper ACTV_SCHEME_REPOSITORY = new HRBaseServiceHelper("cadm_actvschemehis");

    private static final HRBaseServiceHelper ACTV_TASK_REPOSITORY = new HRBaseServiceHelper("cadm_actvtask");

    /**
     * Keyed by form id in ACTIVITY_FORM_IDS order, because LinkedHashMap keeps insertion order.
     * updateTaskBindBillInfo therefore probes the forms in that order and binds to the first form
     * whose table holds the bill.
     */
    private static final Map<String, HRBaseServiceHelper> ACTIVITY_BILL_REPOSITORIES = new LinkedHashMap<>();

    static {
        // Built once at class load, so every lookup reuses the same helper per form instead of
        // creating one per call.
        for (String formId : ACTIVITY_FORM_IDS) {
            ACTIVITY_BILL_REPOSITORIES.put(formId, new HRBaseServiceHelper(formId));
        }
    }

    /**
     * 提名单流程所用的活动方案，提名单没有方案时返回null
     */
    public DynamicObject getActivitySchemeFromWorkflow(DynamicObject nominateBill) {
        // A zero actvplanhis means the nominate bill has no scheme, so the method returns null
        // without querying.
        long actvSchemeId = nominateBill.getLong("actvplanhis");
        if (actvSchemeId == 0L) {
            return null;
        }
        return ACTV_SCHEME_REPOSITORY.queryOne(actvSchemeId);
    }

    /**
     * 活动方案中该活动的领域参数 scene、policy；方案或活动不存在时为空map
     */
    public Map<String, String> getActivitySchemeDomainParams(long actvSchemeId, long activityId) {
        // Starts empty, so a caller sees an empty map both when the scheme is missing and when no
        // entry holds the activity.
        Map<String, String> params = new HashMap<>(2);
        DynamicObject actvScheme = ACTV_SCHEME_REPOSITORY.queryOne(actvSchemeId);
        if (actvScheme == null) {
            return params;
        }
        // Only the first entry whose activity id equals activityId is read; a later entry for the
        // same activity is never looked at.
        for (DynamicObject schemeEntry : actvScheme.getDynamicObjectCollection("actschemeentry")) {
            if (schemeEntry.getLong("activity.id") == activityId) {
                params.put("scene", schemeEntry.getString("scene"));
                params.put("policy", schemeEntry.getString("policy"));
                break;
            }
        }
        return params;
    }

    /**
     * 将流程任务绑定到它生成的活动单据。单据须已由 triggerBill 记下该 instanceid。
     */
    public void updateTaskBindBillInfo(Long instanceId, long billId, String remark) {
        String bindBizKey = null;
        DynamicObject activityBill = null;
        // Each form is queried in turn until one returns a row. With six forms, a bill in
        // cadm_reviewbill costs six queries and one in cadm_appointaudit costs one.
        for (Map.Entry<String, HRBaseServiceHelper> entry : ACTIVITY_BILL_REPOSITORIES.entrySet()) {
            QFilter idFilter = new QFilter("id", "=", billId);
            // The instance filter means a bill whose instanceid differs from the given instance is
            // not found, even when the id matches.
            QFilter instanceFilter = new QFilter("instanceid", "=", instanceId);
            activityBill = entry.getValue().queryOriginalOne("id,nominatebill,matchactv",
                    new QFilter[]{idFilter, instanceFilter});
            if (activityBill != null) {
                bindBizKey = entry.getKey();
                break;
            }
        }
        // When no form holds the bill, only an error is logged and no task is written.
        if (activityBill == null) {
            LOGGER.error("updateTaskBindBillInfo, no activity bill {} for instance {}", billId, instanceId);
            return;
        }
        // The task is looked up by instance alone, so each instance has at most one task row here;
        // an existing row is reused and overwritten, a missing one is created.
        DynamicObject task = ACTV_TASK_REPOSITORY.queryOne("id", new QFilter[]{new QFilter("instanceid", "=", instanceId)});
        if (task == null) {
            task = ACTV_TASK_REPOSITORY.generateEmptyDynamicObject();
            task.set("instanceid", instanceId);
        }
        // The nominate bill and activity come from the found bill's nominatebill and matchactv
        // fields, not from the caller.
        task.set("nominatebill", activityBill.getLong("nominatebill"));
        task.set("activity", activityBill.getLong("matchactv"));
        task.set("bindbizkey", bindBizKey);
        task.set("bindbizid", billId);
        task.set("remark", remark);
        // Marking the task bound also revives a task that was terminated earlier for the same
        // instance.
        task.set("taskstatus", TASK_STATUS_BOUND);
        task.set("modifytime", new Date());
        ACTV_TASK_REPOSITORY.saveOne(task);
    }

    /**
     * 提名单已绑定（未终止）的活动任务，行上 bindbizkey 为活动单据的表单id
     */
    public DynamicObject[] getActivityByAppointBillId(Long nominateId) {
        QFilter nominateFilter = new QFilter("nominatebill", "=", nominateId);
        // Terminated tasks are excluded, so a nominate bill whose tasks have all ended yields an
        // empty array.
        QFilter boundFilter = new QFilter("taskstatus", "=", TASK_STATUS_BOUND);
        return ACTV_TASK_REPOSITORY.query("id,instanceid,activity,bindbizkey,bindbizid,taskstatus",
                new QFilter[]{nominateFilter, boundFilter});
    }

    /**
     * 终止这些流程实例的任务，并记下终止原因
     */
    public void batchTerminateTask(List<Long> instanceIds, String reason) {
        // Null or empty input returns at once, so no query is built from an empty id list.
        if (instanceIds == null || instanceIds.isEmpty()) {
            return;
        }
        QFilter instanceFilter = new QFilter("instanceid", "in", instanceIds);
        // Only bound tasks are changed, so tasks already terminated keep their first reason and
        // time.
        QFilter boundFilter = new QFilter("taskstatus", "=", TASK_STATUS_BOUND);
        DynamicObject[] tasks = ACTV_TASK_REPOSITORY.query("id,taskstatus,terminatereason,terminatetime,modifier,modifytime",
                new QFilter[]{instanceFilter, boundFilter});
        if (tasks.length == 0) {
            return;
        }
        // The current user and one timestamp are read once, so every terminated row carries the
        // same modifier and time.
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        for (DynamicObject task : tasks) {
            task.set("taskstatus", TASK_STATUS_TERMINATED);
            task.set("terminatereason", reason);
            task.set("terminatetime", now);
            task.set("modifier", userId);
            task.set("modifytime", now);
        }
        // All changed rows are written back in a single update call.
        ACTV_TASK_REPOSITORY.update(tasks);
        LOGGER.info("batchTerminateTask, instances {}", instanceIds);
    }
}
