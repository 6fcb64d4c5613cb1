/*
 * Reads and updates nomination bills (the cadm_nominatebill entity) and exposes thin query
 * wrappers over one shared repository, so callers do not build filters themselves. The
 * state-changing methods follow the bill's workflow: judgeEnableUnSubmit decides whether a bill
 * may be withdrawn, beRejected resets bills for re-nomination, and completeAppoint marks the
 * appointment done and rewrites reference ids to source version ids. getNominateRecord returns an
 * employee's finished or terminated appointments as flat maps filtered by an optional date range.
 * updateAppointFinishedTime back-fills the missing finish date from workflow process-instance end
 * times or from the termination date.
 */
package kd.tdc.cadm.bussiness.domain.nominate.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.domain.nominate.enums.ApplyKindEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.ApplyTypeEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.AppointStatusEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.NominateStatusEnum;
import kd.tdc.cadm.bussiness.util.PermissionUtil;

public class NominateBillDomainService {

    private static final Log LOGGER = LogFactory.getLog(NominateBillDomainService.class);
    /**
     * Shared repository for every nomination bill read and write in this class.
     */
    private static final HRBaseServiceHelper NOMINATE_BILL_REPOSITORY
            = new HRBaseServiceHelper("cadm_nominatebill");
    /**
     * Repository over the workflow process-instance history, read only by
     * updateAppointFinishedTime to obtain process end times.
     */
    private static final HRBaseServiceHelper WF_HIPROCINST_REPOSITORY = new HRBaseServiceHelper("wf_hiprocinst");

    /**
     * 是否可撤销任命
     */
    public Tuple<Boolean, Tuple<String, String>> judgeEnableUnSubmit(Long nominateId) {

        // The result's first element says whether withdrawal is allowed, and the second pairs the
        // bill number with a message; the second element is null only when no bill exists for the
        // id.
        DynamicObject bill = NOMINATE_BILL_REPOSITORY.queryOne("actvplanhis, billno, person, applytype, nominatestatus, appointstatus", nominateId);

        if (bill == null) {
            return Tuple.create(false, null);
        }

        String billno = bill.getString("billno");
        String applyType = bill.getString("applytype");

        //快速申请 提名单不能撤销
        if (HRStringUtils.equals(applyType, ApplyTypeEnum.FAST.getVal())) {
            // Fast-type applications are rejected before their statuses are looked at, so such
            // bills are refused whatever their status.
            String msg = ResManager.loadKDString("快速提名单不能撤销", "NominateBillDomainService_0", "tdc-cadm-business", new Object[0]);
            return Tuple.create(false, Tuple.create(billno, msg));
        }

        String nominateStatus = bill.getString("nominatestatus");
        String appointStatus = bill.getString("appointstatus");

        // 只可撤销在走流程中提名完成但下一环节未提交的单据
        if (NominateStatusEnum.SUCCESS_NOMINATE.getVal().equals(nominateStatus)
                && AppointStatusEnum.ING_APPOINT.getVal().equals(appointStatus)) {
            // Withdrawal needs both conditions together: nomination finished and appointment still
            // in progress; the message is then empty.
            return Tuple.create(true, Tuple.create(billno, ""));
        } else {
            return Tuple.create(false,
                    Tuple.create(billno, ResManager.loadKDString("只可撤销任命流程中，提名完成且下一环节未提交的单据。",
                            "NominateBillDomainService_1", "tdc-cadm-business", new Object[0])));
        }
    }

    /**
     * 提名驳回进入再提名流程
     */
    public void beRejected(List<Long> nominateIds) {
        // 提名单查询出来，任命状态改成待任命，提名状态改为再提名，单据状态和审核状态改为 A
        QFilter idFilter = new QFilter("id", "in", nominateIds);
        // Only the four status fields plus billno are loaded, which is all the loop changes before
        // the batch update.
        DynamicObject[] bills = NOMINATE_BILL_REPOSITORY.query(
                "billno,billstatus,auditstatus,appointstatus,nominatestatus", new QFilter[]{idFilter});
        for (DynamicObject bill : bills) {
            bill.set("appointstatus", AppointStatusEnum.WAIT_APPOINT.getVal());
            bill.set("nominatestatus", NominateStatusEnum.RESUBMIT_NOMINATE.getVal());
            bill.set("auditstatus", "A");
            bill.set("billstatus", "A");
        }
        // One batch update writes every reset bill; ids that match no bill are silently skipped
        // because the query just returns fewer rows.
        NOMINATE_BILL_REPOSITORY.update(bills);
    }

