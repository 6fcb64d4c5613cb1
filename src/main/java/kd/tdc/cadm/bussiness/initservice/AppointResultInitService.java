/*
 * Validates and saves imported appointment result records through the common initialization flow
 * of CommonInitService. businessValidate and businessSave each rebuild the row list from the
 * "data" entry with a Base64 serialize/deserialize round trip. dataValidate groups rows by
 * position type, fetches the manager-class ids for each group in one batch query, then checks each
 * row's position reference and date order. It collects messages under a "midId,id" key and passes
 * them to addMessage. businessSave fills defaults, stamps creator and status, points the
 * position-type foreign key at the referenced object's sourcevid, and saves all rows in one call.
 */
package kd.tdc.cadm.bussiness.initservice;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.external.AppointRecordService;
import kd.tdc.cadm.bussiness.application.external.ExternalDataService;
import kd.tdc.cadm.bussiness.util.DateUtil;
import kd.tdc.cadm.common.enums.PositionTypeEnum;

public class AppointResultInitService extends CommonInitService{

    /**
     * Shared, stateless handles fetched once per class load; businessSave persists through the
     * first, and dataValidate uses the second for the common position checks.
     */
    private static final AppointRecordService APPOINT_RECORD_SERVICE = ServiceFactory.getService(AppointRecordService.class);

    private static final InitCommonBusinessService INIT_COMMON_BUSINESS_SERVICE = ServiceFactory.getService(InitCommonBusinessService.class);

    @Override
    public void businessValidate(Map<String, Object> infoWithMap, Map<String, Object> infoWithDynamicObject) {
        // The unchecked cast requires "data" to hold a list of DynamicObject; a different type
        // fails with ClassCastException where the list is first used.
        List<DynamicObject> paramList = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(SerializationUtils.serializeToBase64(infoWithDynamicObject.get("data")));
        // "idmapping" maps each row id to a set of middle ids; dataValidate reads only the first
        // element of each set.
        Map<Long, Set<Long>> idMappingMap =(Map<Long, Set<Long>>)  SerializationUtils.deSerializeFromBase64(SerializationUtils.serializeToBase64(infoWithDynamicObject.get("idmapping")));
        dataValidate(paramList , idMappingMap);
    }

    @Override
    public void businessSave(Map<String, Object> infoWithMap, Map<String, Object> infoWithDynamicObject) {
        List<DynamicObject> paramList = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(SerializationUtils.serializeToBase64(infoWithDynamicObject.get("data")));
        long currUserId = RequestContext.get().getCurrUserId();
        // Runs before the loop, so the creator and bizstatus written below replace any value the
        // defaults put in those two fields.
        this.setInitDefalutValue(paramList);
        paramList.forEach(dynamicObject -> {
            dynamicObject.set("creator" , currUserId);
            dynamicObject.set("bizstatus" , "1");
            // 岗位 、标准岗位 、职位兼容处理
            String positionType = dynamicObject.getString("positiontype");
            // The reference matching the row's type is read without a null check, so it must be
            // filled. Any type other than POSITION or JOB, including null, takes the standard
            // position branch.
            if (PositionTypeEnum.POSITION.getNumber().equals(positionType)){
                DynamicObject position = dynamicObject.getDynamicObject("position");
                // The foreign key gets the referenced object's sourcevid instead of the id picked
                // during import.
                dynamicObject.set("position_id" , position.get("sourcevid"));
            } else if(PositionTypeEnum.JOB.getNumber().equals(positionType)){
                DynamicObject job = dynamicObject.getDynamicObject("job");
                dynamicObject.set("job_id" , job.get("sourcevid"));
            } else {
                DynamicObject standardPosition = dynamicObject.getDynamicObject("standardposition");
                dynamicObject.set("standardposition_id" , standardPosition.get("sourcevid"));
            }
        });

        APPOINT_RECORD_SERVICE.save(paramList.toArray(new DynamicObject[0]));
    }

