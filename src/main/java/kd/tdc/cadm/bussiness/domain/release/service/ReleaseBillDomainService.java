/*
 * Keeps the release bills stored in the cadm_appointrelease entity in step with the life of an
 * appointment (nominate) bill. A bill is created or reused as not-triggered when the nominate bill
 * is submitted, and moved to awaiting release when its workflow activity fires. On withdrawal it
 * is reset or marked deleted, on release it becomes completed or awaiting effect, and on
 * termination it is terminated and its handlers are notified. Every read and write goes through
 * one shared static repository, and handler fields are set and read through the common activity
 * bill domain service. triggerBill only updates an existing bill, so initAfterSubmitNominateBill
 * must have run first for the same nominate bill and activity.
 */
package kd.tdc.cadm.bussiness.domain.release.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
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
import kd.tdc.cadm.bussiness.domain.release.ReleaseValidateHelper;
import kd.tdc.cadm.bussiness.domain.release.enums.ReleaseStatusEnum;
import kd.tdc.cadm.bussiness.util.PermissionUtil;
import kd.tdc.cadm.bussiness.util.UrlBuilder;

public class ReleaseBillDomainService implements IActivityBillCommonService {
    private static final Log LOGGER = LogFactory.getLog(ReleaseBillDomainService.class);
    /**
     * Static repository bound to the cadm_appointrelease entity and shared by every instance; each
     * query, save and update in this class goes through it.
     */
    private static final HRBaseServiceHelper RELEASE_BILL_REPOSITORY = new HRBaseServiceHelper("cadm_appointrelease");
    /**
     * Obtained from ServiceFactory when the instance is built; it writes the multi-valued handler
     * field and reads handler ids back out.
     */
    private final ActivityBillCommonDomainService BILL_COMMON_DOMAIN_SERVICE = ServiceFactory.getService(ActivityBillCommonDomainService.class);

    /**
     * 任免单提交后初始化发布信息
     *
     * @param nominateBill   任免单
     * @param matchActivityId 活动id
     * @param handlers       办理人id
     * @param sla            签批时限
     * @return 发布单信息
     */
    @Override
    public DynamicObject initAfterSubmitNominateBill(DynamicObject nominateBill, long matchActivityId, List<Long> handlers, int sla) {
        // An empty nominate bill returns null without creating or saving anything.
        if (HRObjectUtils.isEmpty(nominateBill)) {
            LOGGER.info("nominatebill is null");
            return null;
        }
        long nominateId = nominateBill.getLong("id");
        // Looks up a bill for the same nominate bill and activity that is not deleted, so a
        // resubmission overwrites that bill instead of adding a second one.
        QFilter nominateIdFilter = new QFilter("nominatebill", "=", nominateId);
        QFilter actvIdFilter = new QFilter("matchactv", "=", matchActivityId);
        QFilter nonDelFilter = new QFilter("releasestatus", "!=", ReleaseStatusEnum.DEL.getNum());
        DynamicObject releaseBill = RELEASE_BILL_REPOSITORY.queryOne("releasestatus,nominatebill,matchactv,billno"
                + ",createtime,org,creator,person,handler,sla", new QFilter[]{nominateIdFilter, actvIdFilter, nonDelFilter});
        if (Objects.isNull(releaseBill)) {
            // When nothing matches, a new empty object is filled in below and saveOne stores it as
            // a new record.
            releaseBill = RELEASE_BILL_REPOSITORY.generateEmptyDynamicObject();
        }
        releaseBill.set("billno", nominateBill.getString("billno"));
        releaseBill.set("nominatebill", nominateBill.getPkValue());
        releaseBill.set("releasestatus", ReleaseStatusEnum.NOT_TRIGGER.getNum());
        releaseBill.set("matchactv", matchActivityId);
        releaseBill.set("billno", nominateBill.getString("billno"));
        releaseBill.set("org", nominateBill.get("org"));
        // A current user id of 0 is stored as creator 1, so the creator field is never 0.
        releaseBill.set("creator", RequestContext.get().getCurrUserId() == 0L ? 1L : RequestContext.get().getCurrUserId());
        releaseBill.set("sla", sla);
        releaseBill.set("person", nominateBill.getLong("person.id"));
        // Handlers are written before the save so the stored record already carries them.
        BILL_COMMON_DOMAIN_SERVICE.setActivityBillHandler(releaseBill, handlers);
        RELEASE_BILL_REPOSITORY.saveOne(releaseBill);
        return releaseBill;
    }

