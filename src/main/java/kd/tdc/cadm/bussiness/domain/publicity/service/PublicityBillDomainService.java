/*
 * Keeps the publicity bills of entity cadm_publicity, each tied to one nomination bill and one
 * matched activity, and moves them through their publicity statuses. A bill is created or reset to
 * NOT_TRIGGER when a nomination is submitted, moved to BE_PUBLIC with a deadline by triggerBill,
 * and given dates, a file and batch and file numbers by doPublicAfterConfirmOp. It is marked DEL
 * when the nomination is withdrawn, or set to TERMINATED with a notice to its handlers when the
 * activity is stopped. Most nomination-based lookups leave out DEL bills, so a deleted bill never
 * blocks a new one for the same nomination. All reads and writes share one static repository, and
 * handler lists are written and read through the common activity-bill service.
 */
package kd.tdc.cadm.bussiness.domain.publicity.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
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
import kd.tdc.cadm.bussiness.domain.publicity.enums.PublicityStatusEnum;
import kd.tdc.cadm.bussiness.util.PermissionUtil;
import kd.tdc.cadm.bussiness.util.UrlBuilder;

/**
 * 公示单领域服务
 */
public class PublicityBillDomainService implements IActivityBillCommonService {

    private static final Log LOG = LogFactory.getLog(PublicityBillDomainService.class);

    /**
     * Static and bound to the entity cadm_publicity, so every instance queries and saves the same
     * table.
     */
    private static final HRBaseServiceHelper PUBLICITY_BILL_REPOSITORY = new HRBaseServiceHelper("cadm_publicity");

    /**
     * Used only to write the handler list onto a bill and to read handler ids back from it.
     */
    private final ActivityBillCommonDomainService BILL_COMMON_DOMAIN_SERVICE = ServiceFactory.getService(ActivityBillCommonDomainService.class);

    /**
     * Reuses the non-deleted bill for the same nomination and activity when there is one, so a
     * nomination submitted again overwrites that bill instead of adding a second one. Otherwise it
     * builds a new empty object, which saveOne then inserts.
     */
    @Override
    public DynamicObject initAfterSubmitNominateBill(DynamicObject nominateBill, long matchActivityId, List<Long> handlers, int sla) {
        long nominateId = nominateBill.getLong("id");
        // 检查公示单是否存在
        QFilter nominateFilter = new QFilter("nominatebill", QCP.equals, nominateId);
        QFilter matchActFilter = new QFilter("matchactv", QCP.equals, matchActivityId);
        QFilter nonDelFilter = new QFilter("pubstatus", QCP.not_equals, PublicityStatusEnum.DEL.getPubStatus());
        // 根据提名单和匹配活动找到未删除的公示单
        DynamicObject publicityBill =
                PUBLICITY_BILL_REPOSITORY.queryOne("id,handler,nominatebill,matchactv,billno,person,org,creator,pubstatus,sla",
                        new QFilter[] {nominateFilter, matchActFilter, nonDelFilter});
        if (HRObjectUtils.isEmpty(publicityBill)) {
            publicityBill = PUBLICITY_BILL_REPOSITORY.generateEmptyDynamicObject();
        }
        // 对公示单进行赋值处理
        publicityBill.set("pubstatus", PublicityStatusEnum.NOT_TRIGGER.getPubStatus());
        publicityBill.set("nominatebill", nominateId);
        publicityBill.set("billno", nominateBill.get("billno"));
        publicityBill.set("person", nominateBill.get("person"));
        publicityBill.set("matchactv", matchActivityId);
        publicityBill.set("org", nominateBill.get("org"));
        // A current user id of 0 means the context has no logged-in user, so user id 1 is written
        // as creator instead.
        publicityBill.set("creator", RequestContext.get().getCurrUserId() == 0 ? 1 : RequestContext.get().getCurrUserId());
        publicityBill.set("sla", sla);
        // Handlers must be set before the save below, which writes them along with the fields
        // copied from the nomination.
        BILL_COMMON_DOMAIN_SERVICE.setActivityBillHandler(publicityBill, handlers);
        //status用来表示公示单是否触发，未触发和其他状态有区分作用
        PUBLICITY_BILL_REPOSITORY.saveOne(publicityBill);
        return publicityBill;
    }

