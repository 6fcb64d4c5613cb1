/*
 * Tests initActivityBillsByActivityService, which creates one untriggered bill for each activity
 * in a nominate bill's scheme, with the work done on the host's thread pool. submit saves and
 * reloads nominate bills, hands them over and waits for the pool before any query. The audit bill
 * also gets an audit scheme, chosen by cadm_ruleplan rows matched on scene and policy, with a
 * fixed scheme taken when no rule matches.
 */
package kd.tdc.cadm.bussiness.appoint;

import static kd.tdc.cadm.bussiness.HostRows.ids;
import static kd.tdc.cadm.bussiness.HostRows.load;
import static kd.tdc.cadm.bussiness.HostRows.row;
import static kd.tdc.cadm.bussiness.HostRows.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** A submitted nominate bill gets one untriggered bill per activity of its scheme. */
public class InitActivityBillsTest extends AppointFlow {

    /**
     * The single audit item's sourcevid is sourceVid + 100, so 801 yields item 901 in the
     * assertion.
     */
    private static long auditScheme(long id, long sourceVid) {
        DynamicObject scheme = row("cadm_auditscheme", "id", id, "enable", "1", "sourcevid", sourceVid);
        scheme.getDynamicObjectCollection("audititementry").addNew()
                .set("audititem", save("cadm_audititem", "sourcevid", sourceVid + 100));
        new HRBaseServiceHelper("cadm_auditscheme").saveOne(scheme);
        return scheme.getLong("id");
    }

    /** Submits one nominate bill per actvplanhis and waits for the host's pool; returns their ids. */
    private long[] submit(long... actvPlanHis) throws InterruptedException {
        DynamicObject[] nominateBills = new DynamicObject[actvPlanHis.length];
        for (int i = 0; i < actvPlanHis.length; i++) {
            // Each bill carries the same person and org but its own billno and actvplanhis, so the
            // results can be traced per bill.
            nominateBills[i] = load("cadm_nominatebill", save("cadm_nominatebill", "billno", "NB-" + i,
                    "person", 3001L, "org", 4001L, "applykind", "1", "actvplanhis", actvPlanHis[i]));
        }
        service.initActivityBillsByActivityService(nominateBills);
        // awaitIdle must return true within 10,000 ms; otherwise the queries could run before the
        // pool has written the bills.
        assertTrue(ThreadPools.awaitIdle(10_000));
        return Arrays.stream(nominateBills).mapToLong(bill -> bill.getLong("id")).toArray();
    }

    @Test
    public void everyActivityGetsAnUntriggeredBillAndTheAuditBillTheMatchedScheme() throws InterruptedException {
        // The rule matches the scene "S" and policy "P" that scheme() sets on every entry.
        save("cadm_ruleplan", "scene", "S", "policy", "P", "plan", auditScheme(0L, 801L), "priority", 1);
        long nominateId = submit(scheme())[0];

        for (int i = 0; i < FORMS.size(); i++) {
            DynamicObject[] made = bills(FORMS.get(i), "nominatebill", nominateId);
            assertEquals(FORMS.get(i), 1, made.length);
            // Each made bill is expected untriggered, bound to activity 600 + i, with billno,
            // person and org copied and sla 10 + i.
            assertEquals(Arrays.asList(NOT_TRIGGER, ACTIVITY + i, "NB-0", 3001L, 4001L, 10 + i),
                    Arrays.asList(made[0].getString(STATUS.get(i)), made[0].getLong("matchactv"),
                            made[0].getString("billno"), made[0].getLong("person_id"), made[0].getLong("org_id"),
                            made[0].getInt("sla")));
            assertTrue(ids(made[0], "handler").isEmpty());
        }
        DynamicObject audit = bills("cadm_appointaudit", "nominatebill", nominateId)[0];
        assertEquals(Arrays.asList(801L, 901L), Arrays.asList(audit.getLong("auditscheme_id"),
                audit.getLong("auditentry.audititem_id")));
    }

    @Test
    public void billsWithoutAReadableSchemeAreSkippedAndNoMatchingRuleTakesTheFallback() throws InterruptedException {
        auditScheme(1447677052990784512L, 802L);
        // Policy "OTHER" does not match "P", so the scheme with the fixed id above (sourcevid 802)
        // is the one expected.
        save("cadm_ruleplan", "scene", "S", "policy", "OTHER", "plan", auditScheme(0L, 801L));
        // actvplanhis 0 and 999 name no scheme row, so those two bills are expected to get no
        // activity bills.
        long[] nominateIds = submit(0L, 999L, scheme());

        for (String form : FORMS) {
            assertEquals(form, Arrays.asList(0, 0, 1), Arrays.asList(bills(form, "nominatebill", nominateIds[0]).length,
                    bills(form, "nominatebill", nominateIds[1]).length, bills(form, "nominatebill", nominateIds[2]).length));
        }
        assertEquals(802L, bills("cadm_appointaudit", "nominatebill", nominateIds[2])[0].getLong("auditscheme_id"));
    }
}
