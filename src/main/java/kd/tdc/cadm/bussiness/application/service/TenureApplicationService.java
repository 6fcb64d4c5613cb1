/*
 * Builds and closes cadre tenure records in cadm_tenure from relation rows pulled from other
 * systems, and otherwise passes queries and saves through to the tenure domain service.
 * generateTenure reads unpulled appointment relations and drops persons without a certificate. It
 * also drops relations already covered by a non-leave tenure, then builds new tenure rows through
 * buildEmpExpMap and buildTenureDy. It saves them in one transaction with the relation and
 * nominate bill updates, then syncs appoint-remove relations.
 * pullDismissRelationDataToInvalidTenure goes the other way, turning matching tenures to LEAVE
 * through handleDismissRelation and the getToBeLeavedTenureData overloads. The bulk paths share
 * instance state, so buildEmpExpMap must run before buildTenureDy on the same instance.
 */
package kd.tdc.cadm.bussiness.application.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.external.AppointRecordService;
import kd.tdc.cadm.bussiness.application.external.ExternalDataService;
import kd.tdc.cadm.bussiness.domain.exped.enums.ExpedStatusEnum;
import kd.tdc.cadm.bussiness.domain.tenure.enums.PositiveStatusEnum;
import kd.tdc.cadm.bussiness.domain.tenure.enums.TenureStatusEnum;
import kd.tdc.cadm.bussiness.domain.tenure.service.ProbationDomainService;
import kd.tdc.cadm.bussiness.domain.tenure.service.TenureDomainService;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;
import kd.tdc.cadm.bussiness.helper.CadreParamHelper;
import kd.tdc.cadm.bussiness.license.CertHandleService;
import kd.tdc.cadm.common.enums.PositionTypeEnum;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tdcs.bussiness.license.TDCSCertCommonHelper;
import kd.tdc.tdcs.common.perchange.ChangeTypeEnum;

/**
 * Holds mutable per-instance state (dyColl, buIdMap, empJobDyMap) that generateTenure fills as it
 * runs, so one instance should not be shared by concurrent callers of the bulk pull methods; the
 * static helpers are built once at class load.
 */
public class TenureApplicationService {

    private static final Log LOG = LogFactory.getLog(TenureApplicationService.class);
    /**
     * Repository helper bound to the cadm_tenure entity; every direct load, query and update of
     * tenure rows in this class goes through it rather than the domain service.
     */
    private static final HRBaseServiceHelper TENURE = new HRBaseServiceHelper("cadm_tenure");
    private static final TenureDomainService TENURE_DOMAIN_SERVICE = ServiceFactory.getService(TenureDomainService.class);
    private static final ProbationDomainService PROBATION_DOMAIN_SERVICE = ServiceFactory.getService(ProbationDomainService.class);
    /**
     * Reads and writes the pulled relation rows (tdcs_relational) whose ispull flag drives
     * generateTenure; pullDismissRelationDataToInvalidTenure also writes its processed rows back
     * through this helper.
     */
    private static final HRBaseServiceHelper RELATIONAL_SERVICE = new HRBaseServiceHelper("tdcs_relational");
    private static final HRBaseServiceHelper APPOINT_RESULT_SERVICE = new HRBaseServiceHelper("tdcs_appointrecord");
    /**
     * Source of dismiss relation rows read by pullDismissRelationDataToInvalidTenure, filtered on
     * the same ispull and empposrel conditions as the appointment relations.
     */
    private static final HRBaseServiceHelper DISMISS_RELATION_REPOSITORY = new HRBaseServiceHelper("tdcs_dismissrelation");
    private static final DismissBillApplicationService DISMISS_BILL_APPLICATION_SERVICE = ServiceFactory.getService(DismissBillApplicationService.class);
    private static final AppointRecordService APPOINT_RECORD_SERVICE = ServiceFactory.getService(AppointRecordService.class);
    /**
     * Change type numbers compared against a dismiss relation's variationtypeid; a match on either
     * one routes the relation through the employee-wide leave path in handleDismissRelation.
     */
    private static final long LEAVE_ID = ChangeTypeEnum.TURNOVER.getNumber();
    private static final long RETIRE_ID = ChangeTypeEnum.RETIRED.getNumber();
    private static final String IS_EXIST_DISMISS = "isexistdismiss";
    /**
     * Per-instance external lookup client used for employee position relations, job levels and
     * business unit ids.
     */
    private final ExternalService EXTERNAL_SERVICE = new ExternalService();
    /**
     * Collects the new tenure rows made by buildTenureDy during generateTenure; generateTenure
     * saves its contents and skips the transaction when it is empty.
     */
    private final DynamicObjectCollection dyColl = new DynamicObjectCollection();
    /**
     * Cache of person id to a map of admin org id to business unit id, filled by buildBuIdMap so
     * each person and admin org pair triggers at most one external lookup per instance.
     */
    private final Map<Long, Map<Long, Long>> buIdMap = new HashMap<>();
    /**
     * Employee id to job level row, replaced on each buildEmpExpMap call and read by buildTenureDy
     * to set jobgrade.
     */
    private Map<Long, DynamicObject> empJobDyMap;

    private static final CadmFormService cadmFormService = ServiceFactory.getService(CadmFormService.class);

    public void saveOne(DynamicObject dynamicObject) {
        TENURE_DOMAIN_SERVICE.saveOne(dynamicObject);
    }

    public DynamicObject newEmptyDynamic() {
        return TENURE_DOMAIN_SERVICE.generateEmptyDynamicObject();
    }

    /**
     * Returns the tenure row with the given selected fields; queryTenureOriginalOneById below
     * differs only in calling queryOriginalOne on the same helper.
     */
    public DynamicObject queryTenureOneById(String selectFields, Object tenureId) {
        return TENURE.queryOne(selectFields, tenureId);
    }

    private DynamicObject[] queryTenureDataByIds(String selectProperties, List<Long> pkIds) {
        return TENURE_DOMAIN_SERVICE.queryTenureDataByIds(selectProperties, pkIds);
    }

    public DynamicObject queryTenureOriginalOneById(String selectFields, Object tenureId) {
        return TENURE.queryOriginalOne(selectFields, tenureId);
    }

    public void update(DynamicObject tenureDy) {
        TENURE.updateDataOne(tenureDy);
    }

    public void updateSupervisory(DynamicObject tenureDy) {
        TENURE.updateOne(tenureDy);
    }