    /**
     * Works only on a bill already created by initAfterSubmitNominateBill for this nomination and
     * activity. If none is found it logs an error and returns that empty query result unchanged,
     * without writing anything.
     */
    @Override
    public DynamicObject triggerBill(Long nominateId, Long activityId, Long instanceId, List<Long> approverIds) {
        // 检查公示单是否存在
        QFilter nominateIdFilter = new QFilter("nominatebill", QCP.equals, nominateId);
        QFilter actIdFilter = new QFilter("matchactv", QCP.equals, activityId);
        QFilter notDelFilter = new QFilter("pubstatus", QCP.not_equals, PublicityStatusEnum.DEL.getPubStatus());
        DynamicObject publicityBill =
                PUBLICITY_BILL_REPOSITORY.queryOne("id,billno,billstatus,auditstatus,pubstatus,createtime,handler,instanceid,deadline,sla",
                        new QFilter[] {nominateIdFilter, actIdFilter, notDelFilter});
        if (HRObjectUtils.isEmpty(publicityBill)) {
            LOG.error("trigger# non publicityBill to be trigger,  nominateId is {}, activityId is {}", nominateId, activityId);
            return publicityBill;
        }
        // 更新公示单相关状态
        publicityBill.set("billstatus", "A");
        // billstatus, auditstatus and pubstatus are changed together, so a bill triggered again
        // after an earlier run starts from the same state.
        publicityBill.set("auditstatus", "A");
        publicityBill.set("pubstatus", PublicityStatusEnum.BE_PUBLIC.getPubStatus());
        // A single timestamp is used both as createtime and as the base of the deadline, so the
        // two always agree.
        Date nowDate = new Date();
        publicityBill.set("createtime", nowDate);
        // 更新时限时间
        int sla = publicityBill.getInt("sla");
        // sla counts hours, and 0 means no time limit, in which case the deadline keeps whatever
        // value was loaded. Example: triggered at 09:00 with sla 48, the deadline becomes 09:00
        // two days later.
        if (sla != 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(nowDate);
            cal.add(Calendar.HOUR, sla);
            publicityBill.set("deadline", cal.getTime());
        }
        // The approvers of the workflow instance replace the handlers set when the bill was
        // created.
        BILL_COMMON_DOMAIN_SERVICE.setActivityBillHandler(publicityBill, approverIds);
        publicityBill.set("instanceid", instanceId);
        PUBLICITY_BILL_REPOSITORY.updateDataOne(publicityBill);
        return publicityBill;
    }

    @Override
    public DynamicObject updatedToNotTrigger(Long nominateId) {
        // 检查公示单是否存在
        QFilter[] filters = {new QFilter("nominatebill", QCP.equals, nominateId), new QFilter("pubstatus", QCP.not_equals, PublicityStatusEnum.DEL.getPubStatus())};
        // This matches on the nomination, skipping deleted bills, without the activity filter used
        // elsewhere.
        DynamicObject nextBill = PUBLICITY_BILL_REPOSITORY.queryOne("pubstatus, id", filters);
        // Only a bill that was found is reset and saved; either way the query result is returned
        // to the caller.
        if (!HRObjectUtils.isEmpty(nextBill)) {
            nextBill.set("pubstatus", PublicityStatusEnum.NOT_TRIGGER.getPubStatus());
            PUBLICITY_BILL_REPOSITORY.saveOne(nextBill);
        }
        return nextBill;
    }

