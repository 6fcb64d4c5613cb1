/*
 * Runs the activity-bill lifecycle across the six kinds that AppointFlow lists in FORMS. Kind 0
 * uses the appoint audit service, 2 the examine service and 3 the issue service, as the rejection
 * test shows. Triggering is driven through `ActivityConsumer` messages. The rest goes through each
 * kind's service, cast to `IActivityBillCommonService`, and the nomination service: the withdrawal
 * check, batch withdrawal, rejection and reset to not-triggered. The form key is passed as the
 * assertion message in the loops, so a failure names the kind.
 */
package kd.tdc.cadm.bussiness.appoint;

import static kd.tdc.cadm.bussiness.HostRows.ids;
import static kd.tdc.cadm.bussiness.HostRows.load;
import static kd.tdc.cadm.bussiness.HostRows.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MessageAcker;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.actv.ActivityConsumer;
import kd.tdc.cadm.bussiness.domain.appointaudit.service.AppointAuditDomainService;
import kd.tdc.cadm.bussiness.domain.examine.service.ExamineBillDomainService;
import kd.tdc.cadm.bussiness.domain.issue.service.IssueBillDomainService;
import kd.tdc.cadm.bussiness.domain.nominate.service.IActivityBillCommonService;

/** Triggering for the five kinds beside the review bill (ActivityConsumerTest), the withdrawal check, withdrawal, rejection and reset to not-triggered. */
public class ActivityLifecycleTest extends AppointFlow {

    /**
     * Only acked message ids are kept. A deny adds nothing, so a denied kind shows up as a gap in
     * `acked`.
     */
    private final List<String> acked = new ArrayList<>();
    private final MessageAcker acker = new MessageAcker() {
        @Override
        public void ack(String messageId) {
            acked.add(messageId);
        }

        @Override
        public void deny(String messageId) {
        }
    };

    @Test
    public void everyOtherKindMovesToItsTriggeredStatus() {
        long nominateId = save("cadm_nominatebill", "billno", "NB-1");
        WorkflowServiceHelper.setApprovers(String.valueOf(nominateId), Arrays.asList(2001L));
        // Index 1 is the review bill, skipped here, which is why "m1" is missing from the ack list
        // at the end.
        for (int i = 0; i < FORMS.size(); i++) {
            if (FORMS.get(i).equals("cadm_reviewbill")) {
                continue;
            }
            long billId = activityBill(i, nominateId, NOT_TRIGGER, 0L, 0L);
            // The examine kind gets a cooperate row with status "10". With it, that kind is
            // expected to reach status "30" instead of TRIGGERED.
            if (i == 2) {
                save("cadm_examinecooperate", "examinebill", billId, "coopstatus", "10");
            }
            // Each kind gets its own activity id, instance id 7000+i and message id "m"+i, so the
            // task row and the ack can be matched to it.
            new ActivityConsumer().onMessage("{\"activityId\":" + (ACTIVITY + i) + ",\"instanceId\":"
                    + (7000 + i) + ",\"bizBillId\":" + nominateId + ",\"bindBizKey\":\"" + FORMS.get(i) + "\"}",
                    "m" + i, false, acker);

            DynamicObject bill = load(FORMS.get(i), billId);
            DynamicObject task = bills("cadm_actvtask", "instanceid", 7000L + i)[0];
            // The task row found by instance id must point back to this form and bill.
            assertEquals(FORMS.get(i), Arrays.asList(i == 2 ? "30" : TRIGGERED, 7000L + i, FORMS.get(i), billId),
                    Arrays.asList(status(i, billId), bill.getLong("instanceid"), task.getString("bindbizkey"),
                            task.getLong("bindbizid")));
            assertEquals(Arrays.asList(2001L), ids(bill, "handler"));
            // The link of the message behind the latest ack must open this bill.
            assertTrue(link(acked.size() - 1).endsWith("?formId=" + FORMS.get(i) + "&formPkId=" + billId));
        }
        assertEquals(Arrays.asList("m0", "m2", "m3", "m4", "m5"), acked);
    }

    private static IActivityBillCommonService kind(int i) {
        return (IActivityBillCommonService) ServiceFactory.getService(FORMS.get(i));
    }

    /**
     * Every such nomination has billno NB-1 and nominatestatus "30". Only the apply type and
     * appoint status vary.
     */
    private static long nominate(String applyType, String appointStatus) {
        return save("cadm_nominatebill", "billno", "NB-1", "applytype", applyType, "nominatestatus", "30",
                "appointstatus", appointStatus);
    }

