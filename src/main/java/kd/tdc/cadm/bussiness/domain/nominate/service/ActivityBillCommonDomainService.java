package kd.tdc.cadm.bussiness.domain.nominate.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 活动单据通用领域服务: the handler field (multi-select of bos_user) shared by the activity bills.
 */
public class ActivityBillCommonDomainService {

    private static final String HANDLER = "handler";

    /**
     * 设置活动单据经办人, replacing the handlers the bill had.
     *
     * @param bill    活动单据
     * @param userIds 经办人id集合
     */
    public void setActivityBillHandler(DynamicObject bill, List<Long> userIds) {
        DynamicObjectCollection handlers = bill.getDynamicObjectCollection(HANDLER);
        handlers.clear();
        for (Long userId : userIds) {
            DynamicObject row = handlers.addNew();
            row.set("fbasedataid", userId);
        }
    }

    /**
     * 获取活动单据经办人id
     *
     * @param bill     活动单据
     * @param fieldKey 多选基础资料字段
     * @return 经办人id集合, empty when none
     */
    public List<Long> getActivityHandlerIds(DynamicObject bill, String fieldKey) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(fieldKey);
        List<Long> userIds = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            userIds.add(row.getLong("fbasedataid_id"));
        }
        return userIds;
    }
}