    /**
     * Withdrawal is allowed only while the bill is still BE_PUBLIC, meaning triggered but not yet
     * publicised. A missing bill is read as an empty status and gets the same failure message.
     */
    @Override
    public Tuple<Boolean, String> judgeEnableUnSubmit(Long nominateId) {
        // 检查公示单是否存在
        QFilter[] filters = {new QFilter("nominatebill", QCP.equals, nominateId), new QFilter("pubstatus", QCP.not_equals, PublicityStatusEnum.DEL.getPubStatus())};
        // queryOriginalOne is enough here because only the status is read and nothing is saved.
        DynamicObject nextBill = PUBLICITY_BILL_REPOSITORY.queryOriginalOne("id,pubstatus", filters);
        String status = HRObjectUtils.isEmpty(nextBill) ? "" : nextBill.getString("pubstatus");
        if (!HRStringUtils.equals(status, PublicityStatusEnum.BE_PUBLIC.getPubStatus())) {
            return Tuple.create(Boolean.FALSE, ResManager.loadKDString("操作失败。仅可撤销公示状态为“待公示”的数据。",
                    "PublicityBillDomainService_0", "tdc-cadm-business", new Object[0]));
        }
        return Tuple.create(Boolean.TRUE, "");
    }

    public DynamicObject queryOriginalOneById(String selectProperties, Object pkId) {
        return PUBLICITY_BILL_REPOSITORY.queryOriginalOne(selectProperties, pkId);
    }

    /**
     * pkId goes into an "in" filter, so the result is an array even when a single id is passed.
     */
    public DynamicObject[] queryOriginalById(String selectProperties, Object pkId) {
        QFilter idFilter = new QFilter("id", QCP.in, pkId);
        return PUBLICITY_BILL_REPOSITORY.queryOriginalArray(selectProperties, new QFilter[]{idFilter});
    }

    public DynamicObject[] queryPublicityBillById(String selectProperties, List<Object> pkIds) {
        QFilter idFilter = new QFilter("id", QCP.in, pkIds);
        return PUBLICITY_BILL_REPOSITORY.query(selectProperties, new QFilter[]{idFilter});
    }


    /**
     * appointId is matched against the nomination bill, and no activity filter is applied, so the
     * first non-deleted bill of that nomination is returned.
     */
    public DynamicObject queryPublicityBillByAppointId(String selectProperties, Long appointId) {
        QFilter nominateFilter = new QFilter("nominatebill", QCP.equals, appointId);
        QFilter notDelFilter = new QFilter("pubstatus", QCP.not_equals, PublicityStatusEnum.DEL.getPubStatus());
        return PUBLICITY_BILL_REPOSITORY.queryOne(selectProperties, new QFilter[]{nominateFilter, notDelFilter});
    }

    /**
     * No status filter is applied, so bills of every status in the batch are returned, deleted
     * ones included.
     */
    public DynamicObject[] queryByPubBatchNum(String selectProperties, String pubBatchNum) {
        QFilter numFilter = new QFilter("pubbatchnum", QCP.equals, pubBatchNum);
        return PUBLICITY_BILL_REPOSITORY.query(selectProperties, new QFilter[]{numFilter});
    }


    /**
     * Each call draws a new batch number and a new file number from the code rules of
     * cadm_publicity and cadm_publicitybasebill for the current org. Calling it once per bill
     * therefore gives every bill its own batch, unlike doPublicAfterConfirmOp.
     */
    public void updatePublicityBillByStatus(DynamicObject publicityBill, String publicityStatus) {
        String batchNum = CodeRuleServiceHelper.getNumber("cadm_publicity", publicityBill,
                String.valueOf(RequestContext.get().getOrgId()));
        String fileNum = CodeRuleServiceHelper.getNumber("cadm_publicitybasebill", publicityBill,
                String.valueOf(RequestContext.get().getOrgId()));
        publicityBill.set("pubbatchnum", batchNum);
        publicityBill.set("pubfilenum", fileNum);
        publicityBill.set("modifytime", new Date());
        publicityBill.set("modifier", RequestContext.get().getCurrUserId());
        publicityBill.set("pubstatus", publicityStatus);
        PUBLICITY_BILL_REPOSITORY.updateOne(publicityBill);
    }