    /**
     * Scheduled-style bulk pull: each unpulled relation with a nonzero empposrel may become one
     * new tenure row, and the relation is stamped as pulled in the same transaction as the tenure
     * save.
     */
    public void generateTenure() {

        CadreParamHelper cadreParamHelper = new CadreParamHelper();
        // Nothing happens unless the cadre module switch is on; no rows are read or written in
        // that case.
        if (!cadreParamHelper.getOpenCadm()) {
            LOG.info("generateTenure isOpencadm is close or not tdc");
            return;
        }
        Date currDate = new Date();
        QFilter isPullQFilter = new QFilter("ispull", "=", Boolean.FALSE);
        QFilter empPosRelQFilter = new QFilter("empposrel","!=", 0L);
        long currUserId = RequestContext.get().getCurrUserId();
        // Only rows not yet pulled and tied to an employee position relation are read; the listed
        // fields are the ones later read or stamped on each relation.
        DynamicObject[] relationalArr = RELATIONAL_SERVICE.query("id,modifier,modifytime,employee,position,job,standardposition,empposrel,appointid,pulltime,ispull,positiontype",
                new QFilter[]{isPullQFilter,empPosRelQFilter});

        if (HRArrayUtils.isEmpty(relationalArr)) {
            LOG.info("generateTenure relationalArr1 is null");
            return;
        }
        // Rows without an employee are dropped first because the next step reads
        // employee.person_id on every row.
        relationalArr = Arrays.stream(relationalArr).filter(dynObj -> dynObj.getDynamicObject("employee") != null).toArray(DynamicObject[]::new);
        List<Long> personIds = Arrays.stream(relationalArr).map(dynObj -> dynObj.getDynamicObject("employee").getLong("person_id")).collect(Collectors.toList());
        // The license check covers all remaining persons at once; its result map is also passed to
        // handleFail in the outer finally, so the check is released on both the success and the
        // error path.
        Map<String, Object> certRstMap = TDCSCertCommonHelper.verifyCertByPersonId("1W6FQ9DP=KX3", "cadm_tenure", personIds);
        CertHandleService.handleForbidden(certRstMap);
        // Persons the license result marks as having no certificate are removed from the
        // relations, so no tenure is built for them.
        Set<Long> nPermSet = CertHandleService.getNoCertPersonSet(certRstMap);
        LOG.info("generateTenure nPermSet:{}", nPermSet);
        relationalArr = Arrays.stream(relationalArr).filter(val -> {
            long personId = val.getDynamicObject("employee").getLong("person_id");
            return !nPermSet.contains(personId);
        }).collect(Collectors.toList()).toArray(new DynamicObject[0]);

        //拉取任职建立的标志
        Boolean isTenure = (Boolean) new CadreParamHelper().getCadmParam("istenure");
        // The istenure parameter picks the branch: when true, relations are tied to appointment
        // results and nominate bills; when false or unset, tenures are built from position
        // relation dates only.
        LOG.info("generateTenure isTenure:{}",isTenure);

        DynamicObject[] nominateDynamicArray = null;
        DynamicObject[] needUpdateAppointRemoveRelArr = null;
        try {
            // In this branch relations come in two groups: those carrying a nonzero appointid,
            // and, when iscreatetenure is on, those with appointid 0 whose position relation has a
            // hire change type. Example: relations A(appointid 10), B(0), C(0) with C's
            // variationtype in the hire package give [A] plus [B, C] filtered to [C], so [A, C] go
            // on.
            if (Boolean.TRUE.equals(isTenure)) {
                //过滤empposrel为null的数据
                relationalArr = Arrays.stream(relationalArr).filter(value -> value.getLong("empposrel.id") != 0).collect(Collectors.toList()).toArray(new DynamicObject[0]);
                //--start变动类型：已经取关系拉取的数据
                DynamicObject[] relationalArrCopy = Arrays.copyOf(relationalArr, relationalArr.length);
                //start取的开关值
                Boolean isCreateTenure = (Boolean) new CadreParamHelper().getCadmParam("iscreatetenure");
                //--end已经取关系拉取的数据

                //过滤资源任命id不为0的数据
                relationalArr = Arrays.stream(relationalArr).filter(value -> value.getLong("appointid") != 0).toArray(DynamicObject[]::new);
                //如果打开了变动类型，获取关系拉取且不为0的变动类型数据，并追加到的relationalArr尾
                if (Boolean.TRUE.equals(isCreateTenure)) {
                    // The copy was taken before the appointid filter, so it still holds the
                    // appointid 0 rows that filterVariationtype selects from.
                    relationalArrCopy = filterVariationtype(relationalArrCopy);
                    relationalArr = ArrayUtils.addAll(relationalArr, relationalArrCopy);
                }
                //构造是否打开变动类型&&有变动类型的数据 标记
                boolean isCreateTenureFlag = Boolean.TRUE.equals(isCreateTenure) && relationalArrCopy.length > 0;

                // The flag is computed before filterRelationalArr, so it stays true even when
                // every change-type relation is later filtered out, and the early returns below
                // are then skipped.
                LOG.info("generateTenure isCreateTenure: {},ids:{}",isCreateTenure,Arrays.stream(relationalArr).map(o->o.getLong("id")).collect(Collectors.toList()));
                //过滤掉已经存在的数据
                relationalArr = filterRelationalArr(relationalArr);

                // With the flag off, an empty list after dropping covered relations ends the run
                // with nothing written.
                if (HRArrayUtils.isEmpty(relationalArr) && !isCreateTenureFlag) {
                    LOG.info("generateTenure relationalArr2 is null");
                    return;
                }
                // Change-type relations carry appointid 0 and are left out here, so they get no
                // appointment result and no nominate bill.
                List<Long> appointIds = Arrays.stream(relationalArr).filter(value -> value.getLong("appointid") != 0)
                        .map(value -> value.getLong("appointid")).collect(Collectors.toList());


                // Nominate bills whose appointdate has not arrived are excluded, but their
                // relations are still processed below; only the bill status update depends on this
                // array.
                nominateDynamicArray = getBatchUpdateAppointBill(appointIds);
                if (HRArrayUtils.isEmpty(nominateDynamicArray) && !isCreateTenureFlag) {
                    LOG.info("generateTenure relationalArr3 is null");
                    return;
                }

                // Position relation rows are keyed by id; a relation whose empposrel id is missing
                // from the map is skipped in the loop and keeps ispull unchanged.
                Map<Long, DynamicObject> empPosOrgRel = EXTERNAL_SERVICE.getEmpPosOrgRel("id,org,person,cmpemp,employee,job,position,isexistprobation,isprimary,depemp," +
                                "company,adminorg,stdposition,startdate,enddate,endprobation,apositiontype,variationtype",
                        Arrays.stream(relationalArr).map(value -> value.getLong("empposrel.id")).collect(Collectors.toList()));
                // Fills empJobDyMap and buIdMap for exactly these position relations, which
                // buildTenureDy reads for jobgrade and org.
                buildEmpExpMap(empPosOrgRel);
                // The filter uses only the nonzero appointIds, so no result can match a
                // change-type relation and its lookup below yields null.
                DynamicObject[] appointResult = APPOINT_RESULT_SERVICE.queryOriginalArray("id,cadrecat,prepositivedate,appointid,appointdate," +
                                "planenddate,appointtype,positiontype",new QFilter[]{new QFilter("appointid","in",appointIds)});
                // When several appointment results share an appointid, the first one read is kept.
                Map<Long, DynamicObject> idAppointResultMap = Arrays
                        .stream(appointResult).collect(Collectors.toMap(value -> value.getLong("appointid")
                                , value -> value, (v1, v2) -> v1));

                LOG.info("generateTenure idAppointResultMap is {},relationalArr size;{}", idAppointResultMap,relationalArr.length);
                // Each relation with a known position relation adds one tenure row to dyColl and
                // is stamped as pulled with the current user and time; rows are only changed in
                // memory until the transaction below.
                Arrays.stream(relationalArr).forEach(element -> {
                    DynamicObject empPosDy = empPosOrgRel.get(element.getLong("empposrel.id"));
                    if (Objects.isNull(empPosDy)) {
                        return;
                    }
                    // A null appointment result sends buildTenureDy down its date-only status
                    // path.
                    buildTenureDy(empPosDy, idAppointResultMap.get(element.getLong("appointid")), currUserId, currDate);
                    element.set("pulltime", currDate);
                    element.set("modifier", currUserId);
                    element.set("modifytime", currDate);
                    // ispull is written as the string "1" here, as in handleDismissRelation.
                    element.set("ispull", "1");
                });
                // Snapshot of the processed relations used after commit by updateAppointRemoveRel;
                // it stays null in the other branch, so no appoint-remove sync happens there.
                needUpdateAppointRemoveRelArr = Arrays.copyOf(relationalArr, relationalArr.length);
            }else{
                //过滤掉已经存在的数据
                relationalArr = filterRelationalArr(relationalArr);
                // The field list here omits variationtype, which is not read in this branch.
                Map<Long, DynamicObject> empPosOrgRel = EXTERNAL_SERVICE.getEmpPosOrgRel("id,org,person,cmpemp,employee,job,position,isexistprobation,isprimary,depemp," +
                                "company,adminorg,stdposition,startdate,enddate,endprobation,apositiontype",
                        Arrays.stream(relationalArr).map(value -> value.getLong("empposrel.id")).collect(Collectors.toList()));
                buildEmpExpMap(empPosOrgRel);
                Arrays.stream(relationalArr).forEach(element -> {
                    DynamicObject empPosDy = empPosOrgRel.get(element.getLong("empposrel.id"));
                    if(Objects.isNull(empPosDy)){
                        return;
                    }
                    // A null appointment result makes buildTenureDy choose LEAVE or ASSUME from
                    // the end date alone.
                    buildTenureDy(empPosDy,null,currUserId,currDate);
                    element.set("pulltime",currDate);
                    element.set("modifier",currUserId);
                    element.set("modifytime",currDate);
                    element.set("ispull","1");
                });
            }
            LOG.info("generateTenure Data, ids:{}",Arrays.stream(relationalArr).map(o->o.getLong("id")).collect(Collectors.toList()));
            // When no tenure was built, for example because every position relation was missing,
            // the run returns before the transaction and no relation is marked pulled.
            if (CollectionUtils.isEmpty(dyColl)) {
                LOG.info("generateTenure dyColl is null");
                return;
            }
            // Relation updates, tenure inserts and nominate bill updates share one required
            // transaction; any exception marks it for rollback so none of the three persists
            // alone.
            TXHandle txhandle = TX.required();
            try {
                // Writes back the pulltime, modifier, modifytime and ispull values set in the
                // loops above.
                RELATIONAL_SERVICE.updateDatas(relationalArr);
                TENURE_DOMAIN_SERVICE.save(dyColl.toArray(new DynamicObject[0]));

                // 对应任命单维护拉取任职标志位
                if (ArrayUtils.isNotEmpty(nominateDynamicArray)) {
                    // Every reached nominate bill has both effect status flags set to "1", whether
                    // or not a tenure was actually built for its relation.
                    Arrays.stream(nominateDynamicArray).forEach(nominateDynamic -> {
                        nominateDynamic.set("appointeffectstatus", "1");
                        nominateDynamic.set("dismisseffectstatus", "1");
                    });
                    // A fresh NominateApplicationService is created per call; no shared instance
                    // is kept.
                    NominateApplicationService nominateApplicationService = new NominateApplicationService();
                    nominateApplicationService.updateData(nominateDynamicArray);
                }

            } catch (Exception exc) {
                LOG.error(exc);
                // The exception is logged and swallowed; callers see a normal return even when
                // everything was rolled back.
                txhandle.markRollback();
            } finally {
                txhandle.close();
            }
            // The appoint-remove relation sync runs outside the transaction and only after a
            // commit, so a failure inside it cannot undo the saved tenures.
            if(!txhandle.isRollback()){
                updateAppointRemoveRel(needUpdateAppointRemoveRelArr);
            }
        } catch (Exception exc) {
            // Any failure outside the transaction, such as in the lookups or in buildTenureDy, is
            // logged by message only and not rethrown.
            LOG.error("generateTenure error:{}",exc.getMessage());
        } finally {
            // Always runs, even after the early returns inside the try, so the license handling
            // started above is closed on every path past the certificate check.
            CertHandleService.handleFail(certRstMap);
        }

    }

