/*
 * Tests how the nominate service handles appointments whose end date has passed, and how it
 * maintains appoint/remove relation rows. In the extension path, a dismissed tenure is closed and
 * a new one is opened for the bill. In the relation path, the service reads the bill's appoint
 * records and its release bill. Each test saves rows through HostRows into the store that
 * AppointFlow resets before every test, calls one service method, and reads rows back with the
 * bills and relation helpers. relationBill seeds a cadre parameter switch and a release status,
 * and these two values decide what the relation step is expected to write.
 */
package kd.tdc.cadm.bussiness.appoint;

import static kd.tdc.cadm.bussiness.HostRows.load;
import static kd.tdc.cadm.bussiness.HostRows.save;
import static kd.tdc.cadm.bussiness.appoint.CompleteAppointTest.SPECIAL_TYPE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.EntityStore;
import kd.tdc.cadm.bussiness.application.service.TenureApplicationService;

/** Extension appointments take effect; the appoint/remove relation follows the records. */
public class AppointEffectTest extends AppointFlow {

    /**
     * One day (86,400,000 ms) before the class loads, so this date is always in the past while the
     * tests run; the service copies it into several fields, and the assertions compare those
     * fields with it.
     */
    private static final Date YESTERDAY = new Date(System.currentTimeMillis() - 86_400_000L);
    /**
     * A fixed release time, so the dispatch date copied into the relation rows can be matched
     * exactly.
     */
    private static final Date RELEASED = new Date(1_000_000_000L);

    @Test
    public void extensionClosesTheOldTenureAndStartsTheNewOne() {
        // The old tenure has status "20" and an expedresult value, so the last assertion can show
        // that expedresult is not carried into the new tenure.
        long oldTenure = save("cadm_tenure", "employee", 3101L, "tenurestatus", "20", "apositiontype", "1",
                "expedresult", "pass");
        // This is the only bill meant to be waiting: appointment status 30, effect status 0 and a
        // past end date; its atenure and dismisstenure both point to the old tenure.
        long bill = save("cadm_nominatebill", "appointtype", SPECIAL_TYPE, "appointstatus", "30",
                "appointeffectstatus", "0", "appointenddate", YESTERDAY, "appointdate", YESTERDAY,
                "prepositivedate", new Date(), "atenure", oldTenure, "dismisstenure", oldTenure,
                "aposition", CompleteAppointTest.post(120L));
        // A decoy bill whose effect statuses are already "1"; the length check below expects
        // getAllWaitEffectBills to leave it out.
        save("cadm_nominatebill", "appointtype", SPECIAL_TYPE, "appointstatus", "30", "appointeffectstatus", "1",
                "dismisseffectstatus", "1");

        DynamicObject[] waiting = service.getAllWaitEffectBills("id");
        assertEquals(1, waiting.length);
        // The waiting bill was queried with only "id" selected, so continueAppointEffect must read
        // every other field it needs itself; 3101 is the employee.
        service.continueAppointEffect(waiting[0], 3101L);

        DynamicObject closed = load("cadm_tenure", oldTenure);
        assertEquals(Arrays.asList("30", YESTERDAY), Arrays.asList(closed.getString("tenurestatus"), closed.getDate("realenddate")));
        DynamicObject started = bills("cadm_tenure", "appoint", bill)[0];
        // Expected values: tenure and positive status "10", real start equal to appointdate,
        // employee 3101, and position 120, which is the boid given to post(120) and not the
        // position row id.
        assertEquals(Arrays.asList("10", "10", YESTERDAY, 3101L, 120L), Arrays.asList(started.getString("tenurestatus"),
                started.getString("positivestatus"), started.getDate("realstartdate"), started.getLong("employee_id"),
                started.getLong("position_id")));
        // only the fields read from the old tenure are carried over
        assertEquals(Arrays.asList(null, ""), Arrays.asList(started.getDate("realenddate"), started.getString("expedresult")));
    }

    @Test
    public void extensionWithoutADismissedTenureStillStartsTheNewOne() {
        // This bill has an atenure but no dismisstenure; the service is still expected to open a
        // tenure.
        long bill = save("cadm_nominatebill", "appointtype", SPECIAL_TYPE, "appointenddate", YESTERDAY,
                "appointdate", YESTERDAY, "atenure", save("cadm_tenure", "employee", 3101L));

        service.continueAppointEffect(load("cadm_nominatebill", bill), 3101L);

        // Exactly one new tenure shows that the missing dismiss tenure neither stops nor doubles
        // the start.
        assertEquals(1, bills("cadm_tenure", "appoint", bill).length);
    }

    /** A completed bill with its dismiss and appoint records and a release bill in that status. */
    private static long relationBill(String applyKind, long appointType, String openCadm, String releaseStatus) {
        // The isopencadm parameter row is the switch: "tdc" lets relation maintenance write, while
        // "off" is expected to write nothing.
        save("hbss_cadreparam", "app", "hbss", "view", "15", "key", "isopencadm", "value", openCadm);
        long bill = save("cadm_nominatebill", "applykind", applyKind, "appointtype", appointType,
                "appointenddate", YESTERDAY, "dismisstenure", save("cadm_tenure", "depemp", 3301L));
        // The record with bizstatus "0" is the ended one and names the bill as its dismiss bill;
        // the record with bizstatus "1" names it as its appointment.
        save("tdcs_appointrecord", "bizstatus", "0", "dismissbillid", bill, "employee", 3101L);
        save("tdcs_appointrecord", "bizstatus", "1", "appointid", bill, "employee", 3101L, "appointdate", YESTERDAY);
        // The release status decides the dispatch info: "70" carries RELEASED and "F-9" into the
        // relations, and "20" carries none.
        save("cadm_appointrelease", "nominatebill", bill, "releasestatus", releaseStatus, "releasetime", RELEASED,
                "relsfilenum", "F-9");
        return bill;
    }

