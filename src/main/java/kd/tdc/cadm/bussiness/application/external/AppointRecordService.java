/*
 * Keeps appointment records in step with nominate bills and offers queries on those records and on
 * relation rows. An appointment bill first invalidates a matching effective record of the employee
 * and then saves a new one built from the bill's appoint-side fields; a dismissal bill only
 * invalidates. Records carry bizstatus "1" while effective and "0" once invalidated, and the
 * queries filter on that flag, on appointid (the bill that created a record) or on dismissbillid
 * (the bill that ended it). Matching compares the boid of the bill's dismissed position, job or
 * standard position with the record's reference of the same kind.
 */
package kd.tdc.cadm.bussiness.application.external;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ReleaseBillApplicationService;
import kd.tdc.cadm.bussiness.domain.nominate.enums.ApplyKindEnum;
import kd.tdc.cadm.common.enums.PositionTypeEnum;

/**
 * @className:AppointRecordService
 * 描述说明 : 任免服务任务中心业务接口
 *
 */
public class AppointRecordService {

	private static final Log LOG = LogFactory.getLog(AppointRecordService.class);

	private static final HRBaseServiceHelper APPOINT_RECORD_HELPER = new HRBaseServiceHelper("tdcs_appointrecord");
	private static final HRBaseServiceHelper RELATIONAL_SERVICE = new HRBaseServiceHelper("tdcs_relational");
	private static final ReleaseBillApplicationService releaseBillApplicationService = ServiceFactory.getService(ReleaseBillApplicationService.class);

	/**
	 * @Description: 维护任免记录
	 * @Param: [nominateBill]
	 * @Return: void
	 */
	public void maintainAppointRecord(DynamicObject nominateBill) {
		// Invalidation runs before saving in the appoint branch, so its query of effective records
		// cannot pick up the record about to be created.
		if (ApplyKindEnum.APPOINT.getNumber().equals(nominateBill.getString("applykind"))) {//任命申请
			this.invalidAppointRecord(nominateBill);
			this.saveAppointRecord(nominateBill);
		} else {//免职申请
			this.invalidAppointRecord(nominateBill);
		}
	}

	// 新增任职记录
	private void saveAppointRecord(DynamicObject nominateBill) {
		long employeeId = nominateBill.getLong("employee.id");
		long nominateBillId = nominateBill.getLong("id");
		// Appoint-side references such as acompany and aposition are copied as ids, while the
		// reason group, position type and relation are copied as objects.
		DynamicObject emptyRecord = APPOINT_RECORD_HELPER.generateEmptyDynamicObject();
		emptyRecord.set("person", nominateBill.getLong("person.id"));
		emptyRecord.set("employee", employeeId);
		emptyRecord.set("company", HRDyObjectPropUtil.getId(nominateBill.getDynamicObject("acompany")));
		emptyRecord.set("adminorg", HRDyObjectPropUtil.getId(nominateBill.getDynamicObject("aadminorg")));
		emptyRecord.set("position", HRDyObjectPropUtil.getId(nominateBill.getDynamicObject("aposition")));
		emptyRecord.set("job", HRDyObjectPropUtil.getId(nominateBill.getDynamicObject("ajob")));
		emptyRecord.set("standardposition", HRDyObjectPropUtil.getId(nominateBill.getDynamicObject("astandardposition")));
		emptyRecord.set("positiontype", nominateBill.getString("positiontype"));
		emptyRecord.set("appointdate", nominateBill.getDate("appointdate"));
		// An empty appointtype reference is stored as 0 through getDynObjField.
		emptyRecord.set("appointtype", getDynObjField(nominateBill,"appointtype","id"));
		emptyRecord.set("appointreason", nominateBill.getString("appointreason"));
		emptyRecord.set("isprimappoint", nominateBill.getBoolean("isprimappoint"));
		// appointid links the record back to this bill; getTenureInfoByAppointId and the appointid
		// queries below look records up by it.
		emptyRecord.set("appointid", nominateBillId);
		emptyRecord.set("prepositivedate", nominateBill.getDate("prepositivedate"));
		emptyRecord.set("cadrecat", nominateBill.get("cadrecat"));
		emptyRecord.set("planenddate", nominateBill.getDate("planenddate"));
		emptyRecord.set("creator", RequestContext.get().getCurrUserId());
		emptyRecord.set("createtime", new Date());
		// Only records with bizstatus "1" are seen by the effective-record queries, including the
		// one used by invalidAppointRecord.
		emptyRecord.set("bizstatus", "1");//默认有效
		emptyRecord.set("apptreasongroup", nominateBill.getDynamicObject("apptreasongroup"));
		emptyRecord.set("apostype", nominateBill.getDynamicObject("apostype"));
		emptyRecord.set("empposrel", nominateBill.getDynamicObject("empposrel"));
		APPOINT_RECORD_HELPER.save(new DynamicObject[]{emptyRecord});
		LOG.info("maintainAppointRecord#saveAppointRecord#success , billNo:{}", nominateBill.getString("billno"));
	}

