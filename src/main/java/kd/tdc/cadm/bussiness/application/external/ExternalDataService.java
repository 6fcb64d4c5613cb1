/*
 * Gives this app static query and save access to data owned by other apps. It reads parameters,
 * management posts, standard posts and jobs, person service data, change categories and
 * emp-pos-org relations. Relation reads share EMP_POS_ORG_REL_FIELDS and empPosOrgRelToMap, so
 * every relation map has the same keys, with reference fields as long ids.
 * insertOrUpdateAppointRemoveRel is the one writer. It splits a reappointment into a dismiss part
 * and an appoint part, and fillAppointRemoveRel turns each part into a relation keyed by its
 * appointment record, mapping parameter keys through APPOINT_REMOVE_REL_FIELDS.
 */
package kd.tdc.cadm.bussiness.application.external;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 外部数据服务: reads and writes the data of other apps (parameters, posts, person and emp-pos-org
 * relation data, change categories, the cadre appoint/remove relation).
 */
public class ExternalDataService {

    /**
     * Parameter rows: app, view, key, value (the value as stored, a Boolean for flags).
     */
    private static final HRBaseServiceHelper CADRE_PARAM = new HRBaseServiceHelper("hbss_cadreparam");

    private static final HRBaseServiceHelper POSITION = new HRBaseServiceHelper("hbpm_positionhr");

    private static final HRBaseServiceHelper STANDARD_POSITION = new HRBaseServiceHelper("hbpm_stposition");

    private static final HRBaseServiceHelper JOB = new HRBaseServiceHelper("hbjm_jobhr");

    /**
     * Person service age and length: person, socialworkage, servicelength.
     */
    private static final HRBaseServiceHelper PERSON_SERVICE_LENGTH = new HRBaseServiceHelper("hrpi_perserlen");

    private static final HRBaseServiceHelper EMP_POS_ORG_REL = new HRBaseServiceHelper("hrpi_empposorgrel");

    private static final HRBaseServiceHelper PERSON = new HRBaseServiceHelper("hrpi_person");

    /**
     * Change categories: changetype (the change type number), actiontype (the action type, whose
     * ids are the variation types of the emp-pos-org relations).
     */
    private static final HRBaseServiceHelper CHANGE_CATEGORY = new HRBaseServiceHelper("hbss_chgcategory");

    /**
     * The cadre appoint/remove relation, one row per appointment record (appointrecord).
     */
    private static final HRBaseServiceHelper APPOINT_REMOVE_REL = new HRBaseServiceHelper("hrpi_appointremoverel");

    /**
     * Flag of a management post on positions, standard posts and jobs.
     */
    private static final String IS_MANAGE = "ismanage";

    /**
     * Fields of an emp-pos-org relation given as a map; references come as ids.
     */
    private static final String EMP_POS_ORG_REL_FIELDS = "id,person,employee,depemp,cmpemp,company,adminorg,position,"
            + "job,stdposition,startdate,enddate,isprimary,apositiontype,postype,businessstatus";

    /**
     * Fields read with getLong in empPosOrgRelToMap, so their map values are long ids. A missing
     * reference comes out as 0 rather than null; the other fields keep their stored value.
     */
    private static final List<String> EMP_POS_ORG_REL_ID_FIELDS = Arrays.asList("id", "person", "employee", "depemp",
            "cmpemp", "company", "adminorg", "position", "job", "stdposition", "postype");

    /**
     * Parameter keys of insertOrUpdateAppointRemoveRel and the relation fields they are written to.
     */
    private static final Map<String, String> APPOINT_REMOVE_REL_FIELDS = new LinkedHashMap<>();

    /**
     * Keys that belong to the dismiss side of a relation.
     */
    private static final List<String> DISMISS_KEYS = Arrays.asList("dismissdate", "dismisstypeid",
            "dismissdispatchdate", "dismissdispatchnymber");