    @Test
    public void withdrawalAllowedOnlyWhileAppointingAndActivityBillsOnlyWhenTriggered() {
        // Apply type "1" with appoint status "20" may be withdrawn. Appoint status "30" may not.
        // Apply type "2" is refused with a message naming the bill. An unknown id gives false with
        // a null detail.
        assertEquals("(true, (NB-1, ))", service.judgeEnableUnSubmit(nominate("1", "20")).toString());
        assertEquals(false, service.judgeEnableUnSubmit(nominate("1", "30")).item1);
        assertEquals("(false, (NB-1, 快速提名单不能撤销))", service.judgeEnableUnSubmit(nominate("2", "20")).toString());
        assertEquals("(false, null)", service.judgeEnableUnSubmit(424242L).toString());
        for (int i = 0; i < FORMS.size(); i++) {
            // Each kind gets a triggered bill and an untriggered bill on separate nominations, so
            // each check sees exactly one bill.
            activityBill(i, 1000L + i, TRIGGERED, 0L, 0L);
            activityBill(i, 1100L + i, NOT_TRIGGER, 0L, 0L);

            assertEquals(FORMS.get(i), "(true, )", kind(i).judgeEnableUnSubmit(1000L + i).toString());
            assertTrue(FORMS.get(i), kind(i).judgeEnableUnSubmit(1100L + i).toString().startsWith("(false, 操作失败。仅可撤销"));
            // A nomination with no bill of this kind is also refused.
            assertEquals(FORMS.get(i), false, kind(i).judgeEnableUnSubmit(424242L).item1);
        }
    }

    @Test
    public void afterAResubmissionTheLiveBillIsCheckedAndResetNotTheDeletedOne() {
        for (int i = 0; i < FORMS.size(); i++) {
            // The deleted bill is saved first on the same nomination, so both the check and the
            // reset have to pick the live one over it.
            activityBill(i, 1200L + i, DEL, 0L, 0L);
            long live = activityBill(i, 1200L + i, TRIGGERED, 0L, 0L);

            assertEquals(FORMS.get(i), "(true, )", kind(i).judgeEnableUnSubmit(1200L + i).toString());
            assertEquals(FORMS.get(i), live, kind(i).updatedToNotTrigger(1200L + i).getLong("id"));
        }
    }

    @Test
    public void withdrawalDeletesTriggeredBillsTellsHandlersAndEndsTheirTasks() {
        long nominateId = save("cadm_nominatebill", "billno", "NB-1", "actvplanhis", scheme());
        // References plan history 999L, and this nomination is expected to count toward `allSize`
        // but not `successSize`.
        long unreadable = save("cadm_nominatebill", "billno", "NB-2", "actvplanhis", 999L);
        List<Long> ids = new ArrayList<>();
        List<String> told = new ArrayList<>();
        for (int i = 0; i < FORMS.size(); i++) {
            // Kind 0 stays not-triggered with no instance. The others are triggered with instance
            // 7000+i. The fourth argument is the user the withdrawal message is expected to reach,
            // as the `cadm_cx` entries show.
            ids.add(activityBill(i, nominateId, i == 0 ? NOT_TRIGGER : TRIGGERED, 2000L + i, i == 0 ? 0L : 7000L + i));
            task(7000L + i, nominateId, i);
            told.add("cadm_cx[" + (2000L + i) + "]");
        }

        Map<String, Object> result = service.batchUnSubmitAppointBill(new DynamicObject[]{
                load("cadm_nominatebill", nominateId), load("cadm_nominatebill", unreadable)});

        // 2 nominations passed, 1 withdrawn.
        assertEquals(Arrays.asList(2, 1), Arrays.asList(result.get("allSize"), result.get("successSize")));
        for (int i = 0; i < FORMS.size(); i++) {
            assertEquals(FORMS.get(i), i == 0 ? NOT_TRIGGER : DEL, status(i, ids.get(i)));
            // The task of the untriggered kind 0 ends in status "1" and every other kind's task in
            // "2".
            assertEquals(i == 0 ? "1" : "2", bills("cadm_actvtask", "instanceid", 7000L + i)[0].getString("taskstatus"));
        }
        // Kind 0 was never triggered, so its user is left out of the messages.
        assertEquals(told.subList(1, FORMS.size()), sent());
        assertEquals("", link(0));
    }

    @Test
    public void rejectionSendsNominateBillBackAndActivityBillsToNotTriggered() {
        long nominateId = nominate("1", "20");
        // A rejected nomination is expected back at appoint status "10" and nominate status "20",
        // with bill and audit status "A".
        service.beRejected(Arrays.asList(nominateId));
        DynamicObject bill = load("cadm_nominatebill", nominateId);
        assertEquals(Arrays.asList("10", "20", "A", "A"), Arrays.asList(bill.getString("appointstatus"),
                bill.getString("nominatestatus"), bill.getString("billstatus"), bill.getString("auditstatus")));

        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < FORMS.size(); i++) {
            ids.add(activityBill(i, nominateId, TRIGGERED, 0L, 0L));
        }
        // Kinds 0, 2 and 3 are rejected through their own domain services. Kinds 1, 4 and 5 are
        // reset by nomination id, and the reset must return the bill made here.
        ServiceFactory.getService(AppointAuditDomainService.class).rejectBill(new DynamicObject[]{load(FORMS.get(0), ids.get(0))});
        ServiceFactory.getService(ExamineBillDomainService.class).rejectBill(new DynamicObject[]{load(FORMS.get(2), ids.get(2))});
        ServiceFactory.getService(IssueBillDomainService.class).rejectBill(new DynamicObject[]{load(FORMS.get(3), ids.get(3))});
        for (int i : new int[]{1, 4, 5}) {
            assertEquals(ids.get(i).longValue(), kind(i).updatedToNotTrigger(nominateId).getLong("id"));
        }
        // Both routes must leave all six kinds not-triggered.
        for (int i = 0; i < FORMS.size(); i++) {
            assertEquals(FORMS.get(i), NOT_TRIGGER, status(i, ids.get(i)));
        }
    }
}
