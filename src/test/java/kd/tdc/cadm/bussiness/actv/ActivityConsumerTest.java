/*
 * Tests `ActivityConsumer` with a review bill tied to activity 501, a 48-hour SLA and the
 * not-triggered status. An acker records each ack or deny in order. A delivered message names the
 * activity, process instance, nomination and bill form. The consumer triggers the matching bill
 * only when the workflow helper has approvers for the nomination. It then sets the handlers,
 * instance and deadline, sends one to-do message and acks. When there are no approvers, or no bill
 * matches the activity, it denies.
 */
package kd.tdc.cadm.bussiness.actv;

import static kd.tdc.cadm.bussiness.HostRows.ids;
import static kd.tdc.cadm.bussiness.HostRows.load;
import static kd.tdc.cadm.bussiness.HostRows.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MessageAcker;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.tdc.cadm.bussiness.HostRows;
import kd.tdc.cadm.bussiness.domain.review.enmus.ReviewStatusEnum;

/** A workflow message triggers the activity bill it names. */
public class ActivityConsumerTest {

    /**
     * Records "ack id" or "deny id" in call order, so one list comparison shows both the outcome
     * and that only one answer was given.
     */
    private final List<String> answers = new ArrayList<>();
    private final MessageAcker acker = new MessageAcker() {
        @Override
        public void ack(String messageId) {
            answers.add("ack " + messageId);
        }

        @Override
        public void deny(String messageId) {
            answers.add("deny " + messageId);
        }
    };
    private long nominateId;
    private long reviewId;

    @Before
    public void setUp() {
        HostRows.reset();
        nominateId = save("cadm_nominatebill", "billno", "NB-1");
        // `matchactv` 501 is what the delivered activity id has to match. `sla` 48 becomes a
        // deadline 48 hours later.
        reviewId = save("cadm_reviewbill", "billno", "RB-1", "nominatebill", nominateId, "matchactv", 501L,
                "sla", 48, "reviewstatus", ReviewStatusEnum.NOT_TRIGGER.getReviewStatus());
    }

    /**
     * Message id "m1" is what the acker records. The instance id 9001 is expected back on the
     * bill.
     */
    private void deliver(long activityId) {
        String message = "{\"activityId\":" + activityId + ",\"instanceId\":9001,\"bizBillId\":" + nominateId
                + ",\"bindBizKey\":\"cadm_reviewbill\"}";
        new ActivityConsumer().onMessage(message, "m1", false, acker);
    }

    @Test
    public void messageTriggersReviewBillSendsToDoAndAcks() {
        // Approvers are keyed by the nomination id as a string, and become both the bill's
        // handlers and the to-do recipients.
        WorkflowServiceHelper.setApprovers(String.valueOf(nominateId), Arrays.asList(2001L, 2002L));
        // Taken before delivery so the deadline can be measured from a time no later than the
        // trigger.
        long before = System.currentTimeMillis();

        deliver(501L);

        assertEquals(Arrays.asList("ack m1"), answers);
        DynamicObject bill = load("cadm_reviewbill", reviewId);
        assertEquals(ReviewStatusEnum.BE_REVIEW.getReviewStatus(), bill.getString("reviewstatus"));
        assertEquals("A", bill.getString("billstatus"));
        assertEquals(Arrays.asList(2001L, 2002L), ids(bill, "handler"));
        assertEquals(9001L, bill.getLong("instanceid"));
        // Whole hours, truncated. The 47–48 window tolerates the milliseconds between `before` and
        // the moment the deadline is computed.
        long hours = (bill.getDate("deadline").getTime() - before) / 3600_000L;
        assertTrue(hours >= 47 && hours <= 48);
        List<MessageInfo> messages = MessageCenterServiceHelper.getMessages();
        assertEquals(1, messages.size());
        MessageInfo toDo = messages.get(0);
        assertEquals("cadm_db", toDo.getTemplateNumber());
        assertEquals(Arrays.asList(2001L, 2002L), toDo.getUserIds());
        assertTrue(toDo.getContentUrl().endsWith("?formId=cadm_reviewbill&formPkId=" + reviewId));
    }

    @Test
    public void noApproverDeniesAndLeavesBillUntriggered() {
        // No approvers are set, so the bill must stay not-triggered and no message is sent.
        deliver(501L);

        assertEquals(Arrays.asList("deny m1"), answers);
        assertEquals(ReviewStatusEnum.NOT_TRIGGER.getReviewStatus(), load("cadm_reviewbill", reviewId).getString("reviewstatus"));
        assertTrue(MessageCenterServiceHelper.getMessages().isEmpty());
    }

    @Test
    public void noBillToTriggerDenies() {
        WorkflowServiceHelper.setApprovers(String.valueOf(nominateId), Arrays.asList(2001L));

        // Activity 502 matches no review bill, so the consumer denies even though approvers exist.
        deliver(502L);

        assertEquals(Arrays.asList("deny m1"), answers);
        assertTrue(MessageCenterServiceHelper.getMessages().isEmpty());
    }
}
