/*
 * Application-layer service for brew bills. Most methods forward directly to BrewBillDomainService
 * or ExternalDataService. The methods with their own logic turn external results into id lists or
 * maps keyed by person id. sendAddNominateMessage walks the candidate entries of each bill and
 * sends each nominating handler a recorded message that links to a cadm_nominatebill form
 * prefilled from the bill. getCerProService is the one method that queries storage itself, through
 * a helper bound to tdcs_cerprocessrecord. Instances hold no state, and every collaborator is a
 * static field shared by all instances.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.external.BosMessageService;
import kd.tdc.cadm.bussiness.application.external.ExternalDataService;
import kd.tdc.cadm.bussiness.domain.brew.entity.BrewMatchBo;
import kd.tdc.cadm.bussiness.domain.brew.service.BrewBillDomainService;
import kd.tdc.cadm.bussiness.util.UrlBuilder;
import kd.tdc.cadm.common.enums.PositionTypeEnum;

/**
 * 酝酿管理服务层
 */
public class BrewBillApplicationService {

    private static final Log LOG = LogFactory.getLog(BrewBillApplicationService.class);
    // 领域服务
    private static final BrewBillDomainService brewBillDomainService = ServiceFactory.getService(BrewBillDomainService.class);
    /**
     * Bound to the entity tdcs_cerprocessrecord and used only by getCerProService.
     */
    private final static HRBaseServiceHelper cerProService = new HRBaseServiceHelper("tdcs_cerprocessrecord");

    /**
     * 根据酝酿单id 查询单据
     *
     * @param selectedProperties
     * @param pkId
     * @return
     */
    public DynamicObject getBrewBillById(String selectedProperties, long pkId) {
        return brewBillDomainService.getBrewBillById(selectedProperties, pkId);
    }

    /**
     * 根据ids 查询单据
     *
     * @param selectedProperties
     * @param pkIds
     * @return
     */
    public DynamicObject[] getBrewBillByIds(String selectedProperties, List<Long> pkIds) {
        return brewBillDomainService.getBrewBillByIds(selectedProperties, pkIds);
    }

    /**
     * 获取人员的干部标准
     *
     * @param personId
     * @return
     */
    public String getCerProService(long personId) {
        // Fetches only the cerstandtxt field of every record for the person. The values are joined
        // with commas in the order the query returns them, so rows "A" and "B" give "A,B".
        DynamicObject[] cerProRecords = cerProService.query("cerstandtxt", new QFilter[]{
                new QFilter("person", "=", personId)
        });
        if (cerProRecords == null || cerProRecords.length == 0) {
            // No records yields an empty string rather than null, so callers can display the
            // result without a null check.
            return "";
        }
        final List<String> currCerStandList = new ArrayList<>(cerProRecords.length);
        for (int i = 0; i < cerProRecords.length; i++) {
            currCerStandList.add(cerProRecords[i].getString("cerstandtxt"));
        }
        return String.join(",", currCerStandList);
    }

    /**
     * 根据参数条件查询酝酿信息
     *
     * @param selectedProperties
     * @param enumList
     * @param positionId
     * @return
     */
    public DynamicObject getBrewBillByList(String selectedProperties, List<String> enumList, long positionId, long selfId, String positionType) {
        return brewBillDomainService.getBrewBillByList(selectedProperties, enumList, positionId, selfId, positionType);
    }

    /**
     * 发送消息给提名人
     *
     * @param brewBills
     */
    public void sendAddNominateMessage(DynamicObject[] brewBills) {
        for (DynamicObject brewBill : brewBills) {
            long brewId = brewBill.getLong("id");
            String positionType = brewBill.getString("positiontype");

            // The positiontype value decides which reference supplies the id and which URL
            // parameter name carries it. A type that matches none of the three branches leaves id
            // at 0 and name empty, and both are still passed to setParameter.
            long id = 0L;
            String name = "";
            if (PositionTypeEnum.POSITION.getNumber().equals(positionType)) {
                id = brewBill.getLong("brewposition.id");
                name = "brewposition";
            } else if (PositionTypeEnum.JOB.getNumber().equals(positionType)) {
                id = HRDyObjectPropUtil.getId(brewBill.getDynamicObject("brewjob"));
                name = "brewjob";
            } else if (PositionTypeEnum.STANDER_POSITION.getNumber().equals(positionType)) {
                id = HRDyObjectPropUtil.getId(brewBill.getDynamicObject("brewstandardposition"));
                name = "brewstandardposition";
            }
            // Entry rows are loaded with a separate domain-service call for each bill inside the
            // loop.
            DynamicObjectCollection entryEntity = brewBillDomainService.getBrewEntryEntity(brewId);

            // Copied into effectively final locals so the lambda below can capture them, because
            // id and name are reassigned above.
            String finalName = name;
            long finalId = id;
            entryEntity.forEach(entryRow -> {
                // The entry's own primary key becomes the business id under entity
                // cadm_brewcandidateentry, so each candidate row produces its own message and its
                // own send record.
                Long rowPkId = (Long) entryRow.getPkValue();
                long nominateUserId = entryRow.getLong("nomhandler.id");

                long depempId = HRDyObjectPropUtil.getId(entryRow.getDynamicObject("depemp"));
                List<Long> userIds = new ArrayList<>();
                // Each message has exactly one recipient. Two rows with the same handler therefore
                // produce two separate messages.
                userIds.add(nominateUserId);
                // Builds the link on the current domain context URL for form cadm_nominatebill. It
                // carries the depemp id, the position type, the type-specific id under the key
                // chosen above, and the brew bill id under cadm_brewbill.
                String contentUrl = new UrlBuilder(UrlService.getDomainContextUrl(), "cadm_nominatebill")
                        .setParameter("depemp", String.valueOf(depempId))
                        .setParameter("positiontype", positionType)
                        .setParameter(finalName, String.valueOf(finalId))
                        .setParameter("cadm_brewbill", String.valueOf(brewId))
                        .builder();
                BosMessageService.sendAndRecordMessage(contentUrl, userIds, rowPkId, "cadm_brewcandidateentry",
                        "cadm_addNominate");
            });
        }
    }

