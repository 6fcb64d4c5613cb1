/*
 * Reads and updates review help bills, the per-collaborator rows linked to a review bill through
 * review and to its cooperateentry row through cooperateentryid. Two methods push a value onto
 * every help bill of a key: updateReviewStatus copies the review bill's current status to all help
 * bills of that review, and updateSendMsgTime stamps all help bills of one cooperation row. The
 * remaining methods are thin queries and an update over the same repository.
 */
package kd.tdc.cadm.bussiness.domain.review.entityservice;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 评议协助单实体服务 (cadm_reviewhelpbill: review, cooperateentryid (the id of the review bill's
 * cooperateentry row it serves), nominatebill, cooperater, coopstatus, reviewstatus (the review
 * bill's status), sendmsgtime, modifier, modifytime).
 */
public class ReviewHelpBillEntityService {

    private static final HRBaseServiceHelper REVIEW_HELP_BILL_REPOSITORY = new HRBaseServiceHelper("cadm_reviewhelpbill");

    private static final HRBaseServiceHelper REVIEW_BILL_REPOSITORY = new HRBaseServiceHelper("cadm_reviewbill");

    /**
     * 根据评价单id判断评议协助单是否存在
     *
     * @param reviewBillId 评价单id
     * @return 存在与否
     */
    public boolean isExistsByReviewId(Long reviewBillId) {
        QFilter reviewFilter = new QFilter("review", "=", reviewBillId);
        // Only the id of one matching row is fetched; any non-null result means at least one help
        // bill points at the review.
        return REVIEW_HELP_BILL_REPOSITORY.queryOriginalOne("id", new QFilter[]{reviewFilter}) != null;
    }

    /**
     * 根据id查询评议协助单
     *
     * @param selectProperties 选择字段
     * @param pkIds            id集合
     * @return 评议协助单数组
     */
    public DynamicObject[] queryOriginalReviewHelpBillById(String selectProperties, List<Long> pkIds) {
        QFilter idFilter = new QFilter("id", "in", pkIds);
        return REVIEW_HELP_BILL_REPOSITORY.queryOriginalArray(selectProperties, new QFilter[]{idFilter});
    }

    /**
     * 评议协助单的评议状态同步为评价单当前的评议状态
     *
     * @param reviewBillId 评价单id
     */
    public void updateReviewStatus(Long reviewBillId) {
        DynamicObject reviewBill = REVIEW_BILL_REPOSITORY.queryOriginalOne("reviewstatus", reviewBillId);
        // A missing review bill leaves the help bills untouched instead of clearing their status.
        if (reviewBill == null) {
            return;
        }
        String reviewStatus = reviewBill.getString("reviewstatus");
        // Every help bill of the review is loaded with only id and reviewstatus, the one field
        // that is then overwritten.
        DynamicObject[] helpBills = REVIEW_HELP_BILL_REPOSITORY.query("id,reviewstatus",
                new QFilter[]{new QFilter("review", "=", reviewBillId)});
        for (DynamicObject helpBill : helpBills) {
            helpBill.set("reviewstatus", reviewStatus);
        }
        REVIEW_HELP_BILL_REPOSITORY.updateDatas(helpBills);
    }

    /**
     * 更新评价单协作分录对应的评议协助单的发送消息时间
     *
     * @param entryId 评价单协作分录id
     */
    public void updateSendMsgTime(Long entryId) {
        DynamicObject[] helpBills = REVIEW_HELP_BILL_REPOSITORY.query("id,sendmsgtime",
                new QFilter[]{new QFilter("cooperateentryid", "=", entryId)});
        // The time is taken once, so every help bill of the entry gets the same send time even
        // when the loop spans a clock tick.
        Date now = new Date();
        for (DynamicObject helpBill : helpBills) {
            helpBill.set("sendmsgtime", now);
        }
        REVIEW_HELP_BILL_REPOSITORY.updateDatas(helpBills);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return REVIEW_HELP_BILL_REPOSITORY.query(selectProperties, filters);
    }

    public void update(DynamicObject[] helpBills) {
        REVIEW_HELP_BILL_REPOSITORY.update(helpBills);
    }
}
