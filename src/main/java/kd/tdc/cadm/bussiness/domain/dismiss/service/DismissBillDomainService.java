/*
 * Reads and updates dismissal bills stored in cadm_dismissbill through one shared repository
 * helper. Bills can be looked up by id, by employee (only those still in appointment) or by person
 * with an optional status list, and bulk update calls pass entity arrays straight to the helper.
 * The class keeps no state of its own beyond that helper, so its methods can be called in any
 * order.
 */
package kd.tdc.cadm.bussiness.domain.dismiss.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.domain.nominate.enums.ApplyKindEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.AppointStatusEnum;

public class DismissBillDomainService {

    private static final HRBaseServiceHelper DISMISS_BILL_REPOSITORY = new HRBaseServiceHelper("cadm_dismissbill");

    /**
     * selectedProperties is the comma-separated field list to load; only bills whose id is in
     * pkIds are returned.
     */
    public DynamicObject[] getDismissBillById(String selectedProperties, List<Long> pkIds) {
        QFilter idFilter = new QFilter("id", QCP.in, pkIds);

        return DISMISS_BILL_REPOSITORY.query(selectedProperties, new QFilter[]{idFilter});
    }

    public DynamicObject[] getDismissBillInAppointByEmployee(List<Long> employeeIds) {
        QFilter statusFilter = new QFilter("appointstatus", QCP.equals, AppointStatusEnum.ING_APPOINT.getVal());
        // Combined with the status filter, only bills still in appointment are returned.
        QFilter employeeFilter = new QFilter("employee", QCP.in, employeeIds);
        return DISMISS_BILL_REPOSITORY.query("id,billno,appointstatus,dposition,djob,dstandardposition,employee,applykind,dismisstenure", new QFilter[]{statusFilter, employeeFilter});
    }

    /**
     * Hands the whole array to the helper in one call, so every bill is written together.
     */
    public void updateData(DynamicObject[] dataEntities) {
        DISMISS_BILL_REPOSITORY.updateDatas(dataEntities);
    }

    /**
     * 免职单批量更新
     * @param dismissBills 免职单
     * @return 更新结果
     */
    public Object[] updateBatch(List<DynamicObject> dismissBills) {
        // The array is sized to the list, so toArray fills it in place.
        DynamicObject[] dismissDynamics = dismissBills.toArray(new DynamicObject[dismissBills.size()]);
        // 更新并保存免职单
        return DISMISS_BILL_REPOSITORY.update(dismissDynamics);
    }

    /**
     * The apply kind filter keeps only dismissal bills, and the person filter matches on the
     * linked person's id. A null or empty statusList adds no status filter, so that person's
     * dismissal bills in every appointment status are returned.
     */
    public DynamicObject[] queryDismissBillsByStatus(String selectProperties, List<String> statusList, Long personId) {
        List<QFilter> filters = new ArrayList<>();
        QFilter applyKindFilter = new QFilter("applykind", QCP.equals, ApplyKindEnum.DISMISS.getNumber());
        QFilter personIdFilter = new QFilter("person.id", QCP.equals, personId);

        filters.add(applyKindFilter);
        filters.add(personIdFilter);
        if (!CollectionUtils.isEmpty(statusList)) {
            QFilter statusFilter = new QFilter("appointstatus", QCP.in, statusList);
            filters.add(statusFilter);
        }

        return DISMISS_BILL_REPOSITORY.query(selectProperties,
                filters.toArray(new QFilter[0]));
    }

}