    public void update(DynamicObject[] publicityBills) {
        PUBLICITY_BILL_REPOSITORY.updateDatas(publicityBills);
    }

    /**
     * Copies the publicity values from infoMap as they are onto every selected bill whose status
     * is BE_PUBLIC, RE_PUBLICIZED or BE_SUBMIT, and returns the billno of every other bill.
     * Example: three ids, two BE_PUBLIC and one TERMINATED, update two bills under one shared
     * batch number and return one billno.
     */
    public Set<String> doPublicAfterConfirmOp(Map<String, Object> infoMap, List<Long> pkIds) {
        Object startDate = infoMap.get("pubstartdate");
        Object endDate = infoMap.get("pubenddate");
        Object pubFileId = infoMap.get("pubfile");
        Object pubStatus = infoMap.get("pubstatus");
        Object pubInstruction = infoMap.get("pubinstruction");
        DynamicObject[] pubBills = PUBLICITY_BILL_REPOSITORY.query("id,pubfilenum,pubbatchnum,pubstatus,pubenddate,pubstartdate,pubinstruction,"
                        + "pubfile,modifier,modifytime,billno",
                new QFilter[]{new QFilter("id", QCP.in, pkIds)});
        // 检查公示单状态，筛选出可公示的单据
        Set<String> canPubStatusList = Sets.newHashSet(PublicityStatusEnum.BE_PUBLIC.getPubStatus(),
                PublicityStatusEnum.RE_PUBLICIZED.getPubStatus(), PublicityStatusEnum.BE_SUBMIT.getPubStatus());
        List<DynamicObject> canPubBillList = Arrays.stream(pubBills)
                .filter(pubBill -> canPubStatusList.contains(pubBill.getString("pubstatus")))
                .collect(Collectors.toList());
        // Collected into a set, so bills sharing a billno are reported once.
        Set<String> failedBillNos = Arrays.stream(pubBills)
                .filter(pubBill -> !canPubStatusList.contains(pubBill.getString("pubstatus")))
                .map(pubBill -> pubBill.getString("billno")).collect(Collectors.toSet());
        // With no eligible bill, no code-rule numbers are drawn and nothing is written.
        if (!CollectionUtils.isEmpty(canPubBillList)) {
            // Numbers are drawn once, using the first eligible bill as context, so the whole group
            // shares one batch number and one file number.
            String batchNum = CodeRuleServiceHelper.getNumber("cadm_publicity", canPubBillList.get(0),
                    String.valueOf(RequestContext.get().getOrgId()));
            String fileNum = CodeRuleServiceHelper.getNumber("cadm_publicitybasebill", canPubBillList.get(0),
                    String.valueOf(RequestContext.get().getOrgId()));
            canPubBillList.forEach(pubBill -> {
                pubBill.set("pubstartdate", startDate);
                pubBill.set("pubenddate", endDate);
                pubBill.set("pubfile", pubFileId);
                pubBill.set("pubstatus", pubStatus);
                pubBill.set("pubinstruction", pubInstruction);
                pubBill.set("pubfilenum", fileNum);
                pubBill.set("pubbatchnum", batchNum);
                pubBill.set("modifier", RequestContext.get().getCurrUserId());
                pubBill.set("modifytime", new Date());
            });
            // Only the eligible bills are passed to update; rejected ones are not written.
            PUBLICITY_BILL_REPOSITORY.update(canPubBillList.toArray(new DynamicObject[0]));
        }
        return failedBillNos;

    }