    /**
     * 判断是否可以进行撤销操作
     *
     * @return
     */
    public Tuple<Boolean, Tuple<String, String>> judgeEnableRevocation(Long brewId, String operationKey) {
        return brewBillDomainService.judgeEnableRevocation(brewId, operationKey);
    }

    /**
     * 设置酝酿单状态为撤销
     *
     * @param brewSucIds
     * @param revokeReason
     */
    public void revokeUpdateBrewBill(List<Long> brewSucIds, String revokeReason) {
        brewBillDomainService.revokeUpdateBrewBill(brewSucIds, revokeReason);
    }

    /**
     * 查询管理岗位中的岗位
     *
     * @return
     */
    public List<Long> queryManagePosition(List<Object> positionIds) {
        DynamicObject[] managePosition = ExternalDataService.queryManagePosition(positionIds);
        // The ids keep the order of the array returned by ExternalDataService.
        return Arrays.stream(managePosition).map(p -> p.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 查询管理岗位中的标准岗位
     * @return
     */
    public List<Long> queryManageStandardPosition(List<Object> standardPositionIdList) {
        List<Object> manageStandardPosition = ExternalDataService.queryManageStandardPosition(standardPositionIdList);
        // The ids come back as Object and are converted through their string form, so both Long
        // and numeric-string values work; a non-numeric value throws NumberFormatException.
        return manageStandardPosition.stream().map(p -> Long.valueOf(String.valueOf(p))).collect(Collectors.toList());
    }

    public List<Long> queryManageJob(List<Object> jobIdList) {
        List<Object> manageJob = ExternalDataService.queryManageJob(jobIdList);
        return  manageJob.stream().map(p -> Long.valueOf(String.valueOf(p))).collect(Collectors.toList());
    }

    /**
     * 根据岗位id 查询人员岗位关系
     *
     * @param sign
     * @param posId
     * @return
     */
    public Map<String, Object> queryEmpOrgRelByPos(String sign, Long posId) {
        Map<String, Object> param = new HashMap<>(16);
        param.put("sign", sign);
        param.put("signList", Collections.singletonList(posId));
        // The query parameters are the sign, a one-element signList holding posId, qTimeModel "-1"
        // and dateOne set to 2999-12-31.
        param.put("qTimeModel", "-1");
        try {
            Date dateOne = HRDateTimeUtils.parseDate("2999-12-31", "yyyy-MM-dd");
            param.put("dateOne", dateOne);
        } catch (ParseException e) {
            // A parse failure is only logged. The query still runs, without a dateOne parameter.
            LOG.error("parse date error", e);
        }
        return ExternalDataService.listEmpOrgRelByPos(param);
    }

    /**
     * 批量查询人员的社会工龄
     *
     * @param personIds 人员ids
     * @return 返回Map结构：key：person ；value：socialworkage
     */
    public Map<Long, Object> queryPersonSocialWorkAge(List<Long> personIds) {
        DynamicObject[] personServiceAge = ExternalDataService.queryPersonServiceAge(personIds);
        // Sized to the row count. If two rows carry the same person id, the later row's
        // socialworkage overwrites the earlier one.
        final Map<Long, Object> map = new HashMap<>(personServiceAge.length);
        for (DynamicObject serviceAgeRow : personServiceAge) {
            final long personId = serviceAgeRow.getLong("person.id");
            final Object socialWorkAge = serviceAgeRow.get("socialworkage");
            map.put(personId, socialWorkAge);
        }
        return map;
    }

    /**
     * 查询人员的现任职务年限
     *
     * @param personIds
     * @return 返回Map结构：key：person ；value：servicelength
     */
    public Map<Long, Object> queryPersonServiceLength(List<Long> personIds) {
        DynamicObject[] personServiceLength = ExternalDataService.queryPersonServiceLength(personIds);
        // Same pattern as queryPersonSocialWorkAge: one entry per person id, with the last row
        // winning on duplicates.
        final Map<Long, Object> map = new HashMap<>(personServiceLength.length);
        for (DynamicObject serviceLengthRow : personServiceLength) {
            final long personId = serviceLengthRow.getLong("person.id");
            final Object serviceLength = serviceLengthRow.get("servicelength");
            map.put(personId, serviceLength);
        }
        return map;
    }

    /**
     * 根据人员id 查询人员岗位关系
     *
     * @param personIds
     * @return key - 人员id
     */
    public Map<Long, List<Map<String, Object>>> queryEmpposorgrels(List<Long> personIds) {
        // The second argument is the fixed string "1"; grouping by person id happens inside
        // ExternalDataService.
        return ExternalDataService.queryEmpposorgrels(personIds, "1");
    }

    /**
     * 查询 人员岗关系
     *
     * @param employeeIds
     * @return
     */
    public Map<Long, Map<String, Object>> getEmpJobRelGroupByPersonId(List<Long> employeeIds) {
        List<Map<String, Object>> empJobRelObjs = ExternalDataService.getEmpJobRelObj(employeeIds);
        // Keyed by the "person" value cast to Long, so a value of another type fails with
        // ClassCastException. On duplicate persons the merge function keeps the later map (v2).
        return empJobRelObjs.stream().collect(Collectors.toMap(empJobRelObj
                        -> (Long) empJobRelObj.get("person"),
                empJobRelObj -> empJobRelObj,
                (v1, v2) -> v2));
    }

    /**
     * 获取人员基本信息
     *
     * @param personIds
     * @return
     */
    public Map<Long, Map<String, Object>> getPersonBaseInfo(List<Long> personIds) {
        // Makes one external call per person id, so cost grows with the list size. A repeated id
        // is queried again and overwrites its earlier entry.
        Map<Long, Map<String, Object>> personBaseInfoMap = new HashMap<>(personIds.size());
        for (Long personId : personIds) {
            Map<String, Object> personInfo = ExternalDataService.getPersonBaseInfo(personId);
            personBaseInfoMap.put(personId, personInfo);
        }
        return personBaseInfoMap;
    }

    /**
     * 获取人员基本信息
     *
     * @param number
     * @return
     */
    public DynamicObject getPersonBaseInfoByNumber(String number) {
        return ExternalDataService.getPersonBaseInfoByNumber(number);
    }

    /**
     * 根据酝酿单查询匹配结果
     *
     * @param brewBillId
     * @return
     */
    public DynamicObject[] queryBrewMatchResult(Long brewBillId) {
        return brewBillDomainService.queryBrewMatchResult(brewBillId);
    }

    /**
     * 根据用户和酝酿单查询酝酿匹配结果
     *
     * @param brewBillId
     * @param employeeId
     * @return
     */
    public DynamicObject[] queryBrewMatchResult(Long brewBillId, Long employeeId) {
        return brewBillDomainService.queryBrewMatchResult(brewBillId, employeeId);
    }

    /**
     * 保存酝酿匹配情况
     *
     * @param brewBillId
     * @param matchData
     */
    public void saveBrewMatchData(Long brewBillId, Map<Long, List<BrewMatchBo>> matchData) {
        brewBillDomainService.saveBrewMatchData(brewBillId, matchData);
    }

    /**
     * 酝酿情况汇报单查询指定单据
     *
     * @param brewingBillId
     * @return
     */
    public DynamicObject getBrewInfo(long brewingBillId) {
        // A fixed field list: the bill id, brew date, follow-up field, and each entry row's person
        // and comment.
        String brewField = "id,brewdate,brewfollowupper,entryentity.person,entryentity.brewcomment";
        return brewBillDomainService.getBrewBillById(brewField, brewingBillId);
    }

    /**
     * 根据ids 查询
     *
     * @param selectProperties
     * @param ids
     * @return
     */
    public DynamicObject[] queryByIds(String selectProperties, List<Long> ids) {
        return brewBillDomainService.queryByIds(selectProperties, ids);
    }

    /**
     * 根据酝酿单ids 查询候选人
     *
     * @param selectProperties
     * @param brewIds
     * @return
     */
    public DynamicObject[] queryBrewCandidateByBrewIds(String selectProperties, List<Long> brewIds) {
        return brewBillDomainService.queryBrewCandidateByBrewIds(selectProperties, brewIds);
    }

    /**
     * 查询指定状态的
     *
     * @param selectProperties
     * @param statusList
     * @return
     */
    public DynamicObject[] queryBrewByStatus(String selectProperties, List<String> statusList) {
        return brewBillDomainService.queryBrewByStatus(selectProperties, statusList);
    }

    /**
     * 更新酝酿处理时间和执行人
     */
    public void updateBrewHandleInfo() {
        // The handle-time task runs before the handler task, as two separate domain calls in this
        // order.
        brewBillDomainService.updateBrewHandleTimeTask();
        brewBillDomainService.updateBrewHandlerTask();
    }
}
