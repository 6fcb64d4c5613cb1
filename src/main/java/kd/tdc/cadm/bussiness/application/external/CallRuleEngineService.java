/*
 * Matches rule-engine style configuration against bills. matchPlan reads the rules of a scene and
 * policy in priority order and keeps those whose org and apply kind fit the nominate bill. It
 * returns their plan ids in that order, so the first id is the best match. matchCoopHandler walks
 * an exam plan's entries and maps each entry id to its handlers, according to the entry's handler
 * policy.
 */
package kd.tdc.cadm.bussiness.application.external;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 规则引擎调用
 */
public class CallRuleEngineService {

    /**
     * Rules that pick a plan (cadm_ruleplan: scene, policy, plan (audit scheme), org, applykind,
     * priority). An empty org or applykind matches any bill.
     */
    private static final HRBaseServiceHelper RULE_PLAN_REPOSITORY = new HRBaseServiceHelper("cadm_ruleplan");

    /**
     * handlerpolicy of an exam plan entry: the entry's groupmember users handle it.
     */
    private static final String HANDLER_POLICY_GROUP_MEMBER = "1";

    /**
     * handlerpolicy of an exam plan entry: the creator set on the tenure handles it.
     */
    private static final String HANDLER_POLICY_CREATOR = "2";

    /**
     * 匹配方案：场景与策略下，条件与单据相符的规则的方案id，按优先级排序；没有时为空列表
     */
    public List<Long> matchPlan(String scene, String policy, DynamicObject nominateBill) {
        QFilter sceneFilter = new QFilter("scene", "=", scene);
        QFilter policyFilter = new QFilter("policy", "=", policy);
        // Rules come back sorted by ascending priority, and the loop keeps that order, so a rule
        // with priority 1 precedes one with priority 5 in the result.
        DynamicObject[] rules = RULE_PLAN_REPOSITORY.queryOriginalArray("plan,org,applykind",
                new QFilter[]{sceneFilter, policyFilter}, "priority asc");
        long orgId = nominateBill.getLong("org.id");
        String applyKind = nominateBill.getString("applykind");
        List<Long> planIds = new ArrayList<>(rules.length);
        for (DynamicObject rule : rules) {
            long ruleOrgId = rule.getLong("org");
            String ruleApplyKind = rule.getString("applykind");
            // A rule org of 0 acts as a wildcard. Example: for a bill of org 7, a rule with org 0
            // or org 7 matches, and a rule with org 9 does not.
            boolean orgMatched = ruleOrgId == 0L || ruleOrgId == orgId;
            // An empty rule apply kind matches any bill. A non-empty one must equal the bill's
            // value exactly, so a bill with no apply kind matches only the empty rules.
            boolean applyKindMatched = HRStringUtils.isEmpty(ruleApplyKind) || ruleApplyKind.equals(applyKind);
            if (orgMatched && applyKindMatched) {
                planIds.add(rule.getLong("plan"));
            }
        }
        return planIds;
    }

    /**
     * 匹配协作处理人：键为考察方案分录id，值为处理人（用户集合或单个用户）。没有处理人的分录不在结果中。
     */
    public Map<String, Object> matchCoopHandler(DynamicObject examPlan, DynamicObject tenure) {
        DynamicObjectCollection planEntries = examPlan.getDynamicObjectCollection("examplanentry");
        Map<String, Object> handlerMap = new HashMap<>(planEntries.size());
        for (DynamicObject planEntry : planEntries) {
            // Keys are the entry id as a decimal string, the same key form
            // ExpedCoopBillApplicationService.initData looks up per plan entry.
            String key = String.valueOf(planEntry.getLong("id"));
            String handlerPolicy = planEntry.getString("handlerpolicy");
            if (HANDLER_POLICY_GROUP_MEMBER.equals(handlerPolicy)) {
                DynamicObjectCollection users = new DynamicObjectCollection();
                // Members whose fbasedataid reference is null are skipped rather than added as
                // empty handlers.
                for (DynamicObject member : planEntry.getDynamicObjectCollection("groupmember")) {
                    DynamicObject user = member.getDynamicObject("fbasedataid");
                    if (user != null) {
                        users.add(user);
                    }
                }
                // A group-member entry with no usable users is left out of the map instead of
                // being stored with an empty collection.
                if (!users.isEmpty()) {
                    handlerMap.put(key, users);
                }
            } else if (HANDLER_POLICY_CREATOR.equals(handlerPolicy)) {
                DynamicObject creator = tenure.getDynamicObject("creator");
                if (creator != null) {
                    handlerMap.put(key, creator);
                }
            }
        }
        return handlerMap;
    }
}
