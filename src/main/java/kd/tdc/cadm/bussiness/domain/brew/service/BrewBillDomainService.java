/*
 * Domain service for brew bills that reads and updates records of the cadm_brewbill entity and
 * reads brew candidates by bill id. It hands entry and match-result work to the entity services
 * obtained from ServiceFactory, and asks the nominate domain service for linked nominate bills
 * before allowing revoke or delete. Most methods build QFilter arrays and run a single query or
 * update through the shared static repository helpers, which are created once when the class
 * loads. Two batch methods fill in a missing handle time or handler on finished bills, each
 * reading the data first and then loading the same bills again for the update.
 */
package kd.tdc.cadm.bussiness.domain.brew.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.domain.brew.entity.BrewMatchBo;
import kd.tdc.cadm.bussiness.domain.brew.entityservice.BrewEntryEntityService;
import kd.tdc.cadm.bussiness.domain.brew.entityservice.BrewMatchEntityService;
import kd.tdc.cadm.bussiness.domain.brew.enums.BrewStatusEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.NominateStatusEnum;
import kd.tdc.cadm.bussiness.domain.nominate.service.NominateBillDomainService;
import kd.tdc.cadm.common.enums.PositionTypeEnum;

/**
 * 酝酿动议单领域服务
 */
public class BrewBillDomainService {

    /**
     * 酝酿动议单实体
     */
    private static final HRBaseServiceHelper BREW_BILL_REPOSITORY = new HRBaseServiceHelper("cadm_brewbill");

    /**
     * 提名动议单领域接口
     */
    private static final NominateBillDomainService NOMINATE_DOMAIN_SERVICE = ServiceFactory.getService(NominateBillDomainService.class);
    /**
     * 分录实体
     */
    private static final BrewEntryEntityService BREW_ENTRY_ENTITY_SERVICE = ServiceFactory.getService(BrewEntryEntityService.class);

    /**
     * 任免匹配实体
     */
    private static final BrewMatchEntityService BREW_MATCH_ENTITY_SERVICE = ServiceFactory.getService(BrewMatchEntityService.class);

    /**
     * 酝酿候选人
     */
    private static final HRBaseServiceHelper brewCandidateHelper = new HRBaseServiceHelper("cadm_brewcandidateentry");

    /**
     * 根据动议单id获取动议单数据
     *
     * @param selectedProperties 动议单字段
     * @param pkId               动议单id
     * @return DynamicObject
     */
    public DynamicObject getBrewBillById(String selectedProperties, long pkId) {
        // Loads one bill by primary key with only the requested properties.
        return BREW_BILL_REPOSITORY.queryOne(selectedProperties, pkId);
    }

    /**
     * 根据动议单id集合获取动议单数据
     *
     * @param selectedProperties 动议单字段
     * @param pkIds              动议单id集合
     * @return DynamicObject[]
     */
    public DynamicObject[] getBrewBillByIds(String selectedProperties, List<Long> pkIds) {
        // A single "in" filter on id, so one query returns every bill whose id is in pkIds.
        return BREW_BILL_REPOSITORY.query(selectedProperties, new QFilter[]{new QFilter("id", QCP.in, pkIds)});
    }

    /**
     * 根据状态+岗位类型查询数据
     *
     * @param selectedProperties 字段
     * @param enumList           状态列表
     * @param positionId         标准岗位/岗位/职位Id
     * @param positionType       岗位类型：标准岗位、岗位或职位
     * @param selfId             需排除的动议单id，为0时不排除
     * @return DynamicObject
     */
    public DynamicObject getBrewBillByList(String selectedProperties, List<String> enumList, long positionId, long selfId, String positionType) {

        // The three checks pick which bill field holds positionId for the given position type. For
        // example, the POSITION number selects brewposition and the JOB number selects brewjob.
        String col = "";
        if (PositionTypeEnum.STANDER_POSITION.getNumber().equals(positionType)) {
            col = "brewstandardposition";
        }

        if (PositionTypeEnum.POSITION.getNumber().equals(positionType)) {
            col = "brewposition";
        }

        if (PositionTypeEnum.JOB.getNumber().equals(positionType)) {
            col = "brewjob";
        }

        QFilter[] filters;
        // A selfId of 0 means no exclusion. Otherwise an id != selfId filter is added so the bill
        // with that id is left out of the match.
        if (selfId == 0) {
            filters = new QFilter[]{
                    new QFilter("brewstatus", "in", enumList),
                    new QFilter(col, "in", positionId)
            };
        } else {
            filters = new QFilter[]{
                    new QFilter("brewstatus", "in", enumList),
                    new QFilter(col, "in", positionId),
                    new QFilter("id", "!=", selfId)
            };
        }
        // All filters are combined with AND. Only one matching bill is returned even if several
        // satisfy them.
        return BREW_BILL_REPOSITORY.queryOne(selectedProperties, filters);
    }