    private void dataValidate(List<DynamicObject> paramList , Map<Long, Set<Long>> idMappingMap) {
        String prePositionDateBefore = ResManager.loadKDString("“任期计划开始日期”应早于“预转正日期”。", "AppointResultInitService_0", "tdc-cadm-business");
        String endDateBefore = ResManager.loadKDString("“任期计划开始日期”应早于“任期计划结束日期”。", "AppointResultInitService_1", "tdc-cadm-business");
        String preGtEndDate = ResManager.loadKDString("“任期计划结束日期”应晚于“预转正日期”。", "AppointResultInitService_5", "tdc-cadm-business");
        String positionNotManager = ResManager.loadKDString("当前岗位为非管理类岗位，请填入管理类岗位。", "AppointResultInitService_2", "tdc-cadm-business");
        String standardPositionNotManager = ResManager.loadKDString("当前标准岗位为非管理类标准岗位，请填入管理类标准岗位。", "AppointResultInitService_3", "tdc-cadm-business");
        String jobNotManager = ResManager.loadKDString("当前职位为非管理类职位，请填入管理类职位。", "AppointResultInitService_4", "tdc-cadm-business");

        // Rows with a null positiontype are left out of the grouping, so none of their references
        // reach the three manager lookups. In the loop they take the standard position branch, and
        // any standardposition they carry is then absent from the looked-up ids.
        Map<String, List<DynamicObject>> groupByPositionType = paramList.stream().filter(dynamicObject -> dynamicObject.getString("positiontype") != null).collect(Collectors.groupingBy(dynamic -> dynamic.getString("positiontype")));

        // Each lookup queries only when its type group has rows; otherwise it returns an empty
        // list, which no row of that type can be checked against.
        List<Object> managerPositionId = this.getManagerPositionId(groupByPositionType);
        List<Object> managerStandardPositionId = this.getManagerStandardPositionId(groupByPositionType);
        List<Object> managerJobId = this.getManagerJobId(groupByPositionType);
        // Holds one entry per row, including rows that end up with no errors, so every row gets a
        // result.
        Map<String, List<String>> errorMessageMap = Maps.newHashMapWithExpectedSize(paramList.size());
        paramList.forEach(
                dynamicObject -> {
                    // key:值序号,隐藏域Id  value:错误信息
                    long id = dynamicObject.getLong("id");
                    List<String> errorMessageList = Lists.newArrayList();
                    // Precondition: idMappingMap must hold a non-empty set for every row id. A
                    // missing entry throws NullPointerException, and an empty set throws
                    // NoSuchElementException. Example: row id 101 mapped to {5} gives key "5,101".
                    Set<Long> midIdSet = idMappingMap.get(id);
                    Long midId = midIdSet.iterator().next();
                    String key = midId + "," + id;
                    // The list is registered before it is filled, so messages added later in this
                    // lambda, after the early return below included, still reach the map.
                    errorMessageMap.put(key , errorMessageList);
                    // 提交公共校验逻辑
                    String positionError = INIT_COMMON_BUSINESS_SERVICE.validatePositionInfo(dynamicObject);
                    if (HRStringUtils.isNotEmpty(positionError)) {
                        errorMessageList.add(positionError);
                    }

                    String positionType = dynamicObject.getString("positiontype");
                    if (PositionTypeEnum.POSITION.getNumber().equals(positionType)){
                        DynamicObject position = dynamicObject.getDynamicObject("position");
                        // A null position skips this check; only a filled reference whose id is
                        // not among the manager ids is reported.
                        if (null != position && !managerPositionId.contains(position.get("id"))){
                            errorMessageList.add(positionNotManager);
                        }
                    } else if(PositionTypeEnum.JOB.getNumber().equals(positionType)){
                        DynamicObject job = dynamicObject.getDynamicObject("job");
                        if (null != job && !managerJobId.contains(job.get("id"))){
                            errorMessageList.add(jobNotManager);
                        }
                    } else {
                        DynamicObject standardPosition = dynamicObject.getDynamicObject("standardposition");
                        if (null != standardPosition && !managerStandardPositionId.contains(standardPosition.get("id"))){
                            errorMessageList.add(standardPositionNotManager);
                        }
                    }

                    Date appointDate = dynamicObject.getDate("appointdate");
                    Date prePositiveDate = dynamicObject.getDate("prepositivedate");
                    Date planEndDate = dynamicObject.getDate("planenddate");

                    // Returns from the lambda for this row only: with no pre-confirmation or plan
                    // end date there is nothing to order. Messages already added are kept.
                    if (null == prePositiveDate && null == planEndDate) {
                        return;
                    }

                    // appointdate is passed as the first argument and the later bound as the
                    // second, the same order used in the next two checks.
                    if (null != prePositiveDate && DateUtil.dayAfter(appointDate,  prePositiveDate)) {
                        errorMessageList.add(prePositionDateBefore);
                    }

                    if (null != planEndDate && DateUtil.dayAfter(appointDate,  planEndDate)) {
                        errorMessageList.add(endDateBefore);
                    }

                    // prePositiveDate can be null here when only planEndDate is set; it is passed
                    // to DateUtil.dayAfter as it is.
                    if (null != planEndDate && DateUtil.dayAfter(prePositiveDate,  planEndDate)) {
                        errorMessageList.add(preGtEndDate);
                    }
                }
        );
        // Hands every row's list, empty ones included, to the base class for reporting.
        this.addMessage(errorMessageMap);
    }