    /**
     * 完成任命
     */
    public DynamicObject completeAppoint(long nominateBillId) {
        // The same property list is used for the read before the update and the read after it, so
        // the returned object carries exactly these fields.
        String selectProperties = "bpositionhis,bjobhis,bstandardpositionhis,"
                + "badminorghis,bcompanyhis,appointstatus,nominatestatus,person,employee,"
                + "acompany,aadminorg,aposition,appointdate,appointtype,isprimappoint,ajob,"
                + "appointreason,prepositivedate,cadrecat,planenddate,apptreasongroup,appointdate,"
                + "planenddate,dposition,dadminorg,dcompany,applykind,billno,"
                + "appointenddate,atenure,dismisstenure,empposrel,positiontype,apostype,"
                + "dpostype,appointfinishedtime,astandardposition,empposrel,djob,dstandardposition,"
                + "appointeffectstatus,dismisseffectstatus";
        DynamicObject nominate = NOMINATE_BILL_REPOSITORY.queryOne(selectProperties, nominateBillId);
        // 完成任命
        nominate.set("appointstatus", AppointStatusEnum.SUCCESS_APPOINT.getVal());
        // 完成提名
        nominate.set("nominatestatus", NominateStatusEnum.SUCCESS_NOMINATE.getVal());
        // The finish time is the server's current time at the moment of completion.
        nominate.set("appointfinishedtime", new Date());
        // 设置几个字段的 _id
        this.setFieldValueToSourceVid(nominate, "acompany", "aposition", "aadminorg", "ajob",
                "dposition", "dadminorg", "dcompany", "bpositionhis", "bjobhis",
                "bstandardpositionhis", "badminorghis", "bcompanyhis","astandardposition","djob","dstandardposition");
        // Persists the status changes and the rewritten _id values together in one update.
        NOMINATE_BILL_REPOSITORY.updateOne(nominate);

        // Re-queries instead of returning the modified instance, so the caller sees the bill as
        // stored.
        return NOMINATE_BILL_REPOSITORY.queryOne(selectProperties, nominateBillId);
    }

    /**
     * 设置 column_id 字段值为 column 指向的 data sourcevid
     */
    public void setFieldValueToSourceVid(DynamicObject nominate, String... fieldKeys) {
        // For each key whose reference is loaded, the key_id column is overwritten with that
        // referenced object's sourcevid; for example, aposition pointing at a record whose
        // sourcevid is 500 makes aposition_id 500. Empty references are skipped and keep their
        // current _id.
        for (String fieldKey : fieldKeys) {
            DynamicObject dynObj = nominate.getDynamicObject(fieldKey);
            if (dynObj != null) {
                nominate.set(fieldKey + "_id", dynObj.getLong("sourcevid"));
            }
        }
    }

    /**
     * 提名单提交后初始化计划活动单数据
     */
    public DynamicObject initPlanActivity(DynamicObject nominateBill, String actEntityFormId,
                                          long matchActivityId, List<Long> handlers, int sla) {
        // The service is found by the activity form id and cast to the interface; a registered
        // service that does not implement it fails here with a ClassCastException.
        IActivityBillCommonService activityService =
                (IActivityBillCommonService) ServiceFactory.getService(actEntityFormId);
        return activityService.initAfterSubmitNominateBill(nominateBill,
                matchActivityId, handlers, sla);
    }

    /**
     * 提名单 原始值 查询
     */
    public DynamicObject queryNominateBillOriginalOne(String selectedProperties, long pkId) {
        return NOMINATE_BILL_REPOSITORY.queryOriginalOne(selectedProperties, pkId);
    }

    /**
     * 提名单 对象 查询
     */
    public DynamicObject queryNominateBillById(long pkId) {
        return NOMINATE_BILL_REPOSITORY.queryOne(pkId);
    }