    /**
     * 根据id，获取动议单分录数据
     *
     * @param brewId 动议单id
     * @return DynamicObjectCollection
     */
    public DynamicObjectCollection getBrewEntryEntity(long brewId) {
        return BREW_ENTRY_ENTITY_SERVICE.getBrewEntry(brewId);
    }

    /**
     * 判断动议单是否可撤销或删除
     *
     * @param brewId      动议单id
     * @param operationKey 操作标识
     * @return Tuple<Boolean, Tuple<String, String>>
     */
    public Tuple<Boolean, Tuple<String, String>> judgeEnableRevocation(Long brewId, String operationKey) {
        // billno is read only for the returned message, and brewstatus drives the status checks
        // below.
        DynamicObject bill = BREW_BILL_REPOSITORY.queryOriginalOne("billno,brewstatus", brewId);
        String billno = bill.getString("billno");
        String brewStatus = bill.getString("brewstatus");
        // Linked nominate bills are fetched before the operation-key branches because the nominate
        // check at the end applies to every key.
        DynamicObject[] nominateData = NOMINATE_DOMAIN_SERVICE.queryNominateByBrewId("id,nominatestatus", brewId);
        String nomiTips = "";
        // Both revoke keys share one rule: only a bill whose status is BREWOVER passes. The
        // nominate message is set here for the later check.
        if (HRStringUtils.equals("revocation", operationKey) || HRStringUtils.equals("revocationlist", operationKey)) {
            String statusTips = ResManager.loadKDString("操作失败。仅可撤销酝酿状态为“酝酿完成”的数据。", "BrewBillDomainService_0", "tdc-cadm-business");
            nomiTips = ResManager.loadKDString("操作失败。当前选中的酝酿动议单已在任命流程中。", "BrewBillDomainService_4", "tdc-cadm-business");
            if (!BrewStatusEnum.BREWOVER.getNumber().equals(brewStatus)) {
                return Tuple.create(false, Tuple.create(billno, statusTips));
            }
        }
        // Delete is the reverse of revoke: a BREWOVER bill fails, and any other status goes on to
        // the nominate check.
        if (HRStringUtils.equals("delete", operationKey)) {
            String statusTips = ResManager.loadKDString("操作失败。仅可删除酝酿状态为”待酝酿/酝酿中“的数据。", "BrewBillDomainService_1", "tdc-cadm-business");
            nomiTips = ResManager.loadKDString("操作失败。当前选中的酝酿动议单已在任命流程中。", "BrewBillDomainService_3", "tdc-cadm-business");
            if (BrewStatusEnum.BREWOVER.getNumber().equals(brewStatus)) {
                return Tuple.create(false, Tuple.create(billno, statusTips));
            }
        }

        // Any linked nominate bill in wait, resubmit or success status blocks the operation. For
        // example, a revocation on a BREWOVER bill with one nominate bill in success status
        // returns false with the nominate message. For operation keys other than the three above,
        // neither branch sets nomiTips.
        if (nominateData != null && nominateData.length > 0) {
            List<String> status = new ArrayList<>(10);
            status.add(NominateStatusEnum.WAIT_NOMINATE.getVal());
            status.add(NominateStatusEnum.RESUBMIT_NOMINATE.getVal());
            status.add(NominateStatusEnum.SUCCESS_NOMINATE.getVal());
            Optional<DynamicObject> nominateOptional = Arrays.stream(nominateData).filter(nominateBill -> status.contains(nominateBill.getString("nominatestatus"))).findFirst();
            if (nominateOptional.isPresent()) {
                return Tuple.create(false, Tuple.create(billno, nomiTips));
            }
        }

        // The outer boolean is the verdict, and the inner tuple carries billno and the message
        // shown to the user. The message is "success" when no check failed.
        return Tuple.create(true, Tuple.create(billno, "success"));
    }

