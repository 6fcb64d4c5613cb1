// Stand-in of the sibling module kd.tdc.tdcs: person, employment and organisation look-ups.
package kd.tdc.tdcs.bussiness.application.external;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads the employment relations (hrpi_empposorgrel), position types (hbss_postype), job levels
 * (hrpi_empjobrel) and admin orgs (haos_adminorghr) from the store.
 */
public class ExternalService {

    private static final String EMP_POS_ORG_REL = "hrpi_empposorgrel";

    /**
     * The employment relations of the given depemps, as maps with "id", "depemp" and "postype"
     * (ids as Long, null when not set). The latest relation of a depemp (by startdate) comes first.
     */
    public static List<Map<String, Object>> listDataEmpOrgrels(List<Long> depempIds) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (depempIds == null || depempIds.isEmpty()) {
            return result;
        }
        DynamicObject[] rows = new HRBaseServiceHelper(EMP_POS_ORG_REL).queryOriginalArray("id,depemp,postype",
                new QFilter[]{new QFilter("depemp", "in", depempIds)}, "startdate desc");
        for (DynamicObject row : rows) {
            Map<String, Object> map = new HashMap<>(4);
            map.put("id", row.getLong("id"));
            map.put("depemp", idOrNull(row.getLong("depemp")));
            map.put("postype", idOrNull(row.getLong("postype")));
            result.add(map);
        }
        return result;
    }

    /** Position types (hbss_postype) by id. */
    public static DynamicObject[] queryPosTypeByIds(String selectProperties, List<Long> ids) {
        return new HRBaseServiceHelper("hbss_postype").query(selectProperties,
                new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * Per person: true when the person still has an open employment relation, i.e. an
     * hrpi_empposorgrel whose enddate is empty or not before today; false otherwise.
     */
    public static Map<Long, Boolean> checkEmployeeStatusByPersonIds(List<Long> personIds) {
        Map<Long, Boolean> result = new HashMap<>(16);
        if (personIds == null || personIds.isEmpty()) {
            return result;
        }
        List<Long> ids = personIds.stream().filter(Objects::nonNull).distinct().collect(Collectors.toList());
        Set<Long> employed = new HashSet<>();
        if (!ids.isEmpty()) {
            QFilter openFilter = new QFilter("enddate", ">=", startOfToday()).or("enddate", "=", null);
            DynamicObject[] rows = new HRBaseServiceHelper(EMP_POS_ORG_REL).queryOriginalArray("person",
                    new QFilter[]{new QFilter("person", "in", ids), openFilter});
            for (DynamicObject row : rows) {
                employed.add(row.getLong("person"));
            }
        }
        for (Long personId : personIds) {
            result.put(personId, employed.contains(personId));
        }
        return result;
    }

    /** Employment relations (hrpi_empposorgrel, whole rows) by id. */
    public Map<Long, DynamicObject> getEmpPosOrgRel(String selectProperties, List<Long> empPosOrgRelIds) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        if (empPosOrgRelIds == null || empPosOrgRelIds.isEmpty()) {
            return result;
        }
        DynamicObject[] rows = new HRBaseServiceHelper(EMP_POS_ORG_REL).query(selectProperties,
                new QFilter[]{new QFilter("id", "in", empPosOrgRelIds)});
        for (DynamicObject row : rows) {
            result.put(row.getLong("id"), row);
        }
        return result;
    }

    /** The job levels of employees (hrpi_empjobrel): flat rows with "employee" and "joblevel" ids. */
    public DynamicObject[] queryEmpJobLevelByEmpIds(Set<Long> employeeIds) {
        if (employeeIds == null || employeeIds.isEmpty()) {
            return new DynamicObject[0];
        }
        return new HRBaseServiceHelper("hrpi_empjobrel").queryOriginalArray("employee,joblevel",
                new QFilter[]{new QFilter("employee", "in", new ArrayList<>(employeeIds))});
    }

    /**
     * The business unit of an admin org (haos_adminorghr.bu), 0 when the org or its bu is unknown.
     * The person and the employee group do not change it here.
     */
    public long getBuIdByAdminOrgId(long adminOrgId, long personId, long empGroupId) {
        DynamicObject adminOrg = new HRBaseServiceHelper("haos_adminorghr").queryOriginalOne("bu", adminOrgId);
        return adminOrg == null ? 0L : adminOrg.getLong("bu");
    }

    private static Long idOrNull(long id) {
        return id == 0L ? null : id;
    }

    private static Date startOfToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