    /**
     * 提名单 对象 查询
     */
    public DynamicObject queryNominateBillById(String selectedProperties, long pkId) {
        return NOMINATE_BILL_REPOSITORY.queryOne(selectedProperties, pkId);
    }
    /**
     * 查询数据记录是否存在
     */
    public boolean isExistBillById(long pkId) {
        return NOMINATE_BILL_REPOSITORY.isExists(pkId);
    }

    /**
     * 查询提名单
     */
    public DynamicObject[] queryNominateByBrewId(String selectedProperties, Long brewId) {
        // Matches every bill whose brewingbill reference equals the given id.
        QFilter brewFilter = new QFilter("brewingbill", "=", brewId);
        return NOMINATE_BILL_REPOSITORY.query(selectedProperties, new QFilter[]{brewFilter});
    }

    /**
     * 查询当前人员的提名单
     * @param selectProperties 要查询的字段
     * @param employeeId 人员id
     */
    public DynamicObject[] queryNominateByEmployee(String selectProperties, Long employeeId) {

        // 从基本字段 appointstatus 过滤出任命中状态的数据
        QFilter statusFilter = new QFilter("appointstatus", "=", AppointStatusEnum.ING_APPOINT.getVal());
        QFilter employeeFilter = new QFilter("employee", "=", employeeId);

        // Only bills that are in the appointing state and belong to the given employee are
        // returned.
        return NOMINATE_BILL_REPOSITORY.query(selectProperties, new QFilter[]{statusFilter, employeeFilter});
    }

    /**
     * 查询提名单
     */
    public DynamicObject[] queryNominateBillsByIds(String selectProperties, List<Long> pkIds) {
        return NOMINATE_BILL_REPOSITORY.query(selectProperties, new QFilter[]{new QFilter("id", "in", pkIds)});
    }

    /**
     * 原始值查询提名单
     */
    public DynamicObject[] queryOriginalNominateBillsByIds(String selectProperties, List<Long> pkIds) {
        return NOMINATE_BILL_REPOSITORY.queryOriginalArray(selectProperties, new QFilter[]{new QFilter("id", "in", pkIds)});
    }

    /**
     * 保存提名单
     */
    public void updateData(DynamicObject[] dataEntities) {
        NOMINATE_BILL_REPOSITORY.updateDatas(dataEntities);
    }

    /**
     * 查询未生效数据
     */
    public DynamicObject[] queryAllWaitEffectBills(String selectProperties) {
        // The effect filter is an OR: a bill qualifies if either its dismissal or its appointment
        // effect status is "0".
        QFilter waitEffectFilter = new QFilter("dismisseffectstatus", "=", "0");
        waitEffectFilter.or(new QFilter("appointeffectstatus", "=", "0"));

        // Together with the OR group, the query also requires this fixed appointment type id and a
        // completed appointment.
        QFilter continueFilter = new QFilter("appointtype", "=", 1472625044948646912L);
        QFilter completeFilter = new QFilter("appointstatus", "=", AppointStatusEnum.SUCCESS_APPOINT.getVal());

        return NOMINATE_BILL_REPOSITORY.query(selectProperties, new QFilter[]{waitEffectFilter, continueFilter, completeFilter});
    }

    public DynamicObject[] query(String selectProperties, QFilter[] qFilters) {
        return NOMINATE_BILL_REPOSITORY.query(selectProperties, qFilters);
    }

    /**
     * 根据权限获取提名单
     */
    public DynamicObject[] queryNominateByPermission(String selectProperties, long userId, List<String> statusList, String permItemId) {
        // Permission filters come first; the status and apply-kind filters are appended to the
        // same list, and all of them must hold.
        List<QFilter> qFilters = PermissionUtil.getPermissionQFilter("cadm_nominatebill", userId, permItemId);
        // A null or empty status list adds no status restriction at all.
        if (!CollectionUtils.isEmpty(statusList)) {
            QFilter qFilter = new QFilter("appointstatus", "in", statusList);
            qFilters.add(qFilter);
        }
        QFilter applyKindFilter = new QFilter("applykind", "=", ApplyKindEnum.APPOINT.getNumber());
        qFilters.add(applyKindFilter);

        return NOMINATE_BILL_REPOSITORY.queryOriginalArray(selectProperties, qFilters.toArray(new QFilter[0]));
    }