    //过滤变动类型
    private DynamicObject[] filterVariationtype(DynamicObject[] relationalArr) {
        //过滤出关系拉取的资源任命id为0的
        relationalArr = Arrays.stream(relationalArr).filter(value -> value.getLong("appointid") == 0).toArray(DynamicObject[]::new);
        //查对应的组合包
        DynamicObject[] chgCategories = ExternalDataService.getChgCategory(ChangeTypeEnum.HIRE_PEOPLE_ON_BOARD.getNumber());
        //组合包中的动作类型操作标识
        List<Long> numberList = Arrays.stream(chgCategories).map(o -> o.getLong("actiontype")).collect(Collectors.toList());
        // Keeps relations with appointid 0 whose employee position relation has a variationtype
        // among the action types of the HIRE_PEOPLE_ON_BOARD change category; the position
        // relations are fetched in one batch by empposrel id.
        Map<Long, DynamicObject> empPosOrgRel = EXTERNAL_SERVICE.getEmpPosOrgRel("id,org,person,cmpemp,employee,job,position,isexistprobation,isprimary,depemp," +
                        "company,adminorg,stdposition,startdate,enddate,endprobation,apositiontype,variationtype",
                Arrays.stream(relationalArr).map(value -> value.getLong("empposrel.id")).collect(Collectors.toList()));
        return Arrays.stream(relationalArr).filter(element -> {
            long empPosOrgRelId = element.getLong("empposrel.id");
            DynamicObject empPosOrgRelDy = empPosOrgRel.get(empPosOrgRelId);
            // A relation whose position relation cannot be found is kept rather than dropped;
            // generateTenure later skips it because the same lookup misses there too.
            if (Objects.isNull(empPosOrgRelDy)) {
                return true;
            }
            //如果变动类型中有对应组合包中的变动类型，则需要处理
            return numberList.contains(empPosOrgRelDy.getLong("variationtype.id"));
        }).collect(Collectors.toList()).toArray(new DynamicObject[0]);
    }

    //更新干部任免关系
    private void updateAppointRemoveRel(DynamicObject[] relationalArr) {
        // Called with null when istenure is off, which ends the method at once.
        if(relationalArr==null || relationalArr.length == 0){
            return;
        }
        //过滤出不为0的任命记录
        Map<Long, Long> appointEmpPosRelMap = Arrays.stream(relationalArr).filter(p -> p.getLong("appointid") != 0).collect(Collectors.toMap(p -> p.getLong("appointid"), p -> p.getLong("empposrel_id"), (v1, v2) -> v1));
        // Relations that are all change-type rows (appointid 0) leave the map empty, so no appoint
        // records are queried. Duplicate appointids keep the first relation's empposrel id.
        if (appointEmpPosRelMap.isEmpty()) {
            return;
        }
        //任命记录上的字段
        String selectProperties = "id,person_id,employee_id,appointid,dismissbillid,positiontype,standardposition_id,position_id,job_id,cadrecat_id,adminorg_id,appointdate,appointreason,isprimappoint,pptreasongroup_id,appointtype_id,apptreasongroup_id,dismissreasongroup,dismissreason,dismisstype_id";
        //任命单获取任命记录
        Set<Long> appointIds = appointEmpPosRelMap.keySet();
        // One batch query fetches appoint records for every appointid; each is then keyed by
        // appointid, first record kept on duplicates.
        DynamicObject[] appointRecords = APPOINT_RECORD_SERVICE.queryAppointRecordByAppointIds(selectProperties, new ArrayList<>(appointIds));
        Map<Long, DynamicObject> appointRecordMap = Arrays.stream(appointRecords).collect(Collectors.toMap(p -> p.getLong("appointid"), p -> p, (v1, v2) -> v1));
        //更新
        appointEmpPosRelMap.forEach((appointId, empposrelId) -> {
            // Every appointid in the map is expected to have an appoint record here, since its
            // fields are read without a null check.
            DynamicObject appointRecord = appointRecordMap.get(appointId);
            NominateApplicationService nominateApplicationService = new NominateApplicationService();
            // The shared parameter builder fills the common fields from the appoint record; the
            // lines below switch it to an update and attach the record and position relation ids.
            Map<String, Object> param = nominateApplicationService.buildCommonAppointRemoveRelParam("1", appointRecord);
            param.put("datatype","update");
            param.put("appointrecordid",appointRecord.getLong("id"));
            param.put("empposorgrelid",empposrelId);
            // Each appointment is sent as a separate external call; the result is only logged, so
            // a failed update does not stop the remaining ones.
            Map<String,Object> result = ExternalDataService.insertOrUpdateAppointRemoveRel(param);
            LOG.info("updateAppointRemoveRel result:{}", result);
        });

    }


    //通过再任命的任命单更新干部任免关系
    public void updateAppointRemoveRelByReAppointment(List<DynamicObject> nominateList) {
        // nominateList must be non-null; an empty list returns without any lookup.
        if(nominateList.size() == 0){
            return;
        }
        // Only bills with an A-role tenure contribute a depemp id; bills without one are still
        // processed below but get no empposorgrelid.
        List<Long> depempIds = nominateList.stream().filter(p -> p.getDynamicObject("atenure") != null).map(p -> p.getLong("atenure.depemp.id")).collect(Collectors.toList());
        // Turns depemp ids into employee position relation rows; the map built next goes from
        // depemp id to the relation id, first row kept when a depemp repeats, and rows without a
        // depemp are ignored.
        List<Map<String, Object>> empOrgrelsList = ExternalService.listDataEmpOrgrels(depempIds);
        Map<Long, Long> depempMap = empOrgrelsList.stream().filter(p -> p.get("depemp") != null).collect(Collectors.toMap(p -> Long.parseLong(String.valueOf(p.get("depemp"))), p -> Long.parseLong(String.valueOf(p.get("id"))), (v1, v2) -> v1));
        // A nominate bill's own id is used as the appointid when looking up appoint records.
        List<Long> appointIds = nominateList.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
        //任命记录上的字段
        String selectProperties = "id,person_id,employee_id,appointid,dismissbillid,positiontype,standardposition_id,position_id,job_id,cadrecat_id,adminorg_id,appointdate,appointreason,isprimappoint,pptreasongroup_id,appointtype_id,apptreasongroup_id,dismissreasongroup,dismissreason,dismisstype_id";
        // Same appoint record fields as updateAppointRemoveRel, so the shared parameter builder
        // sees identical input from both callers.
        DynamicObject[] appointRecords = APPOINT_RECORD_SERVICE.queryAppointRecordByAppointIds(selectProperties, new ArrayList<>(appointIds));
        Map<Long, DynamicObject> appointRecordMap = Arrays.stream(appointRecords).collect(Collectors.toMap(p -> p.getLong("appointid"), p -> p, (v1, v2) -> v1));
        // Each bill yields one external update call, and only the result is logged.
        nominateList.forEach(nominate -> {
            long appointId = nominate.getLong("id");
            DynamicObject appointRecord = appointRecordMap.get(appointId);
            NominateApplicationService nominateApplicationService = new NominateApplicationService();
            Map<String, Object> param = nominateApplicationService.buildCommonAppointRemoveRelParam("1", appointRecord);
            param.put("datatype","update");
            param.put("appointrecordid",appointRecord.getLong("id"));
            DynamicObject aTenure = nominate.getDynamicObject("atenure");
            // The position relation id comes from the A-role tenure's depemp; if that depemp had
            // no relation row, the param gets a null empposorgrelid.
            if (aTenure != null) {
                long depempId = aTenure.getLong("depemp.id");
                Long empposrelId = depempMap.get(depempId);
                param.put("empposorgrelid",empposrelId);
            }
            Map<String,Object> result = ExternalDataService.insertOrUpdateAppointRemoveRel(param);
            LOG.info("updateAppointRemoveRelByReAppointment result:{}", result);
        });
    }