    /**
     * 触发发布单
     *
     * @param nominateId       任免单id
     * @param activityId       活动id
     * @param instanceId       流程实例id
     * @param approverIds      处理人id集合
     * @return 发布单
     */
    @Override
    public DynamicObject triggerBill(Long nominateId, Long activityId, Long instanceId, List<Long> approverIds) {
        // Same key as at submission: nominate bill, activity, and any status except deleted.
        QFilter nominateIdFilter = new QFilter("nominatebill", "=", nominateId);
        QFilter actvIdFilter = new QFilter("matchactv", "=", activityId);
        QFilter notDelFilter = new QFilter("releasestatus", "!=", ReleaseStatusEnum.DEL.getNum());
        DynamicObject release = RELEASE_BILL_REPOSITORY.queryOne("billno,billstatus,auditstatus,releasestatus"
                        + ",createtime,handler,instanceid,deadline,sla",
                new QFilter[]{nominateIdFilter, actvIdFilter, notDelFilter});

        // Returns null when no bill was created at submission for this nominate bill and activity.
        if (Objects.isNull(release)) {
            LOGGER.error("trigger# non release to be trigger,  nominateId is {}, activityId is {}", nominateId, activityId);
            return release;
        }
        release.set("billstatus", "A");
        release.set("auditstatus", "A");
        release.set("releasestatus", ReleaseStatusEnum.BE_RELEASE.getNum());
        Date nowDate = new Date();
        release.set("createtime", new Date());
        int sla = release.getInt("sla");
        // sla counts hours added to the current time, so sla 24 at 10:00 gives a deadline of 10:00
        // the next day. With sla 0 the stored deadline is left unchanged.
        if (sla != 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(nowDate);
            cal.add(Calendar.HOUR, sla);
            release.set("deadline", cal.getTime());
        }
        // The handlers given at submission are replaced by the workflow approvers before the
        // update.
        BILL_COMMON_DOMAIN_SERVICE.setActivityBillHandler(release, approverIds);
        release.set("instanceid", instanceId);
        RELEASE_BILL_REPOSITORY.updateOne(release);
        return release;
    }

    /**
     * 撤回时设置状态为未触发
     *
     * @param nominateId 任免单id
     * @return 更新后的发布单
     */
    @Override
    public DynamicObject updatedToNotTrigger(Long nominateId) {
        QFilter[] filters = {
                new QFilter("nominatebill", "=", nominateId), new QFilter("releasestatus", "!=", ReleaseStatusEnum.DEL.getNum())
        };
        // Matches by nominate bill, skipping deleted release bills, with no activity filter.
        DynamicObject nextBill = RELEASE_BILL_REPOSITORY.queryOne("releasestatus, id", filters);
        // If no bill matches, nothing is saved and null is returned to the caller.
        if (!HRObjectUtils.isEmpty(nextBill)) {
            nextBill.set("releasestatus", ReleaseStatusEnum.NOT_TRIGGER.getNum());
            RELEASE_BILL_REPOSITORY.saveOne(nextBill);
        }
        return nextBill;
    }