    static {
        // Parameter keys differ from field names in several places. For example, dismissreason
        // fills dismissreasongroup, dismissreasondetail fills dismissreason, and
        // appointdispatchnymber fills appointdispatchnumber.
        APPOINT_REMOVE_REL_FIELDS.put("personid", "person");
        APPOINT_REMOVE_REL_FIELDS.put("employeeid", "employee");
        APPOINT_REMOVE_REL_FIELDS.put("stdpositionvid", "stdposition");
        APPOINT_REMOVE_REL_FIELDS.put("positionvid", "position");
        APPOINT_REMOVE_REL_FIELDS.put("jobvid", "job");
        APPOINT_REMOVE_REL_FIELDS.put("apositiontype", "apositiontype");
        APPOINT_REMOVE_REL_FIELDS.put("cadrecatid", "cadrecat");
        APPOINT_REMOVE_REL_FIELDS.put("adminorgvid", "adminorg");
        APPOINT_REMOVE_REL_FIELDS.put("appointtypeid", "appointtype");
        APPOINT_REMOVE_REL_FIELDS.put("appointdate", "appointdate");
        APPOINT_REMOVE_REL_FIELDS.put("apptreasonggroupid", "apptreasongroup");
        APPOINT_REMOVE_REL_FIELDS.put("appointreason", "appointreason");
        APPOINT_REMOVE_REL_FIELDS.put("isprimappoint", "isprimappoint");
        APPOINT_REMOVE_REL_FIELDS.put("dismissreason", "dismissreasongroup");
        APPOINT_REMOVE_REL_FIELDS.put("dismissreasondetail", "dismissreason");
        APPOINT_REMOVE_REL_FIELDS.put("appointtypestatus", "appointtypestatus");
        APPOINT_REMOVE_REL_FIELDS.put("appointdispatchdate", "appointdispatchdate");
        APPOINT_REMOVE_REL_FIELDS.put("appointdispatchnymber", "appointdispatchnumber");
        APPOINT_REMOVE_REL_FIELDS.put("dismissdispatchdate", "dismissdispatchdate");
        APPOINT_REMOVE_REL_FIELDS.put("dismissdispatchnymber", "dismissdispatchnumber");
        APPOINT_REMOVE_REL_FIELDS.put("empposorgrelid", "empposorgrel");
        APPOINT_REMOVE_REL_FIELDS.put("dismissdate", "dismissdate");
        APPOINT_REMOVE_REL_FIELDS.put("dismisstypeid", "dismisstype");
    }

    /**
     * 参数值，没有该参数时为null
     */
    public static Object getCadreParam(String app, String view, String key) {
        // The three filters together identify one parameter row; only its value column is read.
        QFilter appFilter = new QFilter("app", "=", app);
        QFilter viewFilter = new QFilter("view", "=", view);
        QFilter keyFilter = new QFilter("key", "=", key);
        DynamicObject param = CADRE_PARAM.queryOriginalOne("value", new QFilter[]{appFilter, viewFilter, keyFilter});
        // The value is returned as stored, with no conversion, so a caller must cast it itself,
        // for example to Boolean for a flag.
        return param == null ? null : param.get("value");
    }

    /**
     * 这些岗位中的管理岗位
     */
    public static DynamicObject[] queryManagePosition(List<Object> positionIds) {
        // Unlike the two methods below, this returns the rows with number and name instead of bare
        // ids.
        return POSITION.query("id,number,name", manageFilters(positionIds));
    }

    /**
     * 这些标准岗位中管理岗位的id
     */
    public static List<Object> queryManageStandardPosition(List<Object> standardPositionIds) {
        DynamicObject[] standardPositions = STANDARD_POSITION.query("id", manageFilters(standardPositionIds));
        // The ids keep the type the query returns, which is why the list is typed Object.
        return Arrays.stream(standardPositions).map(row -> row.get("id")).collect(Collectors.toList());
    }

    /**
     * 这些职位中管理职位的id
     */
    public static List<Object> queryManageJob(List<Object> jobIds) {
        DynamicObject[] jobs = JOB.query("id", manageFilters(jobIds));
        return Arrays.stream(jobs).map(row -> row.get("id")).collect(Collectors.toList());
    }

    /**
     * 按岗位（职位、标准岗位）查询人员任职关系.
     * param: sign = the relation field the ids match (position, job or stdposition), signList = the
     * ids, qTimeModel "-1" with dateOne = relations in force on dateOne (other values: no date
     * limit). Returns success and data
     * (the relations as maps).
     */
    public static Map<String, Object> listEmpOrgRelByPos(Map<String, Object> param) {
        List<QFilter> filters = new ArrayList<>();
        // The filter field is the caller's sign value, used unchecked. With sign "job" and
        // signList [3, 4], it selects relations whose job is 3 or 4.
        filters.add(new QFilter((String) param.get("sign"), "in", param.get("signList")));
        Object dateOne = param.get("dateOne");
        // The date window applies only when qTimeModel is "-1" and dateOne is given. A relation
        // from 2020-01-01 with no end date passes for any dateOne on or after its start.
        if ("-1".equals(param.get("qTimeModel")) && dateOne != null) {
            filters.add(new QFilter("startdate", "<=", dateOne));
            // An empty end date is an open relation.
            filters.add(new QFilter("enddate", ">=", dateOne).or(new QFilter("enddate", "=", null)));
        }
        DynamicObject[] rels = EMP_POS_ORG_REL.queryOriginalArray(EMP_POS_ORG_REL_FIELDS, filters.toArray(new QFilter[0]));
        Map<String, Object> result = new HashMap<>(2);
        // Success is set to true whenever the query returns, including when no relation matches
        // and data is an empty list.
        result.put("success", Boolean.TRUE);
        result.put("data", Arrays.stream(rels).map(ExternalDataService::empPosOrgRelToMap).collect(Collectors.toList()));
        return result;
    }