    //批量任命单维护更新
    private DynamicObject[] getBatchUpdateAppointBill(List<Long> appointIds) {
        // Loads the nominate bills for the given appoint ids and keeps only those whose
        // appointdate has arrived.
        NominateApplicationService nominateApplicationService = new NominateApplicationService();
        //任命信息集合
        DynamicObject[] nominateDynamicArray = nominateApplicationService.queryNominateBillsByIds("id,appointeffectstatus,dismisseffectstatus,appointdate", appointIds);
        // A null or empty query result passes through unchanged.
        if(ArrayUtils.isNotEmpty(nominateDynamicArray)){
            // A bill with no appointdate compares against 0 and therefore always counts as
            // reached. Example: a bill dated tomorrow is dropped; one dated today at an earlier
            // time is kept.
            List<DynamicObject> reachedBills = Arrays.stream(nominateDynamicArray).filter(nominate ->
                    System.currentTimeMillis() >= (nominate.getDate("appointdate") == null ? 0: nominate.getDate("appointdate").getTime())
            ).collect(Collectors.toList());
            // When nothing has reached its date the result is an empty array, so generateTenure's
            // emptiness check sees no bills.
            if(CollectionUtils.isEmpty(reachedBills)){
                nominateDynamicArray = new DynamicObject[0];
            }else{
                nominateDynamicArray = reachedBills.toArray(new DynamicObject[reachedBills.size()]);
            }
        }
        // The returned bills have been loaded with only id, the two effect status flags and
        // appointdate, which are the fields generateTenure sets or reads.
        return nominateDynamicArray;
    }

    /**
     * 过滤不需要拉回任职记录的关系数据
     *
     * @param relationalArr 关系数据集合
     * @return DynamicObject[] 过滤后的关系数据集合
     */
    private DynamicObject[] filterRelationalArr(DynamicObject[] relationalArr) {
        // Drops relations that already have a non-leave tenure for the same employee on the same
        // post. One batch query loads every non-leave tenure of the relations' employees, grouped
        // by employee id.
        List<Long> empIds = Arrays.stream(relationalArr).map(relational -> relational.getLong("employee.id")).collect(Collectors.toList());
        //任职未离任的这一类任职记录
        DynamicObject[] notLeaveData = TENURE.queryOriginalArray("id,employee,position,job,standardpost,apositiontype",
                new QFilter[]{
                        new QFilter("employee", "in", empIds),
                        new QFilter("tenurestatus", "!=", TenureStatusEnum.LEAVE.getNumber())});
        //Map（员工id,该员工的未离任的任职记录）
        Map<Long,List<DynamicObject>> empTenure = Arrays.stream(notLeaveData).collect(Collectors.groupingBy(value->value.getLong("employee.id")));
        // An employee with no non-leave tenure keeps all of their relations.
        return Arrays.stream(relationalArr).filter(element -> {
            //任职未离任的记录
            List<DynamicObject> tenure = empTenure.get(element.getLong("employee.id"));
            if(CollectionUtils.isEmpty(tenure)){
                return true;
            }
            // A relation is covered only when a tenure matches the post id of the relation's own
            // position type and the tenure's apositiontype equals that type. Example: a relation
            // of type POSITION on position 5 is dropped by a tenure with position 5 and the same
            // apositiontype; it is kept if the tenure only shares job or standard post.
            return tenure.stream().noneMatch(value -> (element.getLong("position.id") == value.getLong("position") &&
                    element.getString("positiontype").equals(value.getString("apositiontype")) &&
                    PositionTypeEnum.POSITION.getNumber().equals(element.getString("positiontype")))
                    ||(element.getLong("job.id") == value.getLong("job") &&
                            element.getString("positiontype").equals(value.getString("apositiontype")) &&
                            PositionTypeEnum.JOB.getNumber().equals(element.getString("positiontype")))
                    || (element.getLong("standardposition.id") == value.getLong("standardpost") &&
                            element.getString("positiontype").equals(value.getString("apositiontype")) &&
                            PositionTypeEnum.STANDER_POSITION.getNumber().equals(element.getString("positiontype"))));
        }).collect(Collectors.toList()).toArray(new DynamicObject[0]);
    }

    /**
     * Prepares the lookups buildTenureDy needs for this batch: job levels by employee and business
     * unit ids by person and admin org.
     */
    private void buildEmpExpMap(Map<Long, DynamicObject> empPosOrgRel) {
        // A set, so an employee appearing in several position relations is looked up once.
        Set<Long> idSet = Sets.newHashSet();
        empPosOrgRel.forEach((key, value) -> idSet.add(value.getLong("employee_id")));
        DynamicObject[] empJobDy = EXTERNAL_SERVICE.queryEmpJobLevelByEmpIds(idSet);
        // Replaces empJobDyMap from the previous call; one employee with several job level rows
        // keeps the first.
        empJobDyMap = Arrays.stream(empJobDy).collect(Collectors.toMap(value -> value.getLong("employee")
                , value -> value, (v1, v2) -> v1));
        // Must run on the same position relation map that buildTenureDy later reads, or its
        // buIdMap lookup finds no entry.
        buildBuIdMap(empPosOrgRel);
    }

    /**
     * Creates one unsaved tenure row from a position relation and an optional appointment result,
     * and adds it to dyColl instead of returning it.
     */
    private void buildTenureDy(DynamicObject empPosDy, DynamicObject appointResult, long currUserId, Date currDate) {
        // The row starts empty, so every field not set below keeps its default.
        DynamicObject tenureDy = TENURE.generateEmptyDynamicObject();
        tenureDy.set("modifier", currUserId);
        tenureDy.set("modifytime", currDate);
        tenureDy.set("creator", currUserId);
        tenureDy.set("createtime", currDate);
        // New tenures always start with no exped in progress.
        tenureDy.set("expedstatus", ExpedStatusEnum.NOT.getNumber());
        // realstartdate takes the position relation start date; an extension appointment later
        // replaces it with the appointment date.
        Date startDate = empPosDy.getDate("startdate");
        Date endDate = empPosDy.getDate("enddate");
        tenureDy.set("realstartdate", startDate);
        // Example: an end date in 2025 is copied into realenddate; 2099-12-31 gives year 2099,
        // which fails the check, so realenddate stays empty.
        if (null != endDate && HRDateTimeUtils.getYear(endDate) < 2099) {
            //结束日期为2099-12-31 不传实际离任时间
            tenureDy.set("realenddate", endDate);
        }
        // Copied from apositiontype, the same type that filterRelationalArr and the leave paths
        // compare against.
        tenureDy.set("apositiontype", empPosDy.getString("apositiontype"));
        // Without an appointment result the status depends only on the end date: LEAVE when
        // dayAfter(currDate, endDate) holds, otherwise ASSUME.
        if (appointResult == null) {
            // 未拉资源任命或者拉取失败，生成任命经历时按照开始结束日期判断离任或在任
            if (HRDateTimeUtils.dayAfter(currDate, endDate)) {
                tenureDy.set("tenurestatus", TenureStatusEnum.LEAVE.getNumber());
            } else {
                tenureDy.set("tenurestatus", TenureStatusEnum.ASSUME.getNumber());
            }
        } else {
            // Status order with an appointment result: the end-date test goes first, so an ended
            // relation is LEAVE even with a prepositivedate; otherwise a prepositivedate gives
            // PROBATION, and its absence gives ASSUME.
            Date prePositiveDate = appointResult.getDate("prepositivedate");
            if (HRDateTimeUtils.dayAfter(currDate, endDate)) {
                tenureDy.set("tenurestatus", TenureStatusEnum.LEAVE.getNumber());
            } else if (Objects.isNull(prePositiveDate)) {
                tenureDy.set("tenurestatus", TenureStatusEnum.ASSUME.getNumber());
            } else {
                tenureDy.set("positivestatus", PositiveStatusEnum.TODO.getNumber());
                tenureDy.set("tenurestatus", TenureStatusEnum.PROBATION.getNumber());
                tenureDy.set("prepositivedate", prePositiveDate);
            }
            // The appoint link, planned dates and cadre category come only from an appointment
            // result, so change-type and non-istenure tenures carry none of them.
            tenureDy.set("appoint", appointResult.getLong("appointid"));
            Date appointDate = appointResult.getDate("appointdate");
            tenureDy.set("planstartdate", appointDate);
            tenureDy.set("cadrecat", appointResult.get("cadrecat"));
            tenureDy.set("planenddate", appointResult.get("planenddate"));
            //延任 任职开始日期使用任命生效日期
            if (1472625044948646912L == appointResult.getLong("appointtype")) {
                // Same extension appoint type id that getToBeLeavedTenureData and
                // directEffectiveTenure test on nominate bills.
                tenureDy.set("realstartdate", appointDate);
            }
        }
        Long perId = empPosDy.getLong("person.id");
        Long adminOrgId = empPosDy.getLong("adminorg.id");
        // buildBuIdMap has already put an entry for every person and admin org in the position
        // relation map, so this lookup is filled for rows taken from that map.
        Long buId = buIdMap.get(perId).get(adminOrgId);
        // org gets the business unit id, while affiliateadminorg and adminorg both get the raw
        // admin org id.
        tenureDy.set("org", buId);
        tenureDy.set("affiliateadminorg", adminOrgId);
        tenureDy.set("company", empPosDy.get("company"));
        tenureDy.set("adminorg", adminOrgId);
        // The same group id 1050 is passed to the business unit lookup in buildBuIdMap.
        tenureDy.set("empgroup", 1050L); //管理干部
        Long employeeId = empPosDy.getLong("employee.id");
        tenureDy.set("employee", employeeId);
        tenureDy.set("cmpemp", empPosDy.get("cmpemp"));
        tenureDy.set("depemp", empPosDy.get("depemp"));
        tenureDy.set("person", perId);
        tenureDy.set("isprimappoint", empPosDy.getString("isprimary"));
        // Position, job and standard post are copied only when present on the position relation;
        // absent ones keep the row's defaults.
        if (null != empPosDy.get("position")) {
            tenureDy.set("position", empPosDy.get("position"));
        }
        if (null != empPosDy.get("job")) {
            tenureDy.set("job", empPosDy.get("job"));
        }
        if (null != empPosDy.get("stdposition")) {
            tenureDy.set("standardpost", empPosDy.get("stdposition"));
        }
        // An employee with no job level row leaves jobgrade unset.
        DynamicObject empJobDy = empJobDyMap.get(employeeId);
        if (!HRObjectUtils.isEmpty(empJobDy)) {
            tenureDy.set("jobgrade", empJobDy.getLong("joblevel"));
        }
        // The row is not saved here; generateTenure saves all of dyColl together inside its
        // transaction.
        dyColl.add(tenureDy);
    }

