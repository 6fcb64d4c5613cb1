/*
 * Validates and saves imported cadre out-report records through the CommonInitService flow.
 * Validation checks that each row's declared out date does not follow its declared return date,
 * and that its actual out date does not follow its actual return date. Messages are collected
 * under a "midId,id" key and passed to addMessage. Saving fills defaults, sets the creator to the
 * current user and stores all rows in one batch.
 */
package kd.tdc.cadm.bussiness.initservice;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.external.OutReportService;
import kd.tdc.cadm.bussiness.util.DateUtil;

public class CadreOutReportInitService extends CommonInitService{
    private static final OutReportService OUT_REPORT_SERVICE = ServiceFactory.getService(OutReportService.class);

    @Override
    public void businessValidate(Map<String, Object> infoWithMap, Map<String, Object> infoWithDynamicObject) {

        // The unchecked casts require "data" to be a list of DynamicObject and "idmapping" to map
        // row ids to sets of middle ids.
        List<DynamicObject> paramList = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(SerializationUtils.serializeToBase64(infoWithDynamicObject.get("data")));
        Map<Long, Set<Long>> idMappingMap =(Map<Long, Set<Long>>)  SerializationUtils.deSerializeFromBase64(SerializationUtils.serializeToBase64(infoWithDynamicObject.get("idmapping")));
        dataValidate(paramList , idMappingMap);
    }

    @Override
    public void businessSave(Map<String, Object> infoWithMap, Map<String, Object> infoWithDynamicObject) {
        List<DynamicObject> paramList = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(SerializationUtils.serializeToBase64(infoWithDynamicObject.get("data")));
        long currUserId = RequestContext.get().getCurrUserId();
        // Defaults are set before the creator, so the current user id replaces any creator the
        // defaults write.
        this.setInitDefalutValue(paramList);
        paramList.forEach(dynamicObject -> dynamicObject.set("creator" , currUserId));
        OUT_REPORT_SERVICE.save(paramList.toArray(new DynamicObject[0]));
    }

    private void dataValidate(List<DynamicObject> paramList , Map<Long, Set<Long>> idMappingMap) {
        String outDecAfterReturnErrorMessage = ResManager.loadKDString("“申报外出日期”应早于或等于“申报返回日期”。", "CadreOutReportInitService_0", "tdc-cadm-business");
        String outAfterReturnErrorMessage = ResManager.loadKDString("“实际外出日期”应早于或等于“实际返回日期”。", "CadreOutReportInitService_1", "tdc-cadm-business");
        Map<String, List<String>> errorMessageMap = Maps.newHashMapWithExpectedSize(paramList.size());

        paramList.forEach(
                dynamicObject -> {
                    long id = dynamicObject.getLong("id");
                    // Precondition: every row id needs a non-empty set here, or this line throws.
                    // Only the first middle id forms the key, e.g. {7} and id 300 give "7,300".
                    Set<Long> midIdSet = idMappingMap.get(id);
                    Long midId = midIdSet.iterator().next();
                    List<String> errorMessageList = Lists.newArrayList();
                    String key = midId + "," + id;
                    // The row's list is stored before any check, so rows that pass still appear
                    // with an empty list.
                    errorMessageMap.put(key , errorMessageList);
                    Date outDecDate = dynamicObject.getDate("outdecdate");
                    Date returnDecDate = dynamicObject.getDate("returndecdate");
                    Date outRealDate = dynamicObject.getDate("outrealdate");
                    Date returnRealDate = dynamicObject.getDate("returnrealdate");

                    // Both declared dates are passed without null checks, so the declared pair is
                    // treated as always filled.
                    if (DateUtil.dayAfter(outDecDate , returnDecDate)){
                        errorMessageList.add(outDecAfterReturnErrorMessage);
                    }
                    // The actual dates are compared only when both are set, so a record with no
                    // actual trip or return yet passes.
                    if (null != outRealDate && null != returnRealDate && DateUtil.dayAfter(outRealDate , returnRealDate)){
                        errorMessageList.add(outAfterReturnErrorMessage);
                    }
                }
        );
        this.addMessage(errorMessageMap);
    }
}