    /** The relation row of the bill's record found by recordKey, or null. */
    private static DynamicObject relation(long bill, String recordKey) {
        // Takes the first record whose recordKey field holds the bill; with no such record the [0]
        // access throws.
        long record = bills("tdcs_appointrecord", recordKey, bill)[0].getLong("id");
        DynamicObject[] rels = bills("hrpi_appointremoverel", "appointrecord", record);
        return rels.length == 0 ? null : rels[0];
    }

    /**
     * The four dismiss-side columns in a fixed order, so one list comparison checks them all.
     */
    private static List<Object> dismissSide(DynamicObject rel) {
        return Arrays.asList(rel.getDate("dismissdate"), rel.getLong("dismisstype_id"), rel.getDate("dismissdispatchdate"),
                rel.getString("dismissdispatchnumber"));
    }

    @Test
    public void appointUpdatesTheDismissSideAndInsertsTheAppointSideWithDispatchInfo() {
        long bill = relationBill("1", 77L, "tdc", "70");

        service.maintainAppointRemoveRel(bill);

        // Dismiss side expected: dismiss date equals appointenddate, dismiss type equals the
        // bill's appointtype, and dispatch date and number come from the release bill.
        assertEquals(Arrays.asList(YESTERDAY, 77L, RELEASED, "F-9"), dismissSide(relation(bill, "dismissbillid")));
        DynamicObject appointed = relation(bill, "appointid");
        assertEquals(Arrays.asList(3101L, RELEASED, "F-9"), Arrays.asList(appointed.getLong("employee_id"),
                appointed.getDate("appointdispatchdate"), appointed.getString("appointdispatchnumber")));
    }

    @Test
    public void appointWithoutAnAppointRecordStillUpdatesTheDismissSide() {
        // Runs for both an ordinary type and the special type; clearing appointid leaves the
        // dismiss record as the only record tied to the bill.
        for (long type : new long[]{77L, SPECIAL_TYPE}) {
            long bill = relationBill("1", type, "tdc", "70");
            DynamicObject appointRecord = bills("tdcs_appointrecord", "appointid", bill)[0];
            appointRecord.set("appointid", 0L);
            // Saved straight to the store so the service reads the cleared link.
            EntityStore.get().save(appointRecord);

            service.maintainAppointRemoveRel(bill);

            assertEquals(Arrays.asList(YESTERDAY, type, RELEASED, "F-9"), dismissSide(relation(bill, "dismissbillid")));
        }
    }

    @Test
    public void reappointmentLinksOldAndNewRecordsInOneCall() {
        long bill = relationBill("1", SPECIAL_TYPE, "tdc", "70");

        service.maintainAppointRemoveRel(bill);

        assertEquals(Arrays.asList(YESTERDAY, SPECIAL_TYPE, RELEASED, "F-9"), dismissSide(relation(bill, "dismissbillid")));
        DynamicObject renewed = relation(bill, "appointid");
        // For the special type, the renewed relation carries the appoint date and dispatch date
        // but no dismiss date.
        assertEquals(Arrays.asList(YESTERDAY, RELEASED, null), Arrays.asList(renewed.getDate("appointdate"),
                renewed.getDate("appointdispatchdate"), renewed.getDate("dismissdate")));
    }

    @Test
    public void reAppointmentUpdateCarriesTheRelationOfTheNewTenure() {
        long bill = relationBill("1", SPECIAL_TYPE, "tdc", "70");
        // An employee-position relation for depemp 3302, the depemp of the new tenure set below.
        long rel = save("hrpi_empposorgrel", "depemp", 3302L, "startdate", new Date());
        DynamicObject nominate = load("cadm_nominatebill", bill);
        // The atenure is changed only in memory, so the assertion can pass only if the service
        // reads the tenure from the object it is passed.
        nominate.set("atenure", save("cadm_tenure", "depemp", 3302L));

        new TenureApplicationService().updateAppointRemoveRelByReAppointment(Arrays.asList(nominate));

        assertEquals(rel, relation(bill, "appointid").getLong("empposorgrel_id"));
    }

    @Test
    public void dismissOnlyUpdatesAndWithoutReleaseCarriesNoDispatch() {
        // applykind "2" is a dismissal, and release status "20" gives no dispatch info.
        long dismiss = relationBill("2", 77L, "tdc", "20");

        service.maintainAppointRemoveRel(dismiss);

        // Without a release in status "70", the dispatch date is null and the number is an empty
        // string.
        assertEquals(Arrays.asList(YESTERDAY, 77L, null, ""), dismissSide(relation(dismiss, "dismissbillid")));
        assertNull(relation(dismiss, "appointid"));
    }

    @Test
    public void switchedOffWritesNothing() {
        long bill = relationBill("1", 77L, "off", "70");

        service.maintainAppointRemoveRel(bill);

        assertNull(relation(bill, "dismissbillid"));
        assertNull(relation(bill, "appointid"));
    }
}