    /**
     * 根据员工id查询任命记录
     *
     * @param params {"employeeId":"员工id","startDate":"开始时间(非必填)","endDate":"结束时间(非必填)"}
     * @return 任命记录列表，字段名中的 "." 替换为 "_"，并附加结束日期 finishedtime
     */
    public List<Map<String, Object>> getNominateRecord(Map<String, Object> params) {
        if (params == null || params.isEmpty()) {
            throw new RuntimeException("params is empty.");
        }
        if (params.get("employeeId") == null) {
            throw new RuntimeException("employeeId is empty.");
        }
        // The id is parsed from its string form, so both a Long and a numeric String are accepted;
        // anything non-numeric throws NumberFormatException.
        long employeeId = Long.parseLong(params.get("employeeId").toString());
        List<Map<String, Object>> result = new ArrayList<>(10);

        // Only appointment-kind bills for this employee that are either completed or terminated
        // are candidates.
        QFilter applyKindFilter = new QFilter("applykind", "=", ApplyKindEnum.APPOINT.getNumber());
        QFilter employeeIdFilter = new QFilter("employee", "=", employeeId);
        QFilter appointStatusFilter = new QFilter(
                "appointstatus", "in", Arrays.asList(AppointStatusEnum.SUCCESS_APPOINT.getVal(), AppointStatusEnum.TERMINATE_APPOINT.getVal()));

        // 选的字段中如果含有 "."，在结果中替换成 "_"
        String selectProperties = "id,appointfinishedtime,terminatedate,positiontype,"
                + "aposition.id,aposition.name,"
                + "astandardposition.id,astandardposition.name,"
                + "ajob.id,ajob.name," + "aadminorg.id,aadminorg.name,"
                + "isprimappoint,appointtype.id,appointtype.name,"
                + "nominateper.id,nominateper.name,nominatedate,"
                + "appointreason,appointstatus,terminationidea,"
                + "acompany.id,acompany.name,apostype.id,apostype.name";
        // The date range is not part of the database query; it is applied in memory after loading,
        // because the relevant end date depends on each bill's status.
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.addAll(Arrays.asList(applyKindFilter, employeeIdFilter, appointStatusFilter));
        Object startDateObj = params.get("startDate");
        Object endDateObj = params.get("endDate");

        // 查询原始值
        DynamicObject[] nominateBills =
                NOMINATE_BILL_REPOSITORY.queryOriginalArray(selectProperties, qFilters.toArray(new QFilter[0]));
        // An empty match returns the empty list without checking the date parameters.
        if (nominateBills.length == 0) {
            // 匹配不到提名单直接返回
            return result;
        }

        // Date filtering runs only when at least one bound is given; otherwise every loaded bill
        // is returned, including ones whose end date is null.
        if (startDateObj != null || endDateObj != null) {
            Date startDate = null;
            Date endDate = null;

            // 判断传入的参数类型是否为 Date 类型
            if (startDateObj != null) {
                // The bounds must already be java.util.Date values; strings or other types are
                // rejected with an exception.
                if (!(startDateObj instanceof Date)) {
                    throw new RuntimeException("startDate format is incorrect. Please enter the correct date.");
                }
                startDate = (Date) startDateObj;
            }
            if (endDateObj != null) {
                if (!(endDateObj instanceof Date)) {
                    throw new RuntimeException("endDate format is incorrect. Please enter the correct date.");
                }
                endDate = (Date) endDateObj;
            }

            final Date finalStartDate = startDate;
            final Date finalEndDate = endDate;


            // 如果传入的开始日期和结束日期 startDate 和 endDate 不为空，用这两个时间过滤
            //     如果走流程中的结束日期为空，则去掉该条数据
            nominateBills = Arrays.stream(nominateBills).filter(nominateBill -> {
                String appointStatus = nominateBill.getString("appointstatus");
                Date appointFinishedTime = nominateBill.getDate("appointfinishedtime");
                Date terminateDate = nominateBill.getDate("terminatedate");
                // A completed bill with no finish time, or a terminated bill with no termination
                // date, is dropped because it cannot be placed in the range.
                if (AppointStatusEnum.SUCCESS_APPOINT.getVal().equals(appointStatus) && appointFinishedTime == null) {
                    return false;
                }
                if (AppointStatusEnum.TERMINATE_APPOINT.getVal().equals(appointStatus) && terminateDate == null) {
                    return false;
                }

                // The end date is the finish time for completed bills and the termination date
                // otherwise.
                Date finishedTime = AppointStatusEnum.SUCCESS_APPOINT.getVal().equals(appointStatus)
                        ? appointFinishedTime : terminateDate;
                // Both bounds are inclusive: an end date equal to startDate compares as 0 and is
                // kept, and one equal to endDate is kept as well.
                if (startDateObj != null && finalStartDate.compareTo(finishedTime) > 0) {
                    return false;
                }
                if (endDateObj != null && finalEndDate.compareTo(finishedTime) < 0) {
                    return false;
                }
                return true;
            }).toArray(DynamicObject[]::new);
        }

        // The output keys come from the same select string, so adding a field there adds it to
        // every result map.
        List<String> propertyList = Arrays.stream(selectProperties.split(",")).collect(Collectors.toList());
        for (DynamicObject nominateBill : nominateBills) {
            Map<String, Object> map = new HashMap<>(16);

            for (String property : propertyList) {
                // The two raw date columns are left out and replaced by the single finishedtime
                // entry below.
                if (property.equals("appointfinishedtime") || property.equals("terminatedate")) {
                    continue;
                }
                // Dotted paths become underscore keys, so "aposition.name" is stored under
                // "aposition_name".
                map.put(property.replace(".", "_"), nominateBill.get(property));
            }

            // 将 "结束日期" 根据 "任命状态" 来判断，赋值给 "finishedtime"
            String appointStatus = nominateBill.getString("appointstatus");
            // The else branch covers terminated bills, since the query admits only completed and
            // terminated statuses.
            if (AppointStatusEnum.SUCCESS_APPOINT.getVal().equals(appointStatus)) {
                map.put("finishedtime", nominateBill.get("appointfinishedtime"));
            } else {
                map.put("finishedtime", nominateBill.get("terminatedate"));
            }

            result.add(map);
        }

        // 根据 nominatedate 升序排列
        result = result.stream().sorted(Comparator.comparing(p -> (Date) p.get("nominatedate"),
                Comparator.nullsLast(Date::compareTo))).collect(Collectors.toList());

        // The list was re-sorted ascending by nominatedate with null dates placed last; bills with
        // equal dates keep their query order.
        return result;
    }