    /**
     * 撤销，更新动议单
     *
     * @param brewSucIds   动议单id列表
     * @param revokeReason 撤销原因
     */
    public void revokeUpdateBrewBill(List<Long> brewSucIds, String revokeReason) {
        // Every listed bill is loaded with exactly the four fields written below. Each is moved
        // back to BREWING with billstatus "A", auditstatus "G" and the given reason, then all are
        // written in one update call.
        QFilter idFilter = new QFilter("id", QCP.in, brewSucIds);
        DynamicObject[] bills = BREW_BILL_REPOSITORY.query("billstatus,auditstatus,brewstatus,withdrawreason", new QFilter[]{idFilter});
        for (DynamicObject bill : bills) {
            bill.set("brewstatus", BrewStatusEnum.BREWING.getNumber());
            bill.set("billstatus", "A");
            bill.set("auditstatus", "G");
            bill.set("withdrawreason", revokeReason);
        }
        BREW_BILL_REPOSITORY.update(bills);
    }

    /**
     * 根据有效人员+岗位，获取酝酿完成的动议单
     *
     * @param selectProperties 查询字段
     * @param personId         人员id
     * @param positionId       岗位id
     * @param nomHandler       提名办理人
     * @return DynamicObject[]
     */
    public DynamicObject[] queryByPersonAndPosition(String selectProperties, long personId, long positionId, long nomHandler) {
        // Returns finished (BREWOVER) bills for the position that have an entry with the given
        // person and nomination handler, newest first by createtime.
        QFilter personFilter = new QFilter("entryentity.person", QCP.equals, personId);
        QFilter nomHandlerFilter = new QFilter("entryentity.nomhandler", QCP.equals, nomHandler);
        QFilter positionFilter = new QFilter("brewposition", QCP.equals, positionId);
        QFilter statusFilter = new QFilter("brewstatus", QCP.equals, BrewStatusEnum.BREWOVER.getNumber());
        return BREW_BILL_REPOSITORY.query(selectProperties, new QFilter[]{personFilter, positionFilter, nomHandlerFilter, statusFilter}, "createtime desc");
    }

    /**
     * 查询酝酿任免结果
     *
     * @param brewBillId 酝酿动议单id
     * @return DynamicObject[]
     */
    public DynamicObject[] queryBrewMatchResult(Long brewBillId) {
        // Delegates to the match entity service for all match results of one brew bill.
        return BREW_MATCH_ENTITY_SERVICE.queryBrewMatchResult(brewBillId);
    }

    /**
     * 查询酝酿任免结果
     *
     * @param brewBillId 酝酿动议单id
     * @param employeeId 人员id
     * @return DynamicObject[]
     */
    public DynamicObject[] queryBrewMatchResult(Long brewBillId, Long employeeId) {
        // Same lookup narrowed to one employee, also delegated to the match entity service.
        return BREW_MATCH_ENTITY_SERVICE.queryBrewMatchResult(brewBillId, employeeId);
    }

    /**
     * 保存酝酿任免数据
     *
     * @param brewBillId 酝酿动议单id
     * @param matchData  酝酿任免数据
     */
    public void saveBrewMatchData(Long brewBillId, Map<Long, List<BrewMatchBo>> matchData) {
        // Saving is delegated as is. matchData maps a key to its list of BrewMatchBo rows for this
        // bill.
        BREW_MATCH_ENTITY_SERVICE.saveBrewMatchData(brewBillId, matchData);
    }

