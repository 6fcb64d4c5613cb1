/*
 * Tests batchTerminateAppointBill and terminateAppoint. In the first test, two nominate bills
 * share the six forms' triggered bills, each with a handler and a workflow task, and a third bill
 * has only an untriggered one. Collaboration rows hang off the review and examine bills.
 * Termination is expected to end the triggered bills, close the collaborations, record a reason on
 * the tasks and send stop messages. The second test checks the fields terminateAppoint sets on the
 * nominate bill.
 */
package kd.tdc.cadm.bussiness.appoint;

import static kd.tdc.cadm.bussiness.HostRows.load;
import static kd.tdc.cadm.bussiness.HostRows.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;

/** Terminating appointments ends their activity bills, collaborations and workflow tasks. */
public class TerminateAppointTest extends AppointFlow {

    @Test
    public void terminationEndsEveryKindOfActivityAndTellsEveryone() {
        long first = save("cadm_nominatebill", "nominateper", 5001L, "terminationidea", "reason A");
        long second = save("cadm_nominatebill", "nominateper", 5002L, "terminationidea", "reason B");
        long noActivity = save("cadm_nominatebill", "nominateper", 5003L);
        List<Long> ids = new ArrayList<>();
        List<String> told = new ArrayList<>();
        for (int i = 0; i < FORMS.size(); i++) {
            // Even form indexes go to the first bill and odd ones to the second.
            long nominateId = i % 2 == 0 ? first : second;
            ids.add(activityBill(i, nominateId, TRIGGERED, 2000L + i, 7000L + i));
            task(7000L + i, nominateId, i);
            // Each handler 2000 + i should receive one "cadm_stop" message.
            told.add("cadm_stop[" + (2000L + i) + "]");
        }
        // Instance 0 means no task; this bill is expected to stay untriggered.
        long untriggered = activityBill(0, noActivity, NOT_TRIGGER, 2999L, 0L);
        // The help bill hangs off the review bill (index 1), and the cooperation row hangs off the
        // examine bill (index 2).
        long help = save("cadm_reviewhelpbill", "review", ids.get(1), "cooperater", 6001L, "coopstatus", "10");
        long coop = save("cadm_examinecooperate", "examinebill", ids.get(2), "handler", 6002L, "coopstatus", "10");

        service.batchTerminateAppointBill(new DynamicObject[]{load("cadm_nominatebill", first),
                load("cadm_nominatebill", second), load("cadm_nominatebill", noActivity)});

        for (int i = 0; i < FORMS.size(); i++) {
            // Status and billstatus are joined into one string, so each bill should read "80F".
            assertEquals(FORMS.get(i), TERMINATED + "F", status(i, ids.get(i))
                    + load(FORMS.get(i), ids.get(i)).getString("billstatus"));
            // Every task, including those bound to the second bill, is expected to carry "reason
            // A".
            assertEquals("reason A", bills("cadm_actvtask", "instanceid", 7000L + i)[0].getString("terminatereason"));
        }
        assertEquals(NOT_TRIGGER, status(0, untriggered));
        assertEquals("30", load("cadm_reviewhelpbill", help).getString("coopstatus"));
        assertEquals("30", load("cadm_examinecooperate", coop).getString("coopstatus"));
        // Collaborators get their own templates, and each nominateper is told, including 5003
        // whose bill had no triggered activity.
        told.addAll(Arrays.asList("cadm_pyzz[6001]", "cadm_stopexam[6002]", "cadm_stop[5001]", "cadm_stop[5002]",
                "cadm_stop[5003]"));
        // Sizes are compared before the sets, so a duplicated or missing message still fails.
        assertEquals(told.size(), sent().size());
        assertEquals(new HashSet<>(told), new HashSet<>(sent()));
    }

    @Test
    public void terminateAppointSetsStatusesDatesAndSourceVersions() {
        long position = save("hbpm_positionhr", "sourcevid", 111L);
        long withReason = save("cadm_nominatebill", "aposition", position, "dposition", position);
        long keepsReason = save("cadm_nominatebill", "terminationidea", "old");
        // Taken before the calls, so terminatedate must fall on or after it.
        long before = System.currentTimeMillis();

        service.terminateAppoint(new DynamicObject[]{load("cadm_nominatebill", withReason)}, "new", 9L);
        // An empty reason must leave the existing termination idea in place.
        service.terminateAppoint(new DynamicObject[]{load("cadm_nominatebill", keepsReason)}, "", 9L);

        DynamicObject bill = load("cadm_nominatebill", withReason);
        // Expected: statuses "40", the reason, terminator 9, bill and audit status "F", and both
        // positions replaced by their source version 111.
        assertEquals(Arrays.asList("40", "40", "new", 9L, "F", "F", 111L, 111L), Arrays.asList(
                bill.getString("appointstatus"), bill.getString("nominatestatus"), bill.getString("terminationidea"),
                bill.getLong("terminater_id"), bill.getString("billstatus"), bill.getString("auditstatus"),
                bill.getLong("aposition_id"), bill.getLong("dposition_id")));
        assertTrue(bill.getDate("terminatedate").getTime() >= before);
        // The finish time is expected to equal the terminate date.
        assertEquals(bill.getDate("terminatedate"), bill.getDate("appointfinishedtime"));
        assertEquals("old", load("cadm_nominatebill", keepsReason).getString("terminationidea"));
    }
}