    private List<Object> getManagerStandardPositionId(Map<String, List<DynamicObject>> groupByPositionType) {
        List<DynamicObject> standardPositionList = groupByPositionType.get(PositionTypeEnum.STANDER_POSITION.getNumber());
        List<Object> managerStandardPositionIdList = Lists.newArrayList();
        if (!CollectionUtils.isEmpty(standardPositionList)) {
            // Only rows whose standardposition is filled contribute ids. The service returns
            // manager-class ids directly, unlike the position query, which returns objects.
            List<Object> standardPositionIdList = standardPositionList.stream().filter(dynamicObject -> dynamicObject.getDynamicObject("standardposition") != null).map(dynamicObject -> dynamicObject.getDynamicObject("standardposition").get("id")).collect(Collectors.toList());
            managerStandardPositionIdList = ExternalDataService.queryManageStandardPosition(standardPositionIdList);
        }
        return managerStandardPositionIdList;
    }

    private List<Object> getManagerPositionId(Map<String, List<DynamicObject>> groupByPositionType) {
        List<DynamicObject> positionList = groupByPositionType.get(PositionTypeEnum.POSITION.getNumber());
        List<Object> managerPositionIdList = Lists.newArrayList();
        if (!CollectionUtils.isEmpty(positionList)) {
            List<Object> positionIdList = positionList.stream().filter(dynamicObject -> dynamicObject.getDynamicObject("position") != null).map(dynamicObject -> dynamicObject.getDynamicObject("position").get("id")).collect(Collectors.toList());
            // Null and empty results both leave the list empty, so every checked position is then
            // reported as non-manager.
            DynamicObject[] managerPositions = ExternalDataService.queryManagePosition(positionIdList);
            if (null == managerPositions || managerPositions.length == 0) {
                return managerPositionIdList;
            }
            // Ids are read from the returned objects and compared with position.get("id") through
            // List.contains, which uses equals.
            managerPositionIdList = Arrays.stream(managerPositions).map(dynamicObject -> dynamicObject.get("id")).collect(Collectors.toList());
        }
        return managerPositionIdList;
    }

    private List<Object> getManagerJobId(Map<String, List<DynamicObject>> groupByPositionType) {
        List<DynamicObject> jobList = groupByPositionType.get(PositionTypeEnum.JOB.getNumber());
        List<Object> managerJobIdList = Lists.newArrayList();
        if (!CollectionUtils.isEmpty(jobList)) {
            // As with standard positions, rows with an empty job are skipped, and the service
            // returns the manager job ids themselves.
            List<Object> jobIdList = jobList.stream().filter(dynamicObject -> dynamicObject.getDynamicObject("job") != null).map(dynamicObject -> dynamicObject.getDynamicObject("job").get("id")).collect(Collectors.toList());
            managerJobIdList = ExternalDataService.queryManageJob(jobIdList);
        }
        return managerJobIdList;
    }
}
