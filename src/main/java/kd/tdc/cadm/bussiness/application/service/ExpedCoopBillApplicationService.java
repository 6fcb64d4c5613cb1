/*
 * Manages collaboration records for an exped bill's exam plan. initData builds one record per plan
 * entry that has handlers, filling the handler and interviewee rows from id lists keyed by entry
 * id, and saves them all at once. terminateCoopBIll discards every non-discarded record of an
 * exped bill. It relies on queryNotAbandonedDataByExpedId, so records already discarded are not
 * touched again.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.domain.exped.enums.ExpedCoopStatusEnum;

/**
 * 转正考察协作单 (cadm_expedcooperate: expedbill, arrangerecord, person, planentryid, itemgroup,
 * examitem, examway, examsla, coopstatus, coophandler (users), interviewee (persons), creator,
 * createtime, modifier, modifytime). One record per exam plan entry that has handlers.
 */
public class ExpedCoopBillApplicationService {

    private static final HRBaseServiceHelper EXPED_COOP_REPOSITORY = new HRBaseServiceHelper("cadm_expedcooperate");

    /**
     * 选勘单重启时，作废该选勘单之前的协作单
     */
    public void terminateCoopBIll(long expedId) {
        // Uses the shared not-discarded query, so repeated restarts only change records still
        // active.
        DynamicObject[] expedCoops = queryNotAbandonedDataByExpedId("id,coopstatus,modifier,modifytime", expedId);
        if (expedCoops.length == 0) {
            return;
        }
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        for (DynamicObject expedCoop : expedCoops) {
            // Records are marked discarded rather than deleted, so they stay readable by arrange
            // record.
            expedCoop.set("coopstatus", ExpedCoopStatusEnum.DISCARD.getNumber());
            expedCoop.set("modifier", userId);
            expedCoop.set("modifytime", now);
        }
        EXPED_COOP_REPOSITORY.update(expedCoops);
    }

    /**
     * 按考察方案分录生成协作单。handlerMap 与 intervieweeMap 的键是方案分录id (String)。
     */
    public void initData(DynamicObject expedBill, DynamicObject expedPlan, Map<String, List<Long>> handlerMap,
                         Map<String, List<Long>> intervieweeMap, long arrangeRecordId) {
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        List<DynamicObject> expedCoops = new ArrayList<>();
        for (DynamicObject planEntry : expedPlan.getDynamicObjectCollection("examplanentry")) {
            // The key is the entry id as a decimal string, which must match the keys the caller
            // used to build handlerMap and intervieweeMap.
            String key = String.valueOf(planEntry.getLong("id"));
            List<Long> handlerIds = handlerMap.get(key);
            // An entry without handlers gets no collaboration record.
            if (handlerIds == null || handlerIds.isEmpty()) {
                continue;
            }
            DynamicObject expedCoop = EXPED_COOP_REPOSITORY.generateEmptyDynamicObject();
            expedCoop.set("expedbill", expedBill.getLong("id"));
            expedCoop.set("arrangerecord", arrangeRecordId);
            // The person comes from the exped bill's person reference, so every record of one call
            // has the same person.
            expedCoop.set("person", expedBill.getLong("person.id"));
            expedCoop.set("planentryid", planEntry.getLong("id"));
            expedCoop.set("itemgroup", planEntry.get("itemgroup"));
            expedCoop.set("examitem", planEntry.get("planexamitem"));
            expedCoop.set("examway", planEntry.get("planexamway"));
            expedCoop.set("examsla", planEntry.get("examsla"));
            // New records start in the to-be-handled status.
            expedCoop.set("coopstatus", ExpedCoopStatusEnum.TO_BE_HANDLED.getNumber());
            addBaseDataRows(expedCoop.getDynamicObjectCollection("coophandler"), handlerIds);
            // Entries missing from intervieweeMap get no interviewee rows instead of failing.
            addBaseDataRows(expedCoop.getDynamicObjectCollection("interviewee"),
                    intervieweeMap.getOrDefault(key, Collections.emptyList()));
            expedCoop.set("creator", userId);
            expedCoop.set("createtime", now);
            expedCoop.set("modifier", userId);
            expedCoop.set("modifytime", now);
            expedCoops.add(expedCoop);
        }
        // When no entry had handlers, save is not called.
        if (!expedCoops.isEmpty()) {
            EXPED_COOP_REPOSITORY.save(expedCoops.toArray(new DynamicObject[0]));
        }
    }

    public DynamicObject[] queryExpedCoopByArrangeRecordId(String selectProperties, Long arrangeId) {
        return EXPED_COOP_REPOSITORY.query(selectProperties, new QFilter[]{new QFilter("arrangerecord", "=", arrangeId)});
    }

    /**
     * 查询选勘单下未作废的协作单
     */
    public DynamicObject[] queryNotAbandonedDataByExpedId(String selectProperties, long expedId) {
        QFilter expedFilter = new QFilter("expedbill", "=", expedId);
        // Excludes only the discarded status; every other status counts as active.
        QFilter notDiscardFilter = new QFilter("coopstatus", "!=", ExpedCoopStatusEnum.DISCARD.getNumber());
        return EXPED_COOP_REPOSITORY.query(selectProperties, new QFilter[]{expedFilter, notDiscardFilter});
    }

    public void update(DynamicObject[] expedCoops) {
        EXPED_COOP_REPOSITORY.update(expedCoops);
    }

    private void addBaseDataRows(DynamicObjectCollection rows, List<Long> ids) {
        for (Long id : ids) {
            // Each id becomes one multi-select row referencing the base data by its id field.
            rows.addNew().set("fbasedataid_id", id);
        }
    }
}
