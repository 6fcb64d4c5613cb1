/*
 * Keeps the arrangement history of an exped bill. Each new arrangement is saved as VALID.
 * terminationExpedHis then marks every other VALID record of that bill DISCARD, so afterwards no
 * VALID record remains except possibly the one whose id was passed. getLatestArrange reads the
 * history without a status filter.
 */
package kd.tdc.cadm.bussiness.domain.exped.entityservice;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.domain.exped.enums.ExpedHisStatusEnum;

/**
 * 探因方案安排流水 (cadm_expedarrangehis: expedbill, expedplan, status, creator, createtime,
 * modifier, modifytime). Each start of an examination round adds one record.
 */
public class ExpedArrangeHisEntityService {

    private static final HRBaseServiceHelper ARRANGE_HIS_REPOSITORY = new HRBaseServiceHelper("cadm_expedarrangehis");

    /**
     * 新增一条有效的安排记录
     *
     * @return the saved record, with its id
     */
    public DynamicObject saveByExpedBill(long expedId, long expedPlanId) {
        DynamicObject arrangeHis = ARRANGE_HIS_REPOSITORY.generateEmptyDynamicObject();
        arrangeHis.set("expedbill", expedId);
        arrangeHis.set("expedplan", expedPlanId);
        arrangeHis.set("status", ExpedHisStatusEnum.VALID.getNumber());
        // Only creator and createtime are stamped here; modifier and modifytime are left for
        // terminationExpedHis to set.
        arrangeHis.set("creator", RequestContext.get().getCurrUserId());
        arrangeHis.set("createtime", new Date());
        ARRANGE_HIS_REPOSITORY.saveOne(arrangeHis);
        return arrangeHis;
    }

    /**
     * 除当前安排记录外，该选勘单其余有效的安排记录置为废弃
     */
    public void terminationExpedHis(long expedId, long arrangeRecordId) {
        QFilter expedFilter = new QFilter("expedbill", "=", expedId);
        QFilter validFilter = new QFilter("status", "=", ExpedHisStatusEnum.VALID.getNumber());
        QFilter otherFilter = new QFilter("id", "!=", arrangeRecordId);
        DynamicObject[] arrangeHisArr = ARRANGE_HIS_REPOSITORY.query("id,status,modifier,modifytime",
                new QFilter[]{expedFilter, validFilter, otherFilter});
        // Returning early skips an update with no rows.
        if (arrangeHisArr.length == 0) {
            return;
        }
        // One user id and timestamp serve every record discarded in this call.
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        for (DynamicObject arrangeHis : arrangeHisArr) {
            arrangeHis.set("status", ExpedHisStatusEnum.DISCARD.getNumber());
            arrangeHis.set("modifier", userId);
            arrangeHis.set("modifytime", now);
        }
        ARRANGE_HIS_REPOSITORY.update(arrangeHisArr);
    }

    public DynamicObject getExpedArrangeHisById(String selectProperties, long id) {
        return ARRANGE_HIS_REPOSITORY.queryOne(selectProperties, id);
    }

    /**
     * 最新的安排记录，没有时返回null
     */
    public DynamicObject getLatestArrange(Long expedId) {
        // Sorted newest first with id as tie-breaker, so two records with the same createtime and
        // ids 5 and 8 yield 8. The record returned may be VALID or DISCARD.
        return ARRANGE_HIS_REPOSITORY.queryOne("id,expedplan,status,createtime",
                new QFilter[]{new QFilter("expedbill", "=", expedId)}, "createtime desc,id desc");
    }
}