    /**
     * 根据有效人员+职位，获取酝酿完成的动议单
     *
     * @param selectProperties 查询字段
     * @param personId         员工id
     * @param jobId            职位id
     * @param currUserId       提名办理人
     * @return DynamicObject[]
     */
    public DynamicObject[] queryByPersonAndJob(String selectProperties, long personId, long jobId, long currUserId) {
        // Same shape as the position query, but it matches the job id against the brewjob field.
        QFilter personFilter = new QFilter("entryentity.person", QCP.equals, personId);
        QFilter nomHandlerFilter = new QFilter("entryentity.nomhandler", QCP.equals, currUserId);
        QFilter positionFilter = new QFilter("brewjob", QCP.equals, jobId);
        QFilter statusFilter = new QFilter("brewstatus", QCP.equals, BrewStatusEnum.BREWOVER.getNumber());
        return BREW_BILL_REPOSITORY.query(selectProperties, new QFilter[]{personFilter, positionFilter, nomHandlerFilter, statusFilter}, "createtime desc");
    }

    /**
     * 根据有效人员+标准岗位，获取酝酿完成的动议单
     *
     * @param selectProperties   查询字段
     * @param personId           员工id
     * @param standardPositionId 标准岗位id
     * @param currUserId       提名办理人
     * @return DynamicObject[]
     */
    public DynamicObject[] queryByPersonAndStandardPosition(String selectProperties, long personId, long standardPositionId,
                                                            long currUserId) {
        // Same shape again, matching the standard position id against brewstandardposition.
        QFilter personFilter = new QFilter("entryentity.person", QCP.equals, personId);
        QFilter positionFilter = new QFilter("brewstandardposition", QCP.equals, standardPositionId);
        QFilter nomHandlerFilter = new QFilter("entryentity.nomhandler", QCP.equals, currUserId);
        QFilter statusFilter = new QFilter("brewstatus", QCP.equals, BrewStatusEnum.BREWOVER.getNumber());
        return BREW_BILL_REPOSITORY.query(selectProperties, new QFilter[]{personFilter, positionFilter, nomHandlerFilter, statusFilter}, "createtime desc");
    }

    /**
     * 根据有效人员+动议单id，获取酝酿完成的动议单
     *
     * @param selectProperties 查询字段
     * @param personId         人员id
     * @param brewId           动议单id
     * @param currUserId       提名办理人
     * @return DynamicObject
     */
    public DynamicObject queryByPersonAndId(String selectProperties, long personId, long brewId, long currUserId) {
        // Pins the id as well as person, handler and BREWOVER status, so it yields that bill only
        // when all conditions hold at once.
        QFilter personFilter = new QFilter("entryentity.person", QCP.equals, personId);
        QFilter idFilter = new QFilter("id", QCP.equals, brewId);
        QFilter nomHandlerFilter = new QFilter("entryentity.nomhandler", QCP.equals, currUserId);
        QFilter statusFilter = new QFilter("brewstatus", QCP.equals, BrewStatusEnum.BREWOVER.getNumber());
        return BREW_BILL_REPOSITORY.queryOne(selectProperties, new QFilter[]{personFilter, idFilter, nomHandlerFilter, statusFilter}, "createtime desc");
    }

    /**
     * 根据酝酿状态查询动议单数据
     *
     * @param selectProperties 查询字段
     * @param statusList       查询状态列表
     * @return DynamicObject[]
     */
    public DynamicObject[] queryByBrewStatus(String selectProperties, List<String> statusList) {
        // One "in" filter on brewstatus, which reads every bill whose status is in the list.
        QFilter qFilter = new QFilter("brewstatus", "in", statusList);
        return BREW_BILL_REPOSITORY.query(selectProperties, new QFilter[]{qFilter});
    }

    /**
     * 根据ID列表查询表单数据
     *
     * @param selectProperties 查询字段
     * @param ids              ID列表
     * @return DynamicObject[]
     */
    public DynamicObject[] queryByIds(String selectProperties, List<Long> ids) {
        // Same as getBrewBillByIds, but the operator is given as the string "in".
        QFilter idFilter = new QFilter("id", "in", ids);
        return BREW_BILL_REPOSITORY.query(selectProperties, new QFilter[]{idFilter});
    }

    /**
     * 根据动议单id查询动议单候选人
     *
     * @param selectProperties 查询字段
     * @param brewIds          ID列表
     * @return DynamicObject[]
     */
    public DynamicObject[] queryBrewCandidateByBrewIds(String selectProperties, List<Long> brewIds) {
        // Candidates are stored in their own entity and linked back by brewbillid. One query
        // covers all the given bills.
        QFilter idFilter = new QFilter("brewbillid", "in", brewIds);
        return brewCandidateHelper.query(selectProperties, new QFilter[]{idFilter});
    }

