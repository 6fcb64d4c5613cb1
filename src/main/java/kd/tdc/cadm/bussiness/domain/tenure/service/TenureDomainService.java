/*
 * Reads and writes cadm_tenure records through one shared HRBaseServiceHelper, mostly as thin
 * wrappers over its query, save and update calls. Several queries narrow by employee and exclude
 * the leave status, adding an optional position, job or standard-post filter when its id is
 * nonzero. Permission-based queries start from PermissionUtil filters and append status or caller
 * filters. getTenureRecord builds a flattened history for one employee: it queries tenures, looks
 * up their employee-organization relations and position types through ExternalService, and returns
 * sorted maps keyed by property names with dots turned into underscores.
 */
package kd.tdc.cadm.bussiness.domain.tenure.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.domain.tenure.enums.PositiveStatusEnum;
import kd.tdc.cadm.bussiness.domain.tenure.enums.TenureStatusEnum;
import kd.tdc.cadm.bussiness.util.PermissionUtil;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;

/**
 * 任职信息领域服务
 *
 */
public class TenureDomainService {

    /**
     * Single helper bound to the cadm_tenure entity, shared by every method and, being static, by
     * all instances.
     */
    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("cadm_tenure");

    /**
     * 按主键查询
     * @param tenureId
     * @return
     */
    public DynamicObject query(long tenureId) {
        return SERVICE_HELPER.queryOne(tenureId);
    }