    /**
     * 判断撤回时任免单是否允许撤回
     *
     * @param nominateId 任免单id
     * @return 提示
     */
    @Override
    public Tuple<Boolean, String> judgeEnableUnSubmit(Long nominateId) {
        QFilter[] filters = {
                new QFilter("nominatebill", "=", nominateId), new QFilter("releasestatus", "!=", ReleaseStatusEnum.DEL.getNum())
        };
        // Not-deleted bill for this nominate bill, matched without an activity filter.
        DynamicObject nextBill = RELEASE_BILL_REPOSITORY.queryOriginalOne("id,releasestatus", filters);
        // A missing bill gives a status that cannot match awaiting release, so withdrawal is
        // refused in that case as well.
        String status = HRObjectUtils.isEmpty(nextBill) ? "" : nextBill.getString("releasestatus");
        // Withdrawal is allowed only while the release bill is awaiting release. Every other
        // status returns FALSE with a localized message.
        if (!HRStringUtils.equals(status, ReleaseStatusEnum.BE_RELEASE.getNum())) {
            return Tuple.create(Boolean.FALSE, ResManager.loadKDString("操作失败。仅可撤销发布状态为“待发布”的数据。",
                    "ReleaseBillDomainService_0", "tdc-cadm-business", new Object[0]));
        }
        return Tuple.create(Boolean.TRUE, "");
    }

    /***
     *  根据单据id查询批量单据信息
     */
    public DynamicObject[] queryOriginalReleaseBillById(String selectProperties, List<Long> pkIds) {
        // Fetches every bill whose id is in pkIds through queryOriginalArray.
        QFilter idFilter = new QFilter("id", "in", pkIds);
        return RELEASE_BILL_REPOSITORY.queryOriginalArray(selectProperties, new QFilter[]{idFilter});
    }
    /**
     * Same id lookup, but ids are given as Objects and read through query.
     */
    public DynamicObject[] queryReleaseBillById(String selectProperties, List<Object> pkIds) {
        QFilter idFilter = new QFilter("id", "in", pkIds);
        return RELEASE_BILL_REPOSITORY.query(selectProperties, new QFilter[]{idFilter});
    }
    /**
     * 批量发布
     */
    public List<DynamicObject> doReleaseForBatchBill(DynamicObject[] releaseBills, Map<String, Object> returnData) {
        // Collects the bills whose release date has already arrived; only these are returned to
        // the caller.
        List<DynamicObject> canToNextList = Lists.newArrayList();
        // Every bill receives the same release data from returnData.
        Arrays.stream(releaseBills).forEach(releaseBill -> {
            // 初始化发布状态为已发布
            releaseBill.set("releasestatus", ReleaseStatusEnum.COMPLETED.getNum());
            Date releaseDate = (Date) returnData.get("releasetime");
            // A release date on or before now keeps the bill completed and adds it to the returned
            // list. relsdealtime is set only here, and only when dateConvert gives a non-null
            // value.
            if (ReleaseValidateHelper.releaseDateBeforeEqualCurrDate(releaseDate)) {
                canToNextList.add(releaseBill);
                releaseBill.set("releasestatus", ReleaseStatusEnum.COMPLETED.getNum());
                // 发布日期小于等于当前时间:发布状态为已发布、发布处理时间为当前时间
                Date newRelsDate = ReleaseValidateHelper.dateConvert(new Date());
                if (newRelsDate != null) {
                    releaseBill.set("relsdealtime", newRelsDate);
                }
            }
            // A future release date overrides the earlier status with awaiting effect, and the
            // bill is not added to the returned list.
            if (ReleaseValidateHelper.releaseDateAfterCurrDate(releaseDate)) {
                // 发布日期大于当前时间:发布状态为待生效
                releaseBill.set("releasestatus", ReleaseStatusEnum.BE_EFFECTIVE.getNum());
            }
            releaseBill.set("relsbatchnum", returnData.get("relsbatchnum"));
            releaseBill.set("relsfilenum", returnData.get("relsfilenum"));
            releaseBill.set("releasetime", returnData.get("releasetime"));
            releaseBill.set("modifytime", new Date());
            // Signer and print template are read from returnData under their ".id" keys, not the
            // bare field names.
            releaseBill.set("signer", returnData.get("signer.id"));
            releaseBill.set("signdate", returnData.get("signdate"));
            releaseBill.set("relsprinttpl", returnData.get("relsprinttpl.id"));
            releaseBill.set("billstatus", "B");
            releaseBill.set("subhandler", UserServiceHelper.getCurrentUser("number"));
        });
        // One update writes all the bills, including those left awaiting effect.
        RELEASE_BILL_REPOSITORY.update(releaseBills);
        return  canToNextList;
    }
    /**
     * 单条发布
     */
    public boolean doReleaseForSingleBill(DynamicObject releaseBill) {
        // Returns false only when the release date is in the future. The bill is changed in memory
        // only and is not saved here, so the caller must persist it.
        boolean ifToNext = true;
        Date releaseDate = releaseBill.getDate("releasetime");
        if (ReleaseValidateHelper.releaseDateBeforeEqualCurrDate(releaseDate)) {
            releaseBill.set("releasestatus", ReleaseStatusEnum.COMPLETED.getNum());
        }
        if (ReleaseValidateHelper.releaseDateAfterCurrDate(releaseDate)) {
            releaseBill.set("releasestatus", ReleaseStatusEnum.BE_EFFECTIVE.getNum());
            ifToNext = false;
        }
        // Unlike the batch path, relsdealtime is set whatever the release date is.
        Date newRelsDate = ReleaseValidateHelper.dateConvert(new Date());
        if (newRelsDate != null) {
            releaseBill.set("relsdealtime", newRelsDate);
        }
        releaseBill.set("subhandler", UserServiceHelper.getCurrentUser("number"));
        // The batch number and file number come from the code rules of two different entities,
        // both keyed by the current request's org id.
        releaseBill.set("relsbatchnum", CodeRuleServiceHelper.getNumber("cadm_appointrelease",
                releaseBill, String.valueOf(RequestContext.get().getOrgId())));
        releaseBill.set("relsfilenum", CodeRuleServiceHelper.getNumber("cadm_releasebasebill",
                releaseBill, String.valueOf(RequestContext.get().getOrgId())));
        releaseBill.set("billstatus", "B");
        return ifToNext;
    }
    /**
     * 根据批次号查询单据
     */
    public DynamicObject[] queryByPubBatchNum(String selectProperties,String pubBatchNum) {
        // Exact match on batch number with no status filter, so bills in any status, deleted
        // included, are returned.
        QFilter numFilter = new QFilter("relsbatchnum", "=", pubBatchNum);
        return RELEASE_BILL_REPOSITORY.query(selectProperties,new QFilter[]{numFilter});
    }