    /**
     * Fills buIdMap with one business unit per person and admin org pair, calling the external
     * lookup only on a cache miss. Example: person 7 with admin orgs 100 and 200 makes two calls;
     * a second relation for person 7 and org 100 reuses the cached value.
     */
    public void buildBuIdMap(Map<Long, DynamicObject> empPosOrgRel) {
        empPosOrgRel.forEach((id, empDy) -> {
            long adminOrgId = empDy.getLong("adminorg.id");
            long perId = empDy.getLong("person.id");
            Map<Long, Long> idMapping = buIdMap.get(perId);
            // First sight of a person creates their inner map with the first admin org's unit.
            if (idMapping == null) {
                long buId = EXTERNAL_SERVICE.getBuIdByAdminOrgId(adminOrgId, perId, 1050L);
                LOG.info("adminOrgId:{},perId:{},buId:{}", adminOrgId, perId, buId);
                idMapping = new HashMap<>(16);
                idMapping.put(adminOrgId, buId);
                buIdMap.put(perId, idMapping);
            } else {
                // Known person, new admin org: the unit is looked up and added to the existing
                // inner map.
                Long buId = idMapping.get(adminOrgId);
                if (buId == null) {
                    buId = EXTERNAL_SERVICE.getBuIdByAdminOrgId(adminOrgId, perId, 1050L);
                    idMapping.put(adminOrgId, buId);
                }
            }
        });
    }

    /**
     * Reads only the appoint reference of one tenure.
     */
    public long getAppointIdById(long tenureId) {
        DynamicObject tenureDO = TENURE.queryOne("appoint.id", new QFilter[]{new QFilter("id", "=", tenureId)});
        // Returns 0 when no tenure has this id, so callers can treat 0 as "no appointment".
        if (HRObjectUtils.isEmpty(tenureDO)) {
            return 0;
        }
        return tenureDO.getLong("appoint_id");
    }

    /**
     * Copies param onto the tenure only when expedId is the newest exped record for that tenure,
     * so an update from an older exped is ignored.
     */
    public void updateExpedBillInfo(Object tenureId, Long expedId, Map<String, Object> param) {
        ExpedBillApplicationService expedService = new ExpedBillApplicationService();

        // The newest exped row is read without a null check, so a tenure with no exped record must
        // not reach this method.
        DynamicObject expedDy = expedService.queryNewestExpedOneByTenureId("id", tenureId);
        if (expedDy.getLong("id") == expedId) {
            // Loads only the audit fields and the exped fields that param is meant to set.
            DynamicObject beUpdateTenure = TENURE.queryOne("id,modifier,modifytime,expedstatus,expedcoopratio," +
                    "expedresult", tenureId);
            // Each param key is written as a property name with its value as given.
            param.forEach(beUpdateTenure::set);
            // The audit fields are set after param, so they overwrite any modifier or modifytime
            // keys in param.
            beUpdateTenure.set("modifytime", new Date());
            beUpdateTenure.set("modifier", RequestContext.get().getCurrUserId());
            TENURE.updateDataOne(beUpdateTenure);
        }
    }

    public DynamicObject loadSingler(Object pkValue) {
        return TENURE.loadSingle(pkValue);
    }

    public DynamicObject[] queryBeEffectiveData() {
        return TENURE_DOMAIN_SERVICE.queryBeEffectiveData();
    }

    public void updateData(DynamicObject[] beUpdateData) {
        TENURE_DOMAIN_SERVICE.updateData(beUpdateData);
    }

    public DynamicObject[] queryNonLeaveDataByEmployee(String selectProperties, long employeeId) {
        return TENURE_DOMAIN_SERVICE.queryNonLeaveDataByEmployee(selectProperties, employeeId);
    }

    public DynamicObject[] queryNonLeaveDataByEmployeeAndPosition(String selectProperties, long employeeId, long positionId) {
        return TENURE_DOMAIN_SERVICE.queryNonLeaveDataByEmployeeAndPosition(selectProperties, employeeId, positionId);
    }

    public DynamicObject[] queryNonLeaveDataByEmployeeAndJob(String selectProperties, long employeeId, long jobId) {
        return TENURE_DOMAIN_SERVICE.queryNonLeaveDataByEmployeeAndJobId(selectProperties, employeeId, jobId);
    }

    public DynamicObject[] queryNonLeaveDataByEmployeeAndStandardPosition(String selectProperties, long employeeId, long standardPositionId) {
        return TENURE_DOMAIN_SERVICE.queryNonLeaveDataByEmployeeAndStandardPositionId(selectProperties, employeeId, standardPositionId);
    }

    /**
     * Passes no dismiss relation and empPosRelId 0, so only an extension bill's dismisstenure is
     * closed; other bills end with an empty array.
     */
    public DynamicObject[] directInvalidTenure(long employeeId, DynamicObject nominateBill) {
        return getToBeLeavedTenureData(employeeId, null, nominateBill, 0L);
    }