    /**
     * Reads only the social work age column; persons without a row are absent from the result.
     */
    public static DynamicObject[] queryPersonServiceAge(List<Long> personIds) {
        return PERSON_SERVICE_LENGTH.query("person,socialworkage", new QFilter[]{new QFilter("person", "in", personIds)});
    }

    public static DynamicObject[] queryPersonServiceLength(List<Long> personIds) {
        return PERSON_SERVICE_LENGTH.query("person,servicelength", new QFilter[]{new QFilter("person", "in", personIds)});
    }

    /**
     * 人员的任职关系，按人员分组; businessStatus 为任职关系的业务状态（"1" 生效）
     */
    public static Map<Long, List<Map<String, Object>>> queryEmpposorgrels(List<Long> personIds, String businessStatus) {
        QFilter personFilter = new QFilter("person", "in", personIds);
        QFilter statusFilter = new QFilter("businessstatus", "=", businessStatus);
        DynamicObject[] rels = EMP_POS_ORG_REL.queryOriginalArray(EMP_POS_ORG_REL_FIELDS, new QFilter[]{personFilter, statusFilter});
        // Persons without a relation in that status get no key, so callers must handle a missing
        // entry rather than an empty list.
        Map<Long, List<Map<String, Object>>> relsByPerson = new HashMap<>(personIds.size());
        for (DynamicObject rel : rels) {
            relsByPerson.computeIfAbsent(rel.getLong("person"), key -> new ArrayList<>()).add(empPosOrgRelToMap(rel));
        }
        return relsByPerson;
    }

    /**
     * 员工的生效主任职关系
     */
    public static List<Map<String, Object>> getEmpJobRelObj(List<Long> employeeIds) {
        QFilter employeeFilter = new QFilter("employee", "in", employeeIds);
        // Status "1" and isprimary "1" keep only effective primary relations; an employee with
        // none contributes nothing to the list.
        QFilter statusFilter = new QFilter("businessstatus", "=", "1");
        QFilter primaryFilter = new QFilter("isprimary", "=", "1");
        DynamicObject[] rels = EMP_POS_ORG_REL.queryOriginalArray(EMP_POS_ORG_REL_FIELDS,
                new QFilter[]{employeeFilter, statusFilter, primaryFilter});
        return Arrays.stream(rels).map(ExternalDataService::empPosOrgRelToMap).collect(Collectors.toList());
    }

    /**
     * 人员基本信息，人员不存在时为空map
     */
    public static Map<String, Object> getPersonBaseInfo(Long personId) {
        Map<String, Object> personInfo = new HashMap<>(4);
        // Looked up by primary key, so an unknown id gives an empty map instead of an error.
        DynamicObject person = PERSON.queryOriginalOne("id,number,name", personId);
        if (person != null) {
            personInfo.put("id", person.getLong("id"));
            personInfo.put("number", person.getString("number"));
            personInfo.put("name", person.getString("name"));
        }
        return personInfo;
    }

    public static DynamicObject getPersonBaseInfoByNumber(String number) {
        // Returns null when no person has that number.
        return PERSON.queryOne("id,number,name", new QFilter[]{new QFilter("number", "=", number)});
    }

    /**
     * 变动类型对应的组合包行（actiontype 为动作类型id）
     */
    public static DynamicObject[] getChgCategory(long changeType) {
        return CHANGE_CATEGORY.queryOriginalArray("id,changetype,actiontype",
                new QFilter[]{new QFilter("changetype", "=", changeType)});
    }