    /**
     * 撤回时更新发布单
     *
     * @param nominateId 任免单id
     * @param activityId 活动id
     * @return 发布单及是否需要发送消息
     */
    @Override
    public Tuple<DynamicObject, Boolean> updateAfterUnSubmitNominate(Long nominateId, Long activityId) {
        QFilter nominateIdFilter = new QFilter("nominatebill", "=", nominateId);
        QFilter matchActvIdFilter = new QFilter("matchactv", "=", activityId);
        QFilter notDeleteFilter = new QFilter("releasestatus", "!=", ReleaseStatusEnum.DEL.getNum());
        // Looks up the not-deleted bill for this nominate bill and activity.
        DynamicObject release = RELEASE_BILL_REPOSITORY.queryOne("billno,releasestatus,instanceid,handler"
                , new QFilter[]{nominateIdFilter, matchActvIdFilter, notDeleteFilter});
        Boolean needSendMsg = Boolean.FALSE;
        // Only a bill that has been triggered is marked deleted and flags a message. A
        // not-triggered bill is returned unchanged with FALSE, and a missing bill gives (null,
        // FALSE).
        if (release != null && !ReleaseStatusEnum.NOT_TRIGGER.getNum().equals(release.getString("releasestatus"))) {
            needSendMsg = Boolean.TRUE;
            release.set("releasestatus", ReleaseStatusEnum.DEL.getNum());
            RELEASE_BILL_REPOSITORY.updateDataOne(release);
        }
        return Tuple.create(release, needSendMsg);
    }
    /**
     * 终止时更新发布单
     *
     * @param appointBillIds 任免单id集合
     * @return 终止成功的发布单
     */
    @Override
    public List<DynamicObject> fireTerminateActivity(List<Long> appointBillIds) {
        //终止成功的发布单
        List<DynamicObject> terminateSuccessActivityBills = new ArrayList<>(10);
        // All bills of the given nominate bills are queried with no status filter; the status
        // check is done per bill below.
        QFilter nominateIdQFilters = new QFilter("nominatebill", "in", appointBillIds);
        DynamicObject[] releaseBills = RELEASE_BILL_REPOSITORY.query("id,billstatus,auditstatus,releasestatus,modifier,nominatebill,modifytime,handler,instanceid",
                new QFilter[]{nominateIdQFilters});
        // Only bills that are awaiting release, awaiting effect or re-publicized can be
        // terminated.
        List<String> canTerminatedStatusList = Lists.newArrayList(ReleaseStatusEnum.BE_RELEASE.getNum(), ReleaseStatusEnum.BE_EFFECTIVE.getNum(),
                ReleaseStatusEnum.RE_PUBLICIZED.getNum());
        if (!HRArrayUtils.isEmpty(releaseBills)) {
            Date date = new Date();
            long currUserId = RequestContext.get().getCurrUserId();
            Arrays.stream(releaseBills).forEach(releaseBill -> {
                String releaseStatus = releaseBill.getString("releasestatus");
                // Bills in any other status are skipped in memory but are still part of the array
                // passed to update.
                if (!canTerminatedStatusList.contains(releaseStatus)) {
                    return;
                }
                releaseBill.set("billstatus", "F");
                releaseBill.set("auditstatus", "F");
                List<Long> handlerIds = BILL_COMMON_DOMAIN_SERVICE.getActivityHandlerIds(releaseBill, "handler");
                releaseBill.set("releasestatus", ReleaseStatusEnum.TERMINATED.getNum());
                releaseBill.set("modifytime", date);
                releaseBill.set("modifier", currUserId);
                Long releaseBillId = releaseBill.getLong("id");
                // A terminated bill with no handlers is still saved, but it gets no message and is
                // left out of the returned list.
                if (CollectionUtils.isEmpty(handlerIds)) {
                    return;
                }
                // The message links to the release bill form, opened by this bill's primary key.
                String contentUrl = new UrlBuilder(UrlService.getDomainContextUrl(), "cadm_appointrelease").setParameter("formPkId", String.valueOf(releaseBillId)).builder();
                // Sends the cadm_stop template message to the handlers. The nominate bill id and
                // this bill's id are passed along with it.
                BosMessageService.sendTemplateMessage(contentUrl, handlerIds, releaseBill.getLong("nominatebill.id")
                        , "cadm_appointrelease", "cadm_stop", releaseBillId);
                terminateSuccessActivityBills.add(releaseBill);
            });
            // Writes every queried bill, both terminated and skipped ones, in one update.
            RELEASE_BILL_REPOSITORY.update(releaseBills);
        }
        return terminateSuccessActivityBills;
    }