    /**
     * 获取待离任的任职经历
     *
     * @param employeeId
     * @param dismissRelation
     * @param nominateBill
     * @param empPosRelId
     * @return
     */
    public DynamicObject[] getToBeLeavedTenureData(long employeeId, DynamicObject dismissRelation, DynamicObject nominateBill, long empPosRelId) {
        // With a null dismissRelation all three ids are 0. The non-extension path then queries
        // nothing and returns an empty array.
        long positionBoId = null == dismissRelation ? 0L : HRDyObjectPropUtil.getId(dismissRelation.getDynamicObject("position"));
        // The three ids are the business object ids of the dismiss relation's position, job and
        // standard position; at most one of them is used below, chosen by the position relation's
        // type.
        long jobBoId = null == dismissRelation ? 0L : HRDyObjectPropUtil.getId(dismissRelation.getDynamicObject("job"));
        long standardPositionBoId = null == dismissRelation ? 0L : HRDyObjectPropUtil.getId(dismissRelation.getDynamicObject("standardposition"));
        LOG.info("getToBeLeavedTenureData, employeeId: {}, dPositionBoId: {},dJobBoId: {}, dStandardPositionBoId: {}",
                employeeId, positionBoId, jobBoId, standardPositionBoId);
        long currUserId = RequestContext.get().getCurrUserId();
        Date modifyTime = new Date();
        // In the extension branch, tenures stays null when the bill has no dismisstenure, and null
        // is what is returned.
        DynamicObject[] tenures = null;
        //延任类型的任命 存在任职经历离任的任命单是上次任命出来的 此时走任命单离任逻辑
        if (nominateBill != null && 1472625044948646912L == nominateBill.getDynamicObject("appointtype").getLong("id")) {
            // An extension bill closes the tenure it names, with the bill's appointenddate as the
            // real end date instead of a position relation date.
            Date appointEndDate = nominateBill.getDate("appointenddate");
            DynamicObject dismissTenure = nominateBill.getDynamicObject("dismisstenure");
            if (dismissTenure != null) {
                // The tenure is loaded and changed in memory only; the caller must persist the
                // returned rows.
                DynamicObject dismiss = TENURE.queryOne(dismissTenure.getPkValue());
                dismiss.set("realenddate", appointEndDate);
                dismiss.set("tenurestatus", TenureStatusEnum.LEAVE.getNumber());
                dismiss.set("modifier", currUserId);
                dismiss.set("modifytime", modifyTime);
                tenures = new DynamicObject[1];
                tenures[0] = dismiss;
            }
        } else {
            //查询离任任职经历任职经历
            Map<Long, DynamicObject> empPosOrgRelMap = ExternalDataService.getEmpPosOrgRel("enddate,apositiontype",
                    Lists.newArrayList(empPosRelId));
            // With empPosRelId 0, as from directInvalidTenure, the map is expected to miss and the
            // method returns an empty array.
            DynamicObject empPosRel = empPosOrgRelMap.get(empPosRelId);
            if (empPosRel == null) {
                LOG.info(">>> getEmpPosOrgRel, no empPosRel data, empPosRelId: {}", empPosRelId);
                return new DynamicObject[0];
            }
            // The position relation's own type decides which post id the tenure query uses.
            String positionType = empPosRel.getString("apositiontype");
            String selectProperties = "realenddate,tenurestatus,modifier,modifytime,position,job," +
                    "standardposition,depemp";

            // The three checks compare one type value, so at most one query runs; a zero post id
            // for that type skips it and leads to the empty return.
            if (0L != positionBoId && PositionTypeEnum.POSITION.getNumber().equals(positionType)) {
                tenures = TENURE_DOMAIN_SERVICE.queryNonLeaveDataByEmployeeAndPosition(selectProperties, employeeId, positionBoId);
            }
            if (0L != jobBoId && PositionTypeEnum.JOB.getNumber().equals(positionType)) {
                tenures = TENURE_DOMAIN_SERVICE.queryNonLeaveDataByEmployeeAndJobId(selectProperties, employeeId, jobBoId);
            }
            if (0L != standardPositionBoId && PositionTypeEnum.STANDER_POSITION.getNumber().equals(positionType)) {
                tenures = TENURE_DOMAIN_SERVICE.queryNonLeaveDataByEmployeeAndStandardPositionId(selectProperties, employeeId, standardPositionBoId);
            }
            // An empty array, never null, is returned when no non-leave tenure matched on this
            // path.
            if (tenures == null || tenures.length == 0) {
                LOG.info("getToBeLeavedTenureData, no tenure data");
                return new DynamicObject[0];
            }

            //设置任职经历离任日期
            for (DynamicObject tenure : tenures) {
                // Every matched tenure gets the same end date taken from the one position
                // relation.
                Date endDate = empPosRel.getDate("enddate");
                LOG.info("set tenure.realenddate = {}, empPosRelId: {}", endDate, empPosRelId);
                tenure.set("realenddate", endDate);
                tenure.set("tenurestatus", TenureStatusEnum.LEAVE.getNumber());
                tenure.set("modifier", currUserId);
                tenure.set("modifytime", modifyTime);
            }
        }

        // Rows are changed but not saved; pullDismissRelationDataToInvalidTenure passes them to
        // updateData, and other callers must save them themselves.
        return tenures;
    }

    /**
     * 获取待离任的任职经历
     *
     * @param employeeId
     * @return
     */
    public DynamicObject[] getToBeLeavedTenureData(long employeeId) {
        // Closes the employee's non-leave tenures, using the end date of the current position
        // relation that shares each tenure's depemp.
        LOG.info("getToBeLeavedTenureData, employeeId: {}", employeeId);

        String selectProperties = "realenddate,tenurestatus,modifier,modifytime,position,job," +
                "standardposition,depemp";
        // Position id 0 is passed to the same domain query used for position-matched leaves.
        DynamicObject[] tenures = TENURE_DOMAIN_SERVICE.queryNonLeaveDataByEmployeeAndPosition(selectProperties, employeeId, 0L);
        // An empty array, never null, comes back when the employee has no matching tenure.
        if (tenures == null || tenures.length == 0) {
            LOG.info("getToBeLeavedTenureData, no tenure data");
            return new DynamicObject[0];
        }

        long currUserId = RequestContext.get().getCurrUserId();
        Date modifyTime = new Date();

        //查询任职经历中的部门任职
        DynamicObject[] empPosRel = ExternalDataService.getCurrentVersionEmpPosOrgRelByEmpId(employeeId, "depemp,enddate");

        // When several current rows share a depemp, the row read last wins.
        Map<Long, Date> depEmpEndDateMap = new HashMap<>();
        // Builds depemp id to end date from the employee's current position relation rows.
        Arrays.stream(empPosRel).forEach(row -> depEmpEndDateMap.put(HRDyObjectPropUtil.getId(row.getDynamicObject("depemp")), row.getDate("enddate")));

        LOG.info("depEmpEndDateMap, {}", depEmpEndDateMap);

        //设置任职经历离任日期
        for (DynamicObject tenure : tenures) {
            long depEmpId = HRDyObjectPropUtil.getId(tenure.getDynamicObject("depemp"));
            // A tenure whose depemp has no current position relation gets a null realenddate but
            // is still marked LEAVE.
            Date endDate = depEmpEndDateMap.get(depEmpId);
            LOG.info("set tenure.realenddate = {}, depEmpId: {}", endDate, depEmpId);
            tenure.set("realenddate", endDate);
            tenure.set("tenurestatus", TenureStatusEnum.LEAVE.getNumber());
            tenure.set("modifier", currUserId);
            tenure.set("modifytime", modifyTime);
        }
        // The rows are changed but not saved; the caller persists them.
        return tenures;
    }

    /**
     * 任免单复制到任命生效时复制出一个任命信息 整张单据直接回写任职经历信息
     *
     * @param nominateBill
     * @return 新的任职经历，非延任或无A角任职经历时为null
     */
    public DynamicObject directEffectiveTenure(DynamicObject nominateBill) {
        // Only extension appointments build a new tenure here; every other appoint type returns
        // null.
        long appointTypeId = nominateBill.getDynamicObject("appointtype").getLong("id");
        //非延任
        if (1472625044948646912L != appointTypeId) {
            return null;
        } else {
            // The A-role tenure serves as the template for the new one.
            DynamicObject aTenure = nominateBill.getDynamicObject("atenure");
            // Only these fields are copied from the A-role tenure; dates, statuses, appoint link
            // and audit fields are set from the bill below.
            String selectProperties = "id,company,adminorg,empgroup,employee,depemp,person,cmpemp,affiliateadminorg,jobgrade,cadrecat,org,apositiontype,job,position,standardpost";
            // A missing A-role tenure is logged and gives null, as does a missing tenure row
            // below.
            if (aTenure == null) {
                LOG.error("directEffectiveTenure aTenure is null, nominominateBill id: {}", nominateBill.getLong("id"));
                return null;
            }

            //基于A角任职经历获取一个全新任职经历DO
            DynamicObject[] aTenureRows = TENURE.query(selectProperties, new QFilter[]{new QFilter("id", "=", aTenure.getPkValue())});
            // The template is re-read by id so it carries exactly the selected fields.
            if (null == aTenureRows || aTenureRows.length == 0) {
                LOG.error("directEffectiveTenure fail by {} getDynamic is empty");
                return null;
            }
            DynamicObject dynamicObject = TENURE.generateEmptyDynamicObject();
            // Copies the template's loaded values into a fresh empty row.
            HRDynamicObjectUtils.copy(aTenureRows[0], dynamicObject);
            // Resetting id to 0 means that saving the row adds a new tenure and does not overwrite
            // the A-role one.
            dynamicObject.set("id", 0L);
            Date currDate = new Date();
            long currUserId = RequestContext.get().getCurrUserId();
            dynamicObject.set("modifier", currUserId);
            dynamicObject.set("modifytime", currDate);
            dynamicObject.set("creator", currUserId);
            dynamicObject.set("createtime", currDate);
            // The new tenure starts with no exped in progress, as in buildTenureDy.
            dynamicObject.set("expedstatus", ExpedStatusEnum.NOT.getNumber());
            // Cadre category comes from the bill, replacing the one copied from the A-role tenure.
            dynamicObject.set("cadrecat_id", nominateBill.getLong("cadrecat.id"));
            Date prePositiveDate = nominateBill.getDate("prepositivedate");
            // A prepositivedate on the bill starts the tenure in PROBATION with a pending positive
            // status; otherwise it starts as ASSUME.
            if (null != prePositiveDate) {
                dynamicObject.set("tenurestatus", TenureStatusEnum.PROBATION.getNumber());
                dynamicObject.set("positivestatus", PositiveStatusEnum.TODO.getNumber());
                dynamicObject.set("prepositivedate", prePositiveDate);
            } else {
                dynamicObject.set("tenurestatus", TenureStatusEnum.ASSUME.getNumber());
            }
            Date appointDate = nominateBill.getDate("appointdate");
            Date planEndDate = nominateBill.getDate("planenddate");
            // Both the real and planned start dates use the bill's appointdate.
            dynamicObject.set("realstartdate", appointDate);
            dynamicObject.set("planstartdate", appointDate);
            dynamicObject.set("planenddate", planEndDate);
            dynamicObject.set("isprimappoint", nominateBill.getString("isprimappoint"));

            // The post is replaced using the copied apositiontype: only the matching A-side post
            // on the bill is read, through its boid, and a missing one keeps the copied post.
            String positionType = dynamicObject.getString("apositiontype");
            if (PositionTypeEnum.POSITION.getNumber().equals(positionType) && null != nominateBill.get("aposition")) {
                dynamicObject.set("position_id", nominateBill.getDynamicObject("aposition").getLong("boid"));
            } else if (PositionTypeEnum.JOB.getNumber().equals(positionType) && null != nominateBill.get("ajob")) {
                dynamicObject.set("job_id", nominateBill.getDynamicObject("ajob").getLong("boid"));
            } else if (PositionTypeEnum.STANDER_POSITION.getNumber().equals(positionType) && null != nominateBill.get("astandardposition")) {
                dynamicObject.set("standardpost_id", nominateBill.getDynamicObject("astandardposition").getLong("boid"));
            }
            // Links the new tenure to this bill by the bill id, the same value generateTenure
            // stores as appoint.
            dynamicObject.set("appoint", nominateBill.getLong("id"));
            // The row is returned unsaved; batchSave or another save is needed to persist it.
            return dynamicObject;
        }
    }