	// 刷新任职记录
	private void invalidAppointRecord(DynamicObject nominateBill) {
		String billNo = nominateBill.getString("billno");
		DynamicObject[] appointRecords = this.queryEffectiveAppointRecordByEmployee(nominateBill.getLong("employee.id"));
		if (appointRecords == null || appointRecords.length == 0) {
			LOG.info("maintainAppointRecord#invalidAppointRecord#queryEffectiveAppointRecordByEmployee result is empty, billNo:{}", billNo);
			return;
		}

		DynamicObject dPosition = nominateBill.getDynamicObject("dposition");
		DynamicObject dJob = nominateBill.getDynamicObject("djob");
		DynamicObject dStandardPosition = nominateBill.getDynamicObject("dstandardposition");
		// Without any dismissed reference there is nothing to match against, so no record is
		// touched.
		if (dPosition == null && dJob == null && dStandardPosition == null) {
			LOG.info("maintainAppointRecord#invalidAppointRecord#dPosition,dJob,dStandardPosition is null, billNo:{}", billNo);
			return;
		}

		Date modifyTime = new Date();

		// A boid of 0 stands for "the bill names no such reference", and the matching step for
		// that kind is skipped in the loop.
		long dPositionBoId = 0L;
		if (null != dPosition) dPositionBoId = dPosition.getLong("boid");
		long dJobBoId = 0L;
		if (null != dJob) dJobBoId = dJob.getLong("boid");
		long dStandardPositionBoId = 0L;
		if (null != dStandardPosition) dStandardPositionBoId = dStandardPosition.getLong("boid");
		String nominatePositionType = "";
		// The position type to end comes from the dismissed tenure; when it is missing or blank
		// the check in the loop fails for every record, so nothing is invalidated.
		DynamicObject dismissTenure = nominateBill.getDynamicObject("dismisstenure");
		if (dismissTenure != null) {
			nominatePositionType = dismissTenure.getString("apositiontype");
		}

		//只修改指定任免类型的任职记录
		for (DynamicObject appointRecord : appointRecords) {
			String positionType = appointRecord.getString("positiontype");
			// A record without a position type is treated as a position-type record.
			if (HRStringUtils.isEmpty(positionType)) {
				positionType = PositionTypeEnum.POSITION.getNumber();
			}

			// Example: the dismissed tenure has position type POSITION and dposition has boid 100;
			// a record with blank position type counts as POSITION, its position boid 100 matches,
			// it is invalidated and the method returns. At most one record is invalidated per
			// call, the first match in query order.
			if (!HRStringUtils.isEmpty(nominatePositionType) && nominatePositionType.equals(positionType)) {
				if (dPositionBoId != 0 && PositionTypeEnum.POSITION.getNumber().equals(positionType)) {
					DynamicObject position = appointRecord.getDynamicObject("position");
					if (position != null && dPositionBoId == position.getLong("boid")) {
						this.invalidAppointRecord(appointRecord, nominateBill, modifyTime, billNo);
						return;
					}
				}

				if (dJobBoId != 0 && PositionTypeEnum.JOB.getNumber().equals(positionType)) {
					DynamicObject job = appointRecord.getDynamicObject("job");
					if (null != job && dJobBoId == job.getLong("boid")) {
						this.invalidAppointRecord(appointRecord, nominateBill, modifyTime, billNo);
						return;
					}

				}

				if (dStandardPositionBoId != 0
						&& PositionTypeEnum.STANDER_POSITION.getNumber().equals(positionType)) {
					DynamicObject standardPosition = appointRecord.getDynamicObject("standardposition");
					if (null != standardPosition && dStandardPositionBoId == standardPosition.getLong("boid")) {
						this.invalidAppointRecord(appointRecord, nominateBill, modifyTime, billNo);
						return;
					}
				}
			}
		}
	}

