/*
 * Tests completeAppoint on appoint ("1") and dismiss ("2") bills, and checks the bill, appoint
 * records, relation rows and tenure it leaves, plus the messages from sendMessageByEndAppoint.
 * setUp builds an old and a new post, a dismiss tenure with its employee-position relation, and an
 * active record on the old post's source version. Each test bill then points at these rows.
 * Positions are saved as version/source pairs, so the expected ids show whether the service moved
 * from a version to its source version or to its boid.
 */
package kd.tdc.cadm.bussiness.appoint;

import static kd.tdc.cadm.bussiness.HostRows.load;
import static kd.tdc.cadm.bussiness.HostRows.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;

/** Completing an appointment settles the bill, the records and the relation rows; handlers are told. */
public class CompleteAppointTest extends AppointFlow {

    /**
     * Shared with AppointEffectTest; the tests here expect this type to get an appoint record but
     * no relational or dismiss-relation row.
     */
    static final long SPECIAL_TYPE = 1472625044948646912L;
    /**
     * One day after the epoch, a fixed plan end date that a dismiss bill is expected to copy into
     * the tenure.
     */
    private static final Date END = new Date(86_400_000L);

    private long oldPost;
    private long newPost;
    private long dismissTenure;
    private long oldRecord;

    @Before
    public void setUp() {
        oldPost = post(140L);
        newPost = post(120L);
        dismissTenure = save("cadm_tenure", "apositiontype", "1", "depemp", 3301L);
        save("hrpi_empposorgrel", "depemp", 3301L, "startdate", new Date());
        // The old record is active and holds the old post's source version; completion is expected
        // to find it this way and end it.
        oldRecord = save("tdcs_appointrecord", "employee", 3101L, "bizstatus", "1", "positiontype", "1",
                "position", load("hbpm_positionhr", oldPost).getLong("sourcevid"));
    }

    /** A position version whose source version (same boid) is in the store too. */
    static long post(long boid) {
        // Saves the source version first, then a version pointing to it; both share the boid, so
        // tests can tell row ids apart from boid 120 or 140.
        return save("hbpm_positionhr", "boid", boid, "sourcevid", save("hbpm_positionhr", "boid", boid));
    }

    private long bill(String applyKind, long appointType) {
        // Every bill built here moves employee 3101 from oldPost to newPost and ends dismissTenure
        // at END.
        return save("cadm_nominatebill", "applykind", applyKind, "appointtype", appointType, "employee", 3101L,
                "aposition", newPost, "dposition", oldPost, "dismisstenure", dismissTenure, "appointenddate", END);
    }

    @Test
    public void appointBillEndsOldRecordAddsNewOneAndWritesRelations() {
        long nominateId = bill("1", 77L);

        service.completeAppoint(nominateId);

        DynamicObject nominate = load("cadm_nominatebill", nominateId);
        long newPostSource = load("hbpm_positionhr", newPost).getLong("sourcevid");
        // Both statuses are expected to become "30", and aposition is expected to be replaced by
        // the new post's source version.
        assertEquals(Arrays.asList("30", "30", newPostSource), Arrays.asList(nominate.getString("appointstatus"),
                nominate.getString("nominatestatus"), nominate.getLong("aposition_id")));
        DynamicObject old = load("tdcs_appointrecord", oldRecord);
        // The old record ends: bizstatus "0", dismiss bill set to this bill, and dismiss type
        // taken from the appoint type 77.
        assertEquals(Arrays.asList("0", nominateId, 77L), Arrays.asList(old.getString("bizstatus"),
                old.getLong("dismissbillid"), old.getLong("dismisstype_id")));
        DynamicObject[] added = bills("tdcs_appointrecord", "appointid", nominateId);
        assertEquals(Arrays.asList(1, "1", newPostSource), Arrays.asList(added.length, added[0].getString("bizstatus"),
                added[0].getLong("position_id")));
        // The relational row stores boid 120 rather than a position row id.
        DynamicObject relation = bills("tdcs_relational", "appointid", nominateId)[0];
        assertEquals(Arrays.asList(3101L, 120L, "1"), Arrays.asList(relation.getLong("employee_id"),
                relation.getLong("position_id"), relation.getString("positiontype")));
        DynamicObject dismissRelation = bills("tdcs_dismissrelation", "dismissbillid", nominateId)[0];
        // The dismiss relation is expected to hold the old post's boid 140 and the
        // employee-position relation saved in setUp for depemp 3301.
        assertEquals(Arrays.asList(140L, bills("hrpi_empposorgrel", "depemp", 3301L)[0].getLong("id")),
                Arrays.asList(dismissRelation.getLong("position_id"), dismissRelation.getLong("empposrel_id")));
    }

    @Test
    public void dismissBillSetsTheTenureEndAndTheSpecialTypeWritesNoRelation() {
        long dismissId = bill("2", 77L);
        // The special-type bill has no dismiss tenure or end date.
        long special = save("cadm_nominatebill", "applykind", "1", "appointtype", SPECIAL_TYPE, "employee", 3101L,
                "aposition", newPost);

        service.completeAppoint(dismissId);
        service.completeAppoint(special);

        assertEquals(END, load("cadm_tenure", dismissTenure).getDate("planenddate"));
        assertEquals(dismissId, load("tdcs_appointrecord", oldRecord).getLong("dismissbillid"));
        // Expected counts: the dismiss bill adds no appoint record, and the special bill adds one
        // record but no relational or dismiss-relation row.
        assertEquals(Arrays.asList(0, 1, 0, 0), Arrays.asList(bills("tdcs_appointrecord", "appointid", dismissId).length,
                bills("tdcs_appointrecord", "appointid", special).length,
                bills("tdcs_relational", "appointid", special).length,
                bills("tdcs_dismissrelation", "dismissbillid", special).length));
    }

    @Test
    public void dismissRelationCarriesTheDismissSideOrganisation() {
        long dismissId = save("cadm_nominatebill", "applykind", "2", "appointtype", 77L, "employee", 3101L,
                "dposition", oldPost, "dadminorg", save("haos_adminorghr", "sourcevid", save("haos_adminorghr", "boid", 177L)));

        service.completeAppoint(dismissId);

        assertEquals(177L, bills("tdcs_dismissrelation", "dismissbillid", dismissId)[0].getLong("adminorg_id"));
    }

    @Test
    public void completionIsToldToTheHandlersOfEveryBoundActivity() {
        long nominateId = save("cadm_nominatebill", "billno", "NB-2");
        long review = activityBill(1, nominateId, "70", 2001L, 7001L);
        // The form-3 bill has no handler, so only the review handler 2001 should get a message.
        activityBill(3, nominateId, "70", 0L, 7003L);
        task(7001L, nominateId, 1);
        task(7003L, nominateId, 3);

        service.sendMessageByEndAppoint(nominateId);

        assertEquals(Arrays.asList("cadm_rmwc[2001]"), sent());
        // The message link opens the review bill by its form id and primary key.
        assertTrue(link(0).endsWith("?formId=cadm_reviewbill&formPkId=" + review));
    }
}