    /**
     * 补全提名单的 "结束任命日期"：任命成功的取流程实例结束时间，任命终止的取终止日期
     */
    public void updateAppointFinishedTime() {

        // 任命成功且结束任命日期为空的提名单
        QFilter appointStatusFilter = new QFilter("appointstatus", "=", AppointStatusEnum.SUCCESS_APPOINT.getVal());
        // This null-time filter is reused by the terminated-bill query further down.
        QFilter timeFilter = new QFilter("appointfinishedtime", "=", null);
        DynamicObject[] nominateBills = NOMINATE_BILL_REPOSITORY.query(
                "id,appointfinishedtime", new QFilter[]{appointStatusFilter, timeFilter});

        // 提名单 id 即流程实例的业务号
        List<String> nominateIds = Arrays.stream(nominateBills)
                .map(p -> p.getString("id"))
                .collect(Collectors.toList());
        // The workflow table is queried only when some completed bills lack a finish time.
        if (nominateIds.size() > 0) {
            // 查流程实例表数据，根据业务号、结束标识查出结束时间
            QFilter businessKeyFilter = new QFilter("businesskey", "in", nominateIds);
            // Only process instances with end type "10" are considered as the source of the end
            // time.
            QFilter endTypeFilter = new QFilter("endtype", "=", "10");
            DynamicObject[] endTimes = WF_HIPROCINST_REPOSITORY.query(
                    "businesskey,endtime", new QFilter[]{businessKeyFilter, endTypeFilter});
            // Rows with a blank business key or no end time are dropped; when one business key has
            // several rows, the first end time is kept.
            Map<Long, Date> endTimeMap = Arrays.stream(endTimes)
                    .filter(p -> StringUtils.isNotBlank(p.getString("businesskey"))
                            && p.get("endtime") != null)
                    .collect(Collectors.toMap(
                            item -> Long.valueOf(item.get("businesskey").toString()),
                            item -> (Date) item.get("endtime"),
                            (v1, v2) -> v1));

            // 结束任命日期设置为流程实例结束时间
            Arrays.stream(nominateBills).forEach(nominateBill -> nominateBill
                    .set("appointfinishedtime", endTimeMap.get(nominateBill.getLong("id"))));

            // Bills without a matching process instance are set to null and stay unfilled after
            // the update.
            NOMINATE_BILL_REPOSITORY.update(nominateBills);
        }

        // 任命终止且结束任命日期为空的提名单
        appointStatusFilter = new QFilter("appointstatus", "=", AppointStatusEnum.TERMINATE_APPOINT.getVal());
        // Same null-time filter, now paired with the terminated status.
        nominateBills = NOMINATE_BILL_REPOSITORY.query(
                "id,terminatedate,appointfinishedtime", new QFilter[]{appointStatusFilter, timeFilter});

        // 如果存在任命终止数据，则设置结束任命时间为终止日期
        if (nominateBills.length > 0) {
            // The termination date is copied as is, so a bill without one keeps a null finish
            // time.
            Arrays.stream(nominateBills).forEach(nominateBill -> nominateBill
                    .set("appointfinishedtime", nominateBill.get("terminatedate")));
            NOMINATE_BILL_REPOSITORY.update(nominateBills);
        }
    }