    /**
     * 查询任免单对应的处理人
     *
     * @param nominateId 任免单id
     * @return DynamicObject
     */
    @Override
    public DynamicObject queryActHandlerByNominateId(Long nominateId) {
        QFilter nominateQFilter = new QFilter("nominatebill", "=", nominateId);
        QFilter notDelFilter = new QFilter("releasestatus", "!=", ReleaseStatusEnum.DEL.getNum());
        // Returns the handler field of the not-deleted bill for this nominate bill. If several
        // match, queryOne decides which one is returned.
        return RELEASE_BILL_REPOSITORY.queryOne("handler", new QFilter[]{nominateQFilter, notDelFilter});
    }

    /**
     * 发文后带出发布节点信息
     *
     * @param issueBills 发文单数组
     */
    public void initIssueFile(DynamicObject[] issueBills) {
        // Indexes issue bills by nominate bill id. When two issue bills share a nominate bill, the
        // first one wins.
        Map<Long, DynamicObject> issueBillMap = Arrays.stream(issueBills)
                .collect(Collectors.toMap(issueBill -> issueBill.getLong("nominatebill.id"), issueBill -> issueBill, (v1, v2) -> v1));
        Set<Long> nominateIds = issueBillMap.keySet();
        // Only release bills still not triggered take over the signing details from the issue
        // bill.
        DynamicObject[] releaseBills = RELEASE_BILL_REPOSITORY.query("id,signer,signdate,relsprinttpl,nominatebill,modifier,modifytime",
                new QFilter[]{new QFilter("nominatebill", "in", nominateIds), new QFilter("releasestatus", "=", ReleaseStatusEnum.NOT_TRIGGER.getNum())});
        Date currDate = new Date();
        long currUserId = RequestContext.get().getCurrUserId();
        Arrays.stream(releaseBills).forEach(releaseBill -> {
            // Each returned bill's nominate id came from the map's keys, so the lookup finds an
            // issue bill.
            DynamicObject issueBill = issueBillMap.get(releaseBill.getLong("nominatebill.id"));
            // Issue handler, issue time and notice document become the release signer, sign date
            // and print template.
            releaseBill.set("signer", issueBill.get("issuehandler"));
            releaseBill.set("signdate", issueBill.get("issuetime"));
            releaseBill.set("relsprinttpl", issueBill.get("appnoticedoc"));
            releaseBill.set("modifier", currUserId);
            releaseBill.set("modifytime", currDate);
        });
        RELEASE_BILL_REPOSITORY.updateDatas(releaseBills);
    }