    /**
     * A bill still in NOT_TRIGGER is left as it is and needs no message. Any other non-deleted
     * bill is marked DEL and flagged for a message. The tuple carries the bill, which is null when
     * none was found.
     */
    @Override
    public Tuple<DynamicObject, Boolean> updateAfterUnSubmitNominate(Long nominateId, Long activityId) {
        // 检查公示单是否存在
        QFilter nominateIdFilter = new QFilter("nominatebill", QCP.equals, nominateId);
        QFilter actIdFilter = new QFilter("matchactv", QCP.equals, activityId);
        QFilter notDeleteFilter = new QFilter("pubstatus", QCP.not_equals, PublicityStatusEnum.DEL.getPubStatus());
        DynamicObject publicityBill = PUBLICITY_BILL_REPOSITORY.queryOne("id,billno,pubstatus,instanceid,handler",
                new QFilter[]{nominateIdFilter, actIdFilter, notDeleteFilter});
        Boolean needSendMsg = Boolean.FALSE;
        if (publicityBill != null && !PublicityStatusEnum.NOT_TRIGGER.getPubStatus().equals(publicityBill.getString("pubstatus"))) {
            needSendMsg = Boolean.TRUE;
            // 更新公示单状态
            publicityBill.set("pubstatus", PublicityStatusEnum.DEL.getPubStatus());
            PUBLICITY_BILL_REPOSITORY.updateDataOne(publicityBill);
        }
        return Tuple.create(publicityBill, needSendMsg);

    }

    /**
     * Looks up bills by nomination id without the DEL filter; bills whose status is outside the
     * terminable list, DEL and NOT_TRIGGER among them, stay unchanged. The returned list holds
     * only bills that were terminated and whose handlers were sent the cadm_stop message.
     */
    @Override
    public List<DynamicObject> fireTerminateActivity(List<Long> appointBillIds) {
        List<DynamicObject> terminateSuccessActivityBills = new ArrayList<>(10);
        QFilter nominateIdQFilters = new QFilter("nominatebill", QCP.in, appointBillIds);
        DynamicObject[] publicityBills = PUBLICITY_BILL_REPOSITORY.query("id,billstatus,auditstatus,pubstatus,modifier,modifytime,nominatebill,handler,"
                        + "instanceid",
                new QFilter[]{nominateIdQFilters});
        List<String> canTerminatedStatusList = Lists.newArrayList(PublicityStatusEnum.BE_PUBLIC.getPubStatus(),
                PublicityStatusEnum.BE_EFFECTIVE.getPubStatus(), PublicityStatusEnum.RE_PUBLICIZED.getPubStatus(),
                PublicityStatusEnum.BE_SUBMIT.getPubStatus(),
                PublicityStatusEnum.IN_PUBLIC.getPubStatus());
        if (!HRArrayUtils.isEmpty(publicityBills)) {
            Date date = new Date();
            long currUserId = RequestContext.get().getCurrUserId();
            Arrays.stream(publicityBills).forEach(publicityBill -> {
                String pubStatus = publicityBill.getString("pubstatus");
                // Returning from the lambda skips only this bill; the loop goes on with the rest.
                if (!canTerminatedStatusList.contains(pubStatus)) {
                    return;
                }
                publicityBill.set("billstatus", "F");
                publicityBill.set("auditstatus", "F");
                publicityBill.set("pubstatus", PublicityStatusEnum.TERMINATED.getPubStatus());
                publicityBill.set("modifytime", date);
                publicityBill.set("modifier", currUserId);
                Long publicityBillId = publicityBill.getLong("id");
                List<Long> handlerIds = BILL_COMMON_DOMAIN_SERVICE.getActivityHandlerIds(publicityBill, "handler");
                // A bill without handlers is still terminated, since the fields above are already
                // set and the array update below saves it, but it is left out of the returned
                // list.
                if (CollectionUtils.isEmpty(handlerIds)) {
                    return;
                }
                // The message link opens this bill's form by its primary key.
                String contentUrl = new UrlBuilder(UrlService.getDomainContextUrl(), "cadm_publicity")
                        .setParameter("formPkId", String.valueOf(publicityBillId))
                        .builder();
                BosMessageService.sendTemplateMessage(contentUrl, handlerIds,
                        publicityBill.getLong("nominatebill.id"), "cadm_publicity",
                        "cadm_stop", publicityBillId);
                terminateSuccessActivityBills.add(publicityBill);
            });
            // The whole array is written, including bills skipped above with their loaded values.
            PUBLICITY_BILL_REPOSITORY.update(publicityBills);
        }
        return terminateSuccessActivityBills;
    }