	/**
	 * Marks one record as ended by the nominate bill: status "0", dismissbillid set to the bill
	 * id, the current user and the shared modify time, and dismissal reason, reason group and type
	 * taken from the bill's appoint fields, then writes that single row.
	 */
	private void invalidAppointRecord(DynamicObject appointRecord, DynamicObject nominateBill, Date modifyTime, String billNo) {
		appointRecord.set("bizstatus", "0");//置为无效
		long nominateBillId = nominateBill.getLong("id");
		appointRecord.set("dismissbillid", nominateBillId);
		appointRecord.set("modifier", RequestContext.get().getCurrUserId());
		appointRecord.set("modifytime", modifyTime);
		appointRecord.set("dismissreasongroup", nominateBill.getDynamicObject("apptreasongroup"));
		appointRecord.set("dismissreason", nominateBill.getString("appointreason"));
		appointRecord.set("dismisstype", nominateBill.getDynamicObject("appointtype"));
		appointRecord.set("dpostype", nominateBill.getDynamicObject("dpostype"));
		APPOINT_RECORD_HELPER.updateDataOne(appointRecord);
		LOG.info("maintainAppointRecord#invalidAppointRecord#invalid appointRecord(id:{},dismissBillId:{}), billNo:{}",
				appointRecord.getLong("id"), nominateBillId, billNo);
	}

	// 根据员工查询有效的任职记录
	private DynamicObject[] queryEffectiveAppointRecordByEmployee(long employeeId) {
		QFilter employeeFilter = new QFilter("employee", "=", employeeId);
		QFilter bizStatusFilter = new QFilter("bizstatus", "=", "1");
		// Selects the fields the matching reads plus those written when a record is invalidated.
		return APPOINT_RECORD_HELPER.query(
				"employee,bizstatus,dismissbillid,position,modifier,modifytime,positiontype,job,standardposition,dismissreasongroup,person,adminorg,appointtype,cadrecat_id,appointreason,isprimappoint,apptreasongroup_id,apostype,dismisstype,dismissreason,dpostype",
				new QFilter[]{employeeFilter, bizStatusFilter});
	}


	/**
	 * @Description: 根据员工集合查询有效的任职记录
	 * @Param: [employeeList]
	 * @Return: DynamicObject[]
	 */
	public DynamicObject[] queryEffectiveAppointRecordByEmployee(List<Long> employeeList) {
		// Same effective-status filter as the single-employee query, with an in filter over the
		// list and a different field set for callers.
		QFilter employeeFilter = new QFilter("employee", "in", employeeList);
		QFilter bizStatusFilter = new QFilter("bizstatus", "=", "1");
		return APPOINT_RECORD_HELPER.query(
				"person,company,employee,position,appointdate,planenddate,appointid,prepositivedate,cadrecat,positiontype,job,standardposition,createtime",
				new QFilter[]{employeeFilter, bizStatusFilter});
	}

	private long getDynObjField(DynamicObject dynObj,String fieldKey,String mapKey){
		// Yields the mapKey value of the referenced object, or 0 when the reference field is
		// empty.
		return Optional.ofNullable(dynObj.getDynamicObject(fieldKey)).map(item->item.getLong(mapKey)).orElse(0L);
	}

	/**
	 * @Description: 业务中心根据tab和标签获取数据
	 * @Param: [pageCode, qFilters, orderBy]
	 * @Return: DynamicObject[]
	 */
	public DynamicObject[] getDataForPersonResumeEntry(String pageCode, QFilter[] qFilters, String orderBy) {
		// Only the appointment-record page is served; any other page code yields an empty array,
		// and a null page code throws NullPointerException.
		if (pageCode.equals("tdcs_appointrecord")) {
			return APPOINT_RECORD_HELPER.query(qFilters, orderBy);
		}
		return new DynamicObject[0];
	}