    /**
     * Saves all rows in one domain service call, the same call generateTenure makes for its built
     * tenures.
     */
    public void batchSave(DynamicObject[] dynamicObjects) {
        TENURE_DOMAIN_SERVICE.save(dynamicObjects);
    }


    //拉取任职历史数据 离任 拉取研究调研的关系和任免单数据
    public void pullDismissRelationDataToInvalidTenure() {
        // Skips everything when the cadre module switch is off, like generateTenure.
        CadreParamHelper cadreParamHelper = new CadreParamHelper();
        if (!cadreParamHelper.getOpenCadm()) {
            LOG.info("dismissRelations isOpencadm is close or not tdc");
            return;
        }
        Date currDate = new Date();
        QFilter isPullQFilter = new QFilter("ispull", "=", Boolean.FALSE);
        QFilter empPosRelQFilter = new QFilter("empposrel","!=", 0L);
        // Reads unpulled dismiss relations with a position relation; variationtypeid and
        // dismissbillid decide how each one is handled below.
        DynamicObject[] dismissRelations = DISMISS_RELATION_REPOSITORY.query("id,modifier,modifytime,empposrel,dismissbillid," +
                "pulltime,ispull,employee,position,job,standardposition,variationtypeid",new QFilter[]{isPullQFilter,empPosRelQFilter});
        if (HRArrayUtils.isEmpty(dismissRelations)) {
            LOG.info("dismissRelations is empty");
            return;
        }

        // tenureColl gathers the LEAVE-updated tenures; needValidBillList gathers the due dismiss
        // bills whose effect flags are set to "1".
        DynamicObjectCollection tenureColl = new DynamicObjectCollection();
        List<DynamicObject> needValidBillList = Lists.newArrayList();
        //0.是否生成任职经历开关
        Boolean isTenure = (Boolean) new CadreParamHelper().getCadmParam("istenure");
        LOG.info("dismissRelations isTenure:{}",isTenure);
        //标记是否有离职的关系id
        boolean isExpireTenureFlag = false;
        // With istenure on, relations with a dismiss bill are kept, and bill-less turnover
        // relations are added when isexpiretenure is on; with it off, every relation goes straight
        // to handleDismissRelation without a bill check.
        if(Boolean.TRUE.equals(isTenure)){
            // The copy keeps the rows with dismissbillid 0 that the bill filter below removes.
            DynamicObject[] dismissRelationsCopy = Arrays.copyOf(dismissRelations, dismissRelations.length);
            //1.过滤掉存在任免单的 离任的人员
            dismissRelations = Arrays.stream(dismissRelations).filter(value -> value.getLong("dismissbillid") != 0)
                    .toArray(DynamicObject[]::new);

            //2.是否生成【离退休人员】离任任职经历开关
            Boolean isExpireTenure = (Boolean) new CadreParamHelper().getCadmParam("isexpiretenure");
            // Only the turnover change type is added here; retired relations without a bill are
            // not picked up by this branch.
            if(Boolean.TRUE.equals(isExpireTenure)){
                //过滤不存在任免单的且关系拉取变动类型为离职
                dismissRelationsCopy = Arrays.stream(dismissRelationsCopy)
                        .filter(value -> value.getLong("dismissbillid") == 0 &&value.getLong("variationtypeid") ==LEAVE_ID)
                        .toArray(DynamicObject[]::new);
                //不存在任免单的离职数据 追加到 dismissRelations后面
                dismissRelations = ArrayUtils.addAll(dismissRelations,dismissRelationsCopy);
            }

            // True when bill-less turnover relations were added; it disables the early returns
            // below so those relations are processed even when no bill is found or due.
            isExpireTenureFlag = Boolean.TRUE.equals(isExpireTenure)&&dismissRelationsCopy.length>0;

            LOG.info("dismissRelations isExpireTenure: {},ids:{}",isExpireTenure,Arrays.stream(dismissRelations).map(o -> o.getLong("id")).collect(Collectors.toList()));

            // The id list is only logged.
            List<Long> ids = Arrays.stream(dismissRelations).map(item -> item.getLong("id")).collect(Collectors.toList());
            LOG.info("dismissRelations:{}", ids.toString());

            //3.获取对应的任免单数据
            List<Long> dismissBillIdList = Arrays.stream(dismissRelations).filter(value -> value.getLong("dismissbillid") != 0)
                    .map(dismissDynamic -> dismissDynamic.getLong("dismissbillid")).collect(Collectors.toList());
            // Loads the dismiss bills named by the relations with just the fields read or set
            // below.
            DynamicObject[] dismissBills = DISMISS_BILL_APPLICATION_SERVICE.getDismissBillById("appointenddate,dismisseffectstatus,appointeffectstatus",  dismissBillIdList);
            // With no bill-less turnover relations, finding no bills at all ends the run with
            // nothing written.
            if(ArrayUtils.isEmpty(dismissBills) && !isExpireTenureFlag){
                LOG.info(" from dismissRelations by dismissBillId: {} get NominateBill is empty", dismissBillIdList.toString());
                return;
            }

            //4.过滤任免单中 任免生效日期达到历史数据获取日期的数据
            Map<Long, DynamicObject> dueBillMap = Arrays.stream(dismissBills).
                    filter(dynamicObject -> null != dynamicObject.getDate("appointenddate")&&
                            System.currentTimeMillis() > dynamicObject.getDate("appointenddate").getTime()).
                    collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"), dynamicObject -> dynamicObject));
            // Bills count as due only with a non-null appointenddate strictly in the past.
            // Example: an end date one hour ago is due; a null or future one is not, and its
            // relation stays unpulled.
            if(CollectionUtils.isEmpty(dueBillMap)&& !isExpireTenureFlag){
                LOG.info("dismissRelations by dismissBillId: {}  is not arrived time ", dismissBillIdList.toString());
                return;
            }

            //5.遍历拉取的关系
            for (DynamicObject dismissRelation : dismissRelations) {
                // Relations with dismissbillid 0 find no entry in dueBillMap, since every key
                // there is a real bill id.
                long dismissBillId = dismissRelation.getLong("dismissbillid");

                // A due bill is added once per relation that names it, so it can appear more than
                // once in needValidBillList.
                DynamicObject dismissBillDynamic = dueBillMap.get(dismissBillId);
                //存在任免单 且任免生效事件已经到达
                if (null != dismissBillDynamic) {
                    // The bill's flags change only in memory until updateBatch runs inside the
                    // transaction.
                    dismissBillDynamic.set("dismisseffectstatus", "1");
                    dismissBillDynamic.set("appointeffectstatus", "1");
                    //收聚到待处理的集合
                    needValidBillList.add(dismissBillDynamic);
                }
                //拉取的变动类型为离退休
                long variationTypeId = dismissRelation.getLong("variationtypeid");
                // Turnover or retired relations are handled whether or not their bill is due.
                // Other relations with a due bill go through the dismiss relation path with
                // afterDismissCanHandle true.
                boolean leaveOrRetire = LEAVE_ID == variationTypeId || RETIRE_ID == variationTypeId;
                // Leave or retire relations go through handleDismissRelation with
                // afterDismissCanHandle false. Others wait, unpulled, until their dismiss bill is due.
                DynamicObject[] tenures = !leaveOrRetire && null == dismissBillDynamic ? new DynamicObject[0]
                        : handleDismissRelation(dismissRelation, !leaveOrRetire, currDate);
                // handleDismissRelation returns an empty array, not null, on its early exits and
                // from the leave helpers' empty cases, so this add is normally safe; an
                // extension-branch null cannot arise because it passes no nominate bill.
                tenureColl.addAll(Arrays.asList(tenures));
            }

        } else {
            //5.遍历拉取的关系
            for (DynamicObject dismissRelation : dismissRelations) {
                // Without istenure, every relation is closed at once and no dismiss bill is read
                // or updated.
                DynamicObject[] tenures = handleDismissRelation(dismissRelation, false, currDate);
                tenureColl.addAll(Arrays.asList(tenures));
            }
        }


        LOG.info("dismissRelations Data, ids:{}",Arrays.stream(dismissRelations).map(o -> o.getLong("id")).collect(Collectors.toList()));

        // With no tenures to close and no bill-less turnover relations, nothing is written.
        if (tenureColl.isEmpty()&& !isExpireTenureFlag){
            LOG.info("dismissRelations tenureColl is empty");
            return;
        }

        //7.数据的业务操作批处理更新
        TXHandle txhandle = TX.required();
        // Relation stamps, tenure updates and bill flag updates share one transaction; an
        // exception logs, marks rollback and is not rethrown.
        try {
            //更新关系
            RELATIONAL_SERVICE.updateDatas(dismissRelations);
            //更新任职经历
            TENURE_DOMAIN_SERVICE.updateData(tenureColl.toArray(new DynamicObject[0]));
            //代更新的任免单
            if (!CollectionUtils.isEmpty(needValidBillList)) {
                //批处理工具
                DISMISS_BILL_APPLICATION_SERVICE.updateBatch(needValidBillList);
            }
        } catch (Exception exc) {
            // The exception is logged and swallowed, so a rolled-back run looks like a normal
            // return to the caller.
            LOG.error(exc);
            txhandle.markRollback();
        } finally {
            // Closing the handle ends the transaction, committing unless rollback was marked.
            txhandle.close();
        }
    }