    /**
     * 根据酝酿状态查询动议单数据，状态列表为空时不过滤
     *
     * @param selectProperties 查询字段
     * @param statusList       查询状态列表
     * @return DynamicObject[]
     */
    public DynamicObject[] queryBrewByStatus(String selectProperties, List<String> statusList) {
        // When statusList is empty no filter is added, so the query runs with an empty filter
        // array and reads every bill.
        List<QFilter> qFilters = new ArrayList<>(10);
        if (!CollectionUtils.isEmpty(statusList)) {
            QFilter statusFilter = new QFilter("brewstatus", QCP.in, statusList);
            qFilters.add(statusFilter);
        }
        return BREW_BILL_REPOSITORY.queryOriginalArray(selectProperties, qFilters.toArray(new QFilter[]{}));
    }

    /**
     * 酝酿完成且无处理时间的动议单，以修改时间作为处理时间
     */
    public void updateBrewHandleTimeTask() {
        // Targets finished bills whose handletime is null. The same two filters are reused for
        // both reads below so that both reads select the same bills.
        QFilter statusFilter = new QFilter("brewstatus", QCP.equals, BrewStatusEnum.BREWOVER.getNumber());
        QFilter handleTimeFilter = new QFilter("handletime", QCP.equals, null);
        DynamicObject[] queryBills = BREW_BILL_REPOSITORY.queryOriginalArray("id,modifytime", new QFilter[]{statusFilter, handleTimeFilter});
        // Nothing to backfill, so the second query and the update are skipped.
        if (queryBills.length == 0) {
            return;
        }
        // Builds a map from id to modifytime; on a duplicate id the first value is kept. For
        // example, bill 5 modified at T gets handletime T.
        Map<Long, Date> map = Arrays.stream(queryBills)
                .collect(Collectors.toMap(p -> p.getLong("id"), p -> p.getDate("modifytime"), (v1, v2) -> v1));
        // The same bills are loaded again with query, and these objects, not the ones from the
        // first read, are passed to update. Each one takes its handle time from the map by id.
        DynamicObject[] updateBills = BREW_BILL_REPOSITORY.query("id,handletime", new QFilter[]{statusFilter, handleTimeFilter});
        Arrays.stream(updateBills).forEach(p -> {
            long id = p.getLong("id");
            p.set("handletime", map.get(id));
        });
        BREW_BILL_REPOSITORY.update(updateBills);
    }

    /**
     * 酝酿完成且无处理人的动议单，以修改人作为处理人
     */
    public void updateBrewHandlerTask() {
        QFilter statusFilter = new QFilter("brewstatus", QCP.equals, BrewStatusEnum.BREWOVER.getNumber());
        // A handler that is either 0 or null counts as unset, so both are combined with OR inside
        // one filter.
        QFilter handlerFilter = new QFilter("handler", QCP.equals, 0L).or(new QFilter("handler", QCP.equals, null));
        DynamicObject[] queryBills = BREW_BILL_REPOSITORY.queryOriginalArray("id,modifier", new QFilter[]{statusFilter, handlerFilter});
        if (queryBills.length == 0) {
            return;
        }
        // Maps each bill id to its modifier id, which becomes the handler. The first value is kept
        // on a duplicate id.
        Map<Long, Long> map = Arrays.stream(queryBills)
                .collect(Collectors.toMap(p -> p.getLong("id"), p -> p.getLong("modifier"), (v1, v2) -> v1));
        // Same two-step pattern as the handle-time task: reload with the same filters, copy the
        // modifier from the map, then update in one call.
        DynamicObject[] updateBills = BREW_BILL_REPOSITORY.query("id,handler", new QFilter[]{statusFilter, handlerFilter});
        Arrays.stream(updateBills).forEach(p -> {
            long id = p.getLong("id");
            p.set("handler", map.get(id));
        });
        BREW_BILL_REPOSITORY.update(updateBills);
    }
}
