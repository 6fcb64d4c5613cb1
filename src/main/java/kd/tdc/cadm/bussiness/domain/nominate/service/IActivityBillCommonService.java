package kd.tdc.cadm.bussiness.domain.nominate.service;

import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * The lifecycle every activity bill of a nominate bill goes through (audit, review, examination,
 * issue, publicity, release). The implementation is found by the activity's form id.
 */
public interface IActivityBillCommonService {

    /**
     * Makes (or reuses) the not-triggered activity bill of a submitted nominate bill.
     */
    DynamicObject initAfterSubmitNominateBill(DynamicObject nominateBill, long matchActivityId, List<Long> handlers, int sla);

    /**
     * Starts the activity bill when the workflow reaches the activity.
     */
    DynamicObject triggerBill(Long nominateId, Long activityId, Long instanceId, List<Long> approverIds);

    /**
     * Puts the nominate bill's activity bill back to not-triggered.
     */
    DynamicObject updatedToNotTrigger(Long nominateId);

    /**
     * Whether the nominate bill may be withdrawn, with the reason when it may not.
     */
    Tuple<Boolean, String> judgeEnableUnSubmit(Long nominateId);

    /**
     * Discards the activity bill after the nominate bill is withdrawn; item2 tells whether the
     * handlers must be told.
     */
    Tuple<DynamicObject, Boolean> updateAfterUnSubmitNominate(Long nominateId, Long activityId);

    /**
     * Terminates the activity bills of the nominate bills; returns the terminated bills that have
     * handlers.
     */
    List<DynamicObject> fireTerminateActivity(List<Long> appointBillIds);

    /**
     * The nominate bill's activity bill with its handlers.
     */
    DynamicObject queryActHandlerByNominateId(Long nominateId);
}