    /**
     * 新增或更新干部任免关系. datatype "insert"/"update": the relation of appointrecordid takes
     * every given key (made when missing); "reappointment": the relation of appointrecordid (the
     * old record) takes the dismiss keys, and the relation of newappointrecordid the other keys.
     * Returns success, datatype and ids (the saved relations).
     */
    public static Map<String, Object> insertOrUpdateAppointRemoveRel(Map<String, Object> param) {
        String dataType = (String) param.get("datatype");
        List<DynamicObject> rels = new ArrayList<>(2);
        // In the reappointment case, dismissParam takes only the dismiss keys present, and
        // appointParam is a copy with all four dismiss keys removed. Example: appointrecordid 10,
        // newappointrecordid 11, dismissdate d, appointdate a gives relation 10 the value d and
        // relation 11 the value a.
        if ("reappointment".equals(dataType)) {
            Map<String, Object> dismissParam = new HashMap<>(DISMISS_KEYS.size());
            Map<String, Object> appointParam = new HashMap<>(param);
            for (String key : DISMISS_KEYS) {
                if (param.containsKey(key)) {
                    dismissParam.put(key, param.get(key));
                }
                appointParam.remove(key);
            }
            // The record ids are cast to Long, so a value of another type, such as Integer, throws
            // ClassCastException before anything is saved.
            rels.add(fillAppointRemoveRel((Long) param.get("appointrecordid"), dismissParam));
            rels.add(fillAppointRemoveRel((Long) param.get("newappointrecordid"), appointParam));
        } else {
            rels.add(fillAppointRemoveRel((Long) param.get("appointrecordid"), param));
        }
        // Both relations of a reappointment are saved in one call.
        APPOINT_REMOVE_REL.save(rels.toArray(new DynamicObject[0]));
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("datatype", dataType);
        // Ids are read from the objects after the save, in the order the relations were added: the
        // old record first, then the new one.
        result.put("ids", rels.stream().map(rel -> rel.getLong("id")).collect(Collectors.toList()));
        return result;
    }

    /**
     * 任职关系，键为任职关系id
     */
    public static Map<Long, DynamicObject> getEmpPosOrgRel(String selectProperties, List<Long> ids) {
        DynamicObject[] rels = EMP_POS_ORG_REL.query(selectProperties, new QFilter[]{new QFilter("id", "in", ids)});
        Map<Long, DynamicObject> relMap = new HashMap<>(rels.length);
        for (DynamicObject rel : rels) {
            relMap.put(rel.getLong("id"), rel);
        }
        return relMap;
    }

    /**
     * 员工的任职关系
     */
    public static DynamicObject[] getCurrentVersionEmpPosOrgRelByEmpId(long employeeId, String selectProperties) {
        return EMP_POS_ORG_REL.query(selectProperties, new QFilter[]{new QFilter("employee", "=", employeeId)});
    }

    /**
     * 部门任职最新的任职关系，没有时为null
     */
    public static Map<String, Object> queryEmpPosOrgRelByDepEmpId(long depempId) {
        // Sorted by start date descending, so the first row is the relation that started last.
        DynamicObject[] rels = EMP_POS_ORG_REL.queryOriginalArray(EMP_POS_ORG_REL_FIELDS,
                new QFilter[]{new QFilter("depemp", "=", depempId)}, "startdate desc");
        return rels.length == 0 ? null : empPosOrgRelToMap(rels[0]);
    }

    private static QFilter[] manageFilters(List<Object> ids) {
        // Both id lists and the management flag must hold, so ids that are not management posts
        // just drop out.
        return new QFilter[]{new QFilter("id", "in", ids), new QFilter(IS_MANAGE, "=", Boolean.TRUE)};
    }

    private static Map<String, Object> empPosOrgRelToMap(DynamicObject rel) {
        Map<String, Object> relMap = new HashMap<>(16);
        // Map keys follow the order of EMP_POS_ORG_REL_FIELDS, and every one is present even when
        // its value is empty.
        for (String field : EMP_POS_ORG_REL_FIELDS.split(",")) {
            relMap.put(field, EMP_POS_ORG_REL_ID_FIELDS.contains(field) ? rel.getLong(field) : rel.get(field));
        }
        return relMap;
    }

    private static DynamicObject fillAppointRemoveRel(Long appointRecordId, Map<String, Object> param) {
        // The relation is found by its appointment record; when none exists, a new one is created
        // with that record set.
        DynamicObject rel = APPOINT_REMOVE_REL.queryOne("id",
                new QFilter[]{new QFilter("appointrecord", "=", appointRecordId)});
        if (rel == null) {
            rel = APPOINT_REMOVE_REL.generateEmptyDynamicObject();
            rel.set("appointrecord", appointRecordId);
        }
        for (Map.Entry<String, String> field : APPOINT_REMOVE_REL_FIELDS.entrySet()) {
            // containsKey is tested instead of a null value, so a key passed with null clears the
            // field. Keys outside the field map, such as datatype, are ignored.
            if (param.containsKey(field.getKey())) {
                rel.set(field.getValue(), param.get(field.getKey()));
            }
        }
        rel.set("modifytime", new Date());
        return rel;
    }
}