    @Override
    public DynamicObject queryActHandlerByNominateId(Long nominateId) {
        // Returns the handler field of the first non-deleted bill of the nomination, ignoring the
        // activity.
        return queryPublicityBillByAppointId("handler", nominateId);
    }

    public DynamicObject[] queryByPubStatus(String selectProperties, String pubStatus) {
        return PUBLICITY_BILL_REPOSITORY.query(selectProperties, new QFilter[]{new QFilter("pubstatus", QCP.equals, pubStatus)});
    }

    /**
     * COMPLETED marks the bill whose publicity has taken effect; publicity dates, file and batch
     * number are read from it.
     */
    public DynamicObject getEffectivePublicityBillByNominateId(Long nominateId) {
        QFilter nominateQFilter = new QFilter("nominatebill", QCP.equals, nominateId);
        QFilter statusFilter = new QFilter("pubstatus", QCP.equals, PublicityStatusEnum.COMPLETED.getPubStatus());
        String selectProperties = "id,pubfile,pubstartdate,pubenddate,pubbatchnum";
        return PUBLICITY_BILL_REPOSITORY.queryOne(selectProperties, new QFilter[]{nominateQFilter, statusFilter});
    }

    /**
     * Only bills in BE_EFFECTIVE or IN_PUBLIC are returned, while getAllByPubBatchNumList below
     * applies no status filter.
     */
    public DynamicObject[] getByPubBatchNumList(String selectProperties, List<String> batchNumList) {
        List<String> statusList = Lists.newArrayList(PublicityStatusEnum.BE_EFFECTIVE.getPubStatus(),
                PublicityStatusEnum.IN_PUBLIC.getPubStatus());
        QFilter statusFilter = new QFilter("pubstatus", QCP.in, statusList);
        QFilter batchNumFilter = new QFilter("pubbatchnum", QCP.in, batchNumList);
        return PUBLICITY_BILL_REPOSITORY.query(selectProperties, new QFilter[]{statusFilter, batchNumFilter});
    }

    public DynamicObject[] getAllByPubBatchNumList(String selectProperties, List<String> batchNumList) {
        QFilter batchNumFilter = new QFilter("pubbatchnum", QCP.in, batchNumList);
        return PUBLICITY_BILL_REPOSITORY.query(selectProperties, new QFilter[]{batchNumFilter});
    }

    /**
     * The filters are added to the list returned by PermissionUtil. A null or empty statusList
     * applies no status limit. The user must be one of the bill's handlers, and bills whose
     * nomination is still WAIT_APPOINT are excluded.
     */
    public DynamicObject[] queryByPermission(String selectProperties, long userId, List<String> statusList, String permItemId) {
        List<QFilter> qFilters = PermissionUtil.getPermissionQFilter("cadm_publicity", userId, permItemId);
        if (!CollectionUtils.isEmpty(statusList)) {
            QFilter qFilter = new QFilter("pubstatus", QCP.in, statusList);
            qFilters.add(qFilter);
        }
        QFilter userFilter = new QFilter("handler.fbasedataid_id", QCP.in, userId);
        qFilters.add(userFilter);
        QFilter appointStatusQFilter = new QFilter("nominatebill.appointstatus",QCP.not_equals, AppointStatusEnum.WAIT_APPOINT.getVal());
        qFilters.add(appointStatusQFilter);
        return PUBLICITY_BILL_REPOSITORY.queryOriginalArray(selectProperties, qFilters.toArray(new QFilter[0]));
    }

}