    /**
     * 按条件查询
     * @param selectProperties
     * @param filters
     * @return
     */
    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return SERVICE_HELPER.query(selectProperties, filters);
    }

    /**
     * 按主键批量查询
     * @param selectProperties
     * @param pkIds
     * @return
     */
    public DynamicObject[] queryTenureDataByIds(String selectProperties, List<Long> pkIds){
        return SERVICE_HELPER.query(selectProperties, new QFilter[] {new QFilter("id", "in", pkIds) });
    }

    /**
     * 保存任职信息
     * @param dynamicObject
     */
    public void saveOne(DynamicObject dynamicObject) {
        SERVICE_HELPER.saveOne(dynamicObject);
    }

    /**
     * 保存任职信息数组
     */
    public void save(DynamicObject[] data){
        SERVICE_HELPER.save(data);
    }

    /**
     * 查询生效日期待更新正式日期数据
     * @return
     */
    public DynamicObject[] queryBeEffectiveData(){
        // Picks tenures still in the probation status whose positive status is ineffective,
        // returning only id, both status fields, realpositivedate, modifier and modifytime, so the
        // returned objects carry just these properties.
        QFilter tenureStatusQFilter = new QFilter("tenurestatus", "=", TenureStatusEnum.PROBATION.getNumber());
        QFilter posStatusQFilter = new QFilter("positivestatus", "=", PositiveStatusEnum.INEFFECTIVE.getNumber());
        return SERVICE_HELPER.query("id,tenurestatus,positivestatus,realpositivedate,modifier,modifytime", new QFilter[]{tenureStatusQFilter, posStatusQFilter});
    }
    /**
     * 更新任职信息数组
     */
    public void updateData(DynamicObject[] beUpdateData){
        SERVICE_HELPER.updateDatas(beUpdateData);
    }

    /**
     * 按员工查询非离任的任职信息
     * @param selectProperties 查询属性
     * @param employeeId 员工Id
     * @return DynamicObject[]
     */
    public DynamicObject[] queryNonLeaveDataByEmployee(String selectProperties, long employeeId) {
        // Passes 0 as the position id, which the called method treats as no position filter, so
        // every non-leave tenure of the employee is returned.
        return queryNonLeaveDataByEmployeeAndPosition(selectProperties, employeeId, 0L);
    }

    public DynamicObject[] queryNonLeaveDataByEmployeeAndPosition(String selectProperties, long employeeId, long positionId) {
        QFilter employeeFilter = new QFilter("employee", "=", employeeId);
        QFilter statusFilter = new QFilter("tenurestatus", "!=", TenureStatusEnum.LEAVE.getNumber());
        QFilter[] filters = new QFilter[] { employeeFilter, statusFilter };
        // A position id of 0 means no position constraint; otherwise the array is rebuilt with the
        // position filter as a third condition, e.g. employee 5 and position 9 yields employee,
        // non-leave status and position filters.
        if (positionId != 0) {
            QFilter positionFilter = new QFilter("position", "=", positionId);
            filters = new QFilter[] { employeeFilter, statusFilter, positionFilter };
        }

        return SERVICE_HELPER.query(selectProperties, filters);
    }

    public DynamicObject[] queryNonLeaveDataByEmployeeAndJobId(String selectProperties, long employeeId, long jobId) {
        QFilter employeeFilter = new QFilter("employee", "=", employeeId);
        QFilter statusFilter = new QFilter("tenurestatus", "!=", TenureStatusEnum.LEAVE.getNumber());
        QFilter[] filters = new QFilter[] { employeeFilter, statusFilter };
        // Same pattern as the position variant: jobId 0 skips the job filter.
        if (jobId != 0L) {
            QFilter jobFilter = new QFilter("job", "=", jobId);
            filters = new QFilter[] { employeeFilter, statusFilter, jobFilter };
        }
        return SERVICE_HELPER.query(selectProperties, filters);
    }

    public DynamicObject[] queryNonLeaveDataByEmployeeAndStandardPositionId(String selectProperties, long employeeId, long standardPositionId) {
        QFilter employeeFilter = new QFilter("employee", "=", employeeId);
        QFilter statusFilter = new QFilter("tenurestatus", "!=", TenureStatusEnum.LEAVE.getNumber());
        QFilter[] filters = new QFilter[] { employeeFilter, statusFilter };
        // standardPositionId 0 skips the filter; a nonzero id is matched against the standardpost
        // field.
        if (standardPositionId != 0L) {
            QFilter standardPostFilter = new QFilter("standardpost", "=", standardPositionId);
            filters = new QFilter[] { employeeFilter, statusFilter, standardPostFilter };
        }
        return SERVICE_HELPER.query(selectProperties, filters);
    }

    /**
     * 查询任职信息
     * @param filters
     * @return
     */
    public DynamicObject[] queryTenureData(QFilter[] filters, String orderBy){
        // Unlike queryEmployeeTenureData, no select list is passed; only the filters and the
        // orderBy string reach the helper.
        return SERVICE_HELPER.query(filters, orderBy);
    }

    public DynamicObject[] queryEmployeeTenureData(String selectProperties, QFilter[] filters, String orderBy) {
        return SERVICE_HELPER.query(selectProperties, filters, orderBy);
    }

    /**
     * 查询所有任职信息
     * @return
     */
    public DynamicObject[] queryAllOriginalTenure(){
        // Passes no filter, returning every tenure with only employee.id, person.id, cadrecat.id,
        // tenurestatus and createtime, newest createtime first.
        return SERVICE_HELPER.queryOriginalArray("employee.id,person.id,cadrecat.id,tenurestatus,createtime", null, "createtime desc");
    }

    /**
     * 按权限、任职状态查询
     * @param selectProperties
     * @param userId
     * @return
     */
    public DynamicObject[] queryByPermission(String selectProperties, long userId, List<String> statusList, String permItemId) {
        // Starts from the user's permission filters for cadm_tenure under permItemId; a null or
        // empty statusList adds no status condition, so only permissions limit the result.
        List<QFilter> qFilters = PermissionUtil.getPermissionQFilter("cadm_tenure", userId, permItemId);
        if (!CollectionUtils.isEmpty(statusList)) {
            QFilter qFilter = new QFilter("tenurestatus", "in", statusList);
            qFilters.add(qFilter);
        }
        return SERVICE_HELPER.queryOriginalArray(selectProperties, qFilters.toArray(new QFilter[0]));
    }

    /**
     * 按权限及过滤条件查询
     * @param selectProperties
     * @param userId
     * @return
     */
    public DynamicObject[] queryByPermissionAndQFilters(String selectProperties, long userId, List<QFilter> qFilterList, String permItemId) {
        // Caller filters are appended to the permission filters; a null or empty list leaves only
        // the permission filters.
        List<QFilter> qFilters = PermissionUtil.getPermissionQFilter("cadm_tenure", userId, permItemId);
        if (!CollectionUtils.isEmpty(qFilterList)) {
            qFilters.addAll(qFilterList);
        }
        return SERVICE_HELPER.queryOriginalArray(selectProperties, qFilters.toArray(new QFilter[0]));
    }

    /**
     * 按任职经历id查询任职信息
     * @param selectProperties
     * @param depEmpIds
     * @return
     */
    public DynamicObject[] queryOriginalTenuresByDepEmpIds(String selectProperties, List<Object> depEmpIds) {
        QFilter qFilter = new QFilter("depemp", "in", depEmpIds);
        return SERVICE_HELPER.queryOriginalArray(selectProperties, new QFilter[]{qFilter});
    }

    /**
     * 获取空的任职信息
     * @return DynamicObject
     */
    public DynamicObject generateEmptyDynamicObject() {
        return SERVICE_HELPER.generateEmptyDynamicObject();
    }

    /**
     * 获取员工全部任职履历
     *
     * @param params 参数
     * @return 任职履历集合
     */
    public List<Map<String, Object>> getTenureRecord(Map<String, Object> params) {
        // Both the map and its employeeId entry are required; a missing one throws
        // RuntimeException before any query runs.
        if(params == null || params.isEmpty()) {
            throw new RuntimeException("params is empty.");
        }

        if(params.get("employeeId") == null) {
            throw new RuntimeException("employeeId is empty.");
        }

        // employeeId may be any object whose text is a long, such as a Long or the string "1001";
        // other text fails with NumberFormatException.
        long employeeId = Long.parseLong(params.get("employeeId").toString());
        List<Map<String, Object>> result = new ArrayList<>(10);
        QFilter employeeIdFilter = new QFilter("employee", "=", employeeId);

        // This comma-separated list is both the query select list and, after splitting, the set of
        // keys copied into each result map, so adding a property here adds it to the output.
        String selectProperties = "id,"
                + "company.id,"
                + "company.name,"
                + "adminorg.id,"
                + "adminorg.name,"
                + "apositiontype,"
                + "position.id,"
                + "position.name,"
                + "standardpost.id,"
                + "standardpost.name,"
                + "job.id,"
                + "job.name,"
                + "isprimappoint,"
                + "realstartdate,"
                + "realenddate,"
                + "tenurestatus,"
                + "depemp.id";
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(employeeIdFilter);

        Object startDateObj = params.get("startDate");
        Object endDateObj = params.get("endDate");
        // Each bound is optional, but when present it must be a java.util.Date, otherwise a
        // RuntimeException is thrown.
        if(startDateObj != null) {
            if(!(startDateObj instanceof Date)) {
                throw new RuntimeException("startDate format is incorrect. Please enter the correct date.");
            }
            Date startDate = (Date) startDateObj;
            QFilter startDateFilter = new QFilter("realstartdate", ">=", startDate);
            qFilters.add(startDateFilter);
        }

        if(endDateObj != null) {
            if(!(endDateObj instanceof Date)) {
                throw new RuntimeException("endDate format is incorrect. Please enter the correct date.");
            }

            Date endDate = (Date) endDateObj;
            // The end bound is also applied to realstartdate, so both bounds limit when a tenure
            // started, not when it ended: startDate <= realstartdate <= endDate.
            QFilter endDateFilter = new QFilter("realstartdate", "<=", endDate);
            qFilters.add(endDateFilter);
        }

        DynamicObject[] tenureBills = SERVICE_HELPER.queryOriginalArray(selectProperties, qFilters.toArray(new QFilter[0]));
        // Collects each distinct depemp id so the external relation lookup runs once for the whole
        // batch.
        List<Long> depempIds = Arrays.stream(tenureBills).map(p -> p.getLong("depemp.id")).distinct().collect(Collectors.toList());

        List<Map<String, Object>> empOrgrelsList = ExternalService.listDataEmpOrgrels(depempIds);

        // Relations without a postype are skipped; the rest are parsed from their text form to
        // long and deduplicated before one batch lookup of position type names.
        List<Long> posTypeIds = empOrgrelsList.stream().filter(p -> p.get("postype") != null).map(p -> Long.parseLong(String.valueOf(p.get("postype")))).distinct().collect(Collectors.toList());
        DynamicObject[] posType = ExternalService.queryPosTypeByIds("id,name", posTypeIds);
        // On duplicate ids the first name is kept, so toMap does not fail on repeats.
        Map<Long, String> posTypeMap = Arrays.stream(posType).collect(Collectors.toMap(p -> p.getLong("id"), p -> p.getString("name"), (v1,v2)->v1));

        List<String> propertyList = Arrays.stream(selectProperties.split(",")).collect(Collectors.toList());
        for(DynamicObject tenureBill : tenureBills) {
            Map<String, Object> map = new HashMap<>(16);
            propertyList.forEach(property -> {
                // Dotted paths become underscore keys, for example company.name becomes
                // company_name and depemp.id becomes depemp_id; plain names keep their key.
                String key = property.indexOf(".") != -1 ? property.replace(".", "_") : property;
                map.put(key, tenureBill.get(property));
            });
            // Defaults make sure apostype_id and apostype_name exist even when no relation matches
            // the tenure's depemp.
            map.put("apostype_id", 0L);
            map.put("apostype_name", "");

            long depempId = tenureBill.getLong("depemp.id");
            // Takes the first relation whose depemp, cast to Long, equals this tenure's depemp id;
            // relations with a null depemp are ignored.
            Optional<Map<String, Object>> depempOptional = empOrgrelsList.stream().filter(p -> p.get("depemp") != null && (Long)p.get("depemp") == depempId).findFirst();
            if(depempOptional.isPresent()) {
                Map<String, Object> depempMap = depempOptional.get();

                // A matched relation without postype yields id 0; a postype id absent from
                // posTypeMap yields a null name, replacing the empty default.
                long posTypeId = depempMap.get("postype") == null ? 0L : Long.parseLong(String.valueOf(depempMap.get("postype")));
                String posTypeName = posTypeMap.get(posTypeId);
                map.put("apostype_id", posTypeId);
                map.put("apostype_name", posTypeName);
            }
            result.add(map);
        }
        // 按开始日期倒序(空值在前),再按结束日期倒序(空值在前)
        result = result.stream().sorted(Comparator.comparing(p -> (Date) ((Map<String, Object>) p).get("realstartdate"), Comparator.nullsLast(Date::compareTo)).reversed()
                .thenComparing(q -> (Date) ((Map<String, Object>) q).get("realenddate"), Comparator.nullsFirst(Comparator.reverseOrder()))).collect(Collectors.toList());
        // The sort above reverses only the start-date comparator, turning nullsLast into nulls
        // first; for starts S1 earlier than S2 plus one null, the order is null, S2, S1, with
        // equal starts ordered by end date the same way.
        return result;
    }
}