	/**
	 * @Description: 通过任职id查询任职时间
	 * @Param: [appointId]
	 * @Return: DynamicObject
	 */
	public DynamicObject getTenureInfoByAppointId(long appointId) {
		// No bizstatus filter, so a record already invalidated can also match.
		QFilter[] qFilters = {new QFilter("appointid", "=", appointId)};
		String selectField = "appointdate,planenddate";
		return APPOINT_RECORD_HELPER.queryOne(selectField, qFilters);
	}

	/**
	 * @Description: 根据任职记录实体列表保存数据
	 * @Param: [DynamicObject[] appointRecordDys]
	 * @Return: void
	 */
	public void save(DynamicObject[] appointRecordDys) {
		APPOINT_RECORD_HELPER.save(appointRecordDys);
	}

	/**
	 * @Description: 按id查询关联关系数据
	 * @Param: [empPosIds]
	 * @Return: DynamicObject[]
	 */
	public DynamicObject[] queryRelationByEmpPosIds(List<Object> empPosIds) {
		// Only relation rows not yet pulled (ispull false) are returned for the given relation
		// ids.
		return RELATIONAL_SERVICE.query("id,empposrel,ispull,pulltime",
				new QFilter[]{new QFilter("empposrel", "in", empPosIds),
						new QFilter("ispull", "=", Boolean.FALSE)});
	}

	/**
	 * @Description: 更新关联关系数据
	 * @Param: [DynamicObject[] relations]
	 * @Return: void
	 */
	public void updateRelation(DynamicObject[] relations) {
		RELATIONAL_SERVICE.save(relations);
	}

	/**
	 * @Description: 按免职单据id取免职记录数据
	 * @Param: [selectProperties, dismissBillId]
	 * @Return: DynamicObject
	 */
	public DynamicObject queryAppointRecordByDismissId(String selectProperties, long dismissBillId) {
		// Finds the record that invalidAppointRecord ended with this bill id, hence status "0".
		QFilter bizStatusFilter = new QFilter("bizstatus", "=", "0");
		QFilter dismissBillIdFilter = new QFilter("dismissbillid", "=", dismissBillId);
		return APPOINT_RECORD_HELPER.queryOne(selectProperties, new QFilter[]{bizStatusFilter, dismissBillIdFilter});
	}

	/**
	 * @Description: 根据任免单id查询对应任职记录
	 * @Param: [selectProperties, nominateBillId]
	 * @Return: kd.bos.dataentity.entity.DynamicObject
	 */
	public DynamicObject queryAppointRecordByAppointId(String selectProperties,long nominateBillId){
		// Only the still-effective record created by the bill is returned; once a later bill
		// invalidates it, this finds nothing.
		QFilter bizStatusFilter = new QFilter("bizstatus", "=", "1");
		QFilter appointIdFilter = new QFilter("appointid", "=", nominateBillId);
		return APPOINT_RECORD_HELPER.queryOne(selectProperties, new QFilter[]{bizStatusFilter, appointIdFilter});
	}

	/**
	 * @Description: 根据任免单id集合查询对应任职记录
	 * @Param: [selectProperties, nominateBillIds]
	 * @Return: kd.bos.dataentity.entity.DynamicObject[]
	 */
	public DynamicObject[] queryAppointRecordByAppointIds(String selectProperties,List<Long> nominateBillIds){
		// Unlike the single-id lookup, effective and invalidated records are both returned.
		QFilter appointIdFilter = new QFilter("appointid", "in", nominateBillIds);
		return APPOINT_RECORD_HELPER.query(selectProperties, new QFilter[]{appointIdFilter});
	}


	/**
	 * @Description: 查询所有任职记录.
	 * @Param: [selectProperties]
	 * @Return: kd.bos.dataentity.entity.DynamicObject[]
	 */
	public DynamicObject[] queryAllAppointRecordData(String selectProperties){
		// A null filter array is passed, so no condition on status or employee is applied.
		return APPOINT_RECORD_HELPER.query(selectProperties, null);
	}

}