    /**
     * 根据批量申请单 id 查询对应的任命成功和任命终止的提名单
     * @param selectProperties 字段列表
     * @param brewIds 批量申请单 id
     * @return 提名单集合
     */
    public DynamicObject[] queryTerminationNominateByBrewIds(String selectProperties, List<Long> brewIds) {
        // Returns completed or terminated appointment bills that belong to any of the given batch
        // applications, read as original values.
        QFilter brewIdsFilter = new QFilter("brewingbill", "in", brewIds);
        QFilter applyKindFilter = new QFilter("applykind", "=", ApplyKindEnum.APPOINT.getNumber());
        // 查询 任命成功 和 任命终止 的单据
        QFilter appointStatusFilter = new QFilter("appointstatus", "in",
                Arrays.asList(AppointStatusEnum.SUCCESS_APPOINT.getVal(),
                        AppointStatusEnum.TERMINATE_APPOINT.getVal()));
        return NOMINATE_BILL_REPOSITORY.queryOriginalArray(selectProperties,
                new QFilter[]{applyKindFilter, brewIdsFilter, appointStatusFilter});
    }

    /**
     * 根据条件查询提名单据
     * @param selectProperties 字段列表
     * @param statusList 任命状态列表
     * @param personId 人员 id
     * @return 提名单据集合
     */
    public DynamicObject[] queryNominateBillsByStatus(String selectProperties,
                                                      List<String> statusList,
                                                      Long personId) {
        // 只查询申请种类为任命的提名单
        QFilter applyKindFilter = new QFilter("applykind", "=", ApplyKindEnum.APPOINT.getNumber());
        // Filters on the person reference's id; the status list is ANDed with the person and
        // apply-kind filters.
        QFilter personIdFilter = new QFilter("person.id", "=", personId);
        QFilter statusFilter = new QFilter("appointstatus", "in", statusList);

        return NOMINATE_BILL_REPOSITORY.query(selectProperties,
                new QFilter[]{applyKindFilter, personIdFilter, statusFilter});
    }

    /**
     * 根据人员 id 查询提名单据
     * @param selectProperties 字段列表
     * @param personId 人员 id
     * @return 提名单据集合
     */
    public DynamicObject[] queryNominateBillsByPersonId(String selectProperties, Long personId) {
        // No status or apply-kind restriction here: every bill for the person is returned.
        QFilter personIdFilter = new QFilter("person.id", "=", personId);
        return NOMINATE_BILL_REPOSITORY.query(selectProperties,
                new QFilter[]{personIdFilter});
    }
}
