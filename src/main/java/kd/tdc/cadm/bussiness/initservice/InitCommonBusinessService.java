package kd.tdc.cadm.bussiness.initservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tdc.cadm.common.enums.PositionTypeEnum;

/**
 * 数据初始化公共业务校验
 */
public class InitCommonBusinessService {

    /**
     * 校验任职信息: the row's positiontype must be one of the position types, and the post field of
     * that type (position, job or standardposition) must be filled.
     *
     * @param row 初始化数据行
     * @return 错误信息, "" when the position info is consistent
     */
    public String validatePositionInfo(DynamicObject row) {
        String positionType = row.getString("positiontype");
        if (PositionTypeEnum.POSITION.getNumber().equals(positionType)) {
            return row.getDynamicObject("position") == null
                    ? ResManager.loadKDString("任职类型为岗位时，“岗位”不能为空。", "InitCommonBusinessService_1", "tdc-cadm-business")
                    : "";
        }
        if (PositionTypeEnum.JOB.getNumber().equals(positionType)) {
            return row.getDynamicObject("job") == null
                    ? ResManager.loadKDString("任职类型为职位时，“职位”不能为空。", "InitCommonBusinessService_2", "tdc-cadm-business")
                    : "";
        }
        if (PositionTypeEnum.STANDER_POSITION.getNumber().equals(positionType)) {
            return row.getDynamicObject("standardposition") == null
                    ? ResManager.loadKDString("任职类型为标准岗位时，“标准岗位”不能为空。", "InitCommonBusinessService_3", "tdc-cadm-business")
                    : "";
        }
        return ResManager.loadKDString("“任职类型”应为岗位、职位或标准岗位。", "InitCommonBusinessService_0", "tdc-cadm-business");
    }
}