    /**
     * @param dismissRelation
     * @param afterDismissCanHandle true，任免单生效才能处理任职经历 false，不需要任免单即可处理任职经历
     * @param currDate
     * @return kd.bos.dataentity.entity.DynamicObject[]
     */
    private DynamicObject[] handleDismissRelation(DynamicObject dismissRelation,
                                                  boolean afterDismissCanHandle, Date currDate) {
        // Stamps the dismiss relation as pulled and returns the tenures it closes, chosen by
        // whether its change type is turnover or retirement.
        LOG.info("handleDismissRelation, dismissRelation: {}, afterDismissCanHandle: {}",
                dismissRelation, afterDismissCanHandle);
        //存在任免单 but 不是任免生效时间 不能进行下一步处理
        if (afterDismissCanHandle) {
            //获取任免单Id
            long dismissBillId = dismissRelation.getLong("dismissbillid");
            // When the caller requires a bill, a relation without one returns early and is not
            // stamped as pulled, so a later run sees it again.
            if (dismissBillId == 0) {
                return new DynamicObject[0];
            }
        }

        // The current user is recorded as the modifier on the relation.
        long currUserId = RequestContext.get().getCurrUserId();

        //获取关系基本信息
        long employeeId = dismissRelation.getDynamicObject("employee") == null ? 0L : dismissRelation.getDynamicObject("employee").getLong("id");
        // A missing employee or position relation gives id 0; id 0 reaches the leave helpers,
        // whose queries then find nothing.
        long empPosRelId = dismissRelation.getDynamicObject("empposrel") == null ? 0L : dismissRelation.getDynamicObject("empposrel").getLong("id");
        // The relation is stamped in memory only; the caller's transaction writes it.
        dismissRelation.set("ispull", "1");
        dismissRelation.set("pulltime", currDate);
        dismissRelation.set("modifier", currUserId);
        dismissRelation.set("modifytime", currDate);

        //判断是否是离退休人员 变动类型属于离职或者退休
        long variationTypeId = dismissRelation.getLong("variationtypeid");
        // The same turnover-or-retired test the caller uses, repeated here so the else-branch
        // caller of pullDismissRelationDataToInvalidTenure also gets the employee-wide leave.
        boolean leaveOrRetire = LEAVE_ID == variationTypeId || RETIRE_ID == variationTypeId;
        LOG.info("variationTypeId: {}, leaveOrRetire: {}", variationTypeId, leaveOrRetire);
        // Turnover or retirement closes the employee's non-leave tenures by depemp; any other
        // change type closes only the tenures on the relation's own post.
        if (leaveOrRetire) {
            return getToBeLeavedTenureData(employeeId);
        } else {
            //非离退休人员 需要判断任职经历
            return getToBeLeavedTenureData(employeeId, dismissRelation, null, empPosRelId);
        }
    }


    public DynamicObject[] queryTenureData(QFilter[] filters, String orderBy) {
        return TENURE_DOMAIN_SERVICE.queryTenureData(filters, orderBy);
    }

    public DynamicObject[] queryEmployeeTenureData(String selectProperties, QFilter[] filters, String orderBy) {
        return TENURE_DOMAIN_SERVICE.queryEmployeeTenureData(selectProperties, filters, orderBy);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return TENURE_DOMAIN_SERVICE.query(selectProperties, filters);
    }

    public DynamicObject[] queryAllOriginalTenure() {
        return TENURE_DOMAIN_SERVICE.queryAllOriginalTenure();
    }

    public DynamicObject[] queryByPermission(String selectProperties, long userId, List<String> statusList, String permItemId) {
        return TENURE_DOMAIN_SERVICE.queryByPermission(selectProperties, userId, statusList, permItemId);
    }

    public DynamicObject[] queryByPermissionAndQFilters(String selectProperties, long userId, List<QFilter> qFilterList, String permItemId) {
        return TENURE_DOMAIN_SERVICE.queryByPermissionAndQFilters(selectProperties, userId, qFilterList, permItemId);
    }

    public DynamicObject[] queryProbationByPermission(String selectProperties, long userId, List<QFilter> qFilterList, String permItemId) {
        return PROBATION_DOMAIN_SERVICE.queryProbationByPermission(selectProperties, userId, qFilterList, permItemId);
    }

    public DynamicObject[] queryOriginalTenuresByDepEmpIds(String selectProperties, List<Object> depEmpIds) {
        return TENURE_DOMAIN_SERVICE.queryOriginalTenuresByDepEmpIds(selectProperties, depEmpIds);
    }

    /**
     * @description：抽取任职经历
     * @param params
     * @return
     */
    public List<Map<String, Object>> getTenureRecord(Map<String, Object> params) {
        // Passes the extraction parameters straight to the domain service and returns its rows
        // unchanged.
        return TENURE_DOMAIN_SERVICE.getTenureRecord(params);
    }

    /**
     * 设置默认原因
     * @param plugin
     */
    public void setDefaultReasonByDepart(AbstractFormPlugin plugin) {
        // A null plugin does nothing; otherwise the person list handed on may be empty.
        if(plugin == null){
            return;
        }
        // The person ids come from the list selection or from the open bill, depending on the view
        // type; any other view passes an empty list.
        IFormView view = plugin.getView();
        List<Long> personIdList = new ArrayList<>(10);
        // For a list view, the selected rows' primary keys are read as tenure ids.
        if (view instanceof ListView) {
            ListSelectedRowCollection selectedRows = ((ListView) view).getSelectedRows();
            if(selectedRows.size()>0){
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                // Only Long primary keys are kept; keys of any other type are ignored.
                List<Long> ids = Arrays.stream(primaryKeyValues).filter(obj -> obj instanceof Long).map(obj -> (Long)obj).collect(Collectors.toList());
                // Loads the selected tenures with just their person so each one yields a person
                // id.
                DynamicObject[] tenureBills = queryTenureDataByIds("person",ids);
                personIdList= Arrays.stream(tenureBills).map(p -> p.getLong("person.id")).collect(Collectors.toList());
            }
        }
        // For a bill view, the single person_id on the model is used; it may be null when the
        // model has no person.
        if (view instanceof BillView) {
            IDataModel model = view.getModel();
            Long personId = (Long)model.getValue("person_id");
            personIdList = Collections.singletonList(personId);
        }
        // Hands the person ids to the form service, which sets the termination reason parameter on
        // the plugin.
        cadmFormService.setTerminationReasonParam(plugin,personIdList);
    }

}