    public void update(DynamicObject[] releaseBills) {
        // Stores the given bills through the shared repository with no further checks.
        RELEASE_BILL_REPOSITORY.updateDatas(releaseBills);
    }

    /**
     * 根据任免单id查询已发布的发布单
     *
     * @param nominateId 任免单id
     * @return 发布单
     */
    public DynamicObject getEffectiveReleaseBillByNominateId(Long nominateId) {
        QFilter nominateQFilter = new QFilter("nominatebill", "=", nominateId);
        // Only completed bills count here; awaiting-effect bills are not returned.
        QFilter statusFilter = new QFilter("releasestatus", "=", ReleaseStatusEnum.COMPLETED.getNum());
        String selectProperties = "id,relsprinttpl,releasetime,relsbatchnum,relsfilenum";
        return RELEASE_BILL_REPOSITORY.queryOne(selectProperties, new QFilter[]{nominateQFilter, statusFilter});
    }

    /**
     * 按权限、发布状态和处理人查询发布单，排除待任免的任免单
     */
    public DynamicObject[] queryByPermission(String selectProperties,long userId, List<String> statusList, String permItemId) {
        // The permission filters are added to below, so the list returned here must be modifiable.
        List<QFilter> qFilters = PermissionUtil.getPermissionQFilter("cadm_appointrelease", userId, permItemId);
        // A null or empty status list adds no status filter, so bills in every status pass.
        if (!CollectionUtils.isEmpty(statusList)) {
            QFilter qFilter = new QFilter("releasestatus", "in", statusList);
            qFilters.add(qFilter);
        }
        // Matches the user against the multi-valued handler field, so only bills this user handles
        // are returned.
        QFilter userFilter = new QFilter("handler.fbasedataid_id", "in", userId);
        qFilters.add(userFilter);
        // Drops bills whose nominate bill is still waiting for appointment.
        QFilter appointStatusQFilter= new QFilter("nominatebill.appointstatus", "!=", AppointStatusEnum.WAIT_APPOINT.getVal());
        qFilters.add(appointStatusQFilter);
        return RELEASE_BILL_REPOSITORY.queryOriginalArray(selectProperties, qFilters.toArray(new QFilter[0]));
    }
}
