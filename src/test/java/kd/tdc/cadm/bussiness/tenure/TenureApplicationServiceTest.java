/*
 * Checks two TenureApplicationService tasks against rows written with HostRows.save.
 * generateTenure should build tenures from unpulled tdcs_relational rows only when the cadre
 * module is on and the licence check in CertHandleService admits the people. That check is
 * observed through a java.util.logging handler attached to its class logger in setUp and removed
 * in tearDown. pullDismissRelationDataToInvalidTenure should set matching tenures to LEAVE with
 * the relation's end date, mark dismiss relations pulled and their bills effective, and undo
 * everything if a write fails. params writes the switches that steer both tasks, and dismissRows
 * builds the fixture that assertTenures reads through the tenures, bills and ends fields.
 */
package kd.tdc.cadm.bussiness.tenure;

import static kd.tdc.cadm.bussiness.HostRows.load;
import static kd.tdc.cadm.bussiness.HostRows.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.orm.store.EntityStore;
import kd.tdc.cadm.bussiness.HostRows;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.TenureApplicationService;
import kd.tdc.cadm.bussiness.domain.tenure.enums.TenureStatusEnum;
import kd.tdc.cadm.bussiness.license.CertHandleService;
import kd.tdc.cadm.common.enums.CadreParamEnum;
import kd.tdc.cadm.common.enums.PositionTypeEnum;
import kd.tdc.tdcs.common.perchange.ChangeTypeEnum;

/** Tenures built from pulled appointment relations and closed from dismiss relations. */
public class TenureApplicationServiceTest {

    private static final String ASSUME = TenureStatusEnum.ASSUME.getNumber();
    private static final String LEAVE = TenureStatusEnum.LEAVE.getNumber();
    /**
     * One day before the test class loads, so dates built from it are already past when the tasks
     * compare them with the current time.
     */
    private static final Date PAST = new Date(System.currentTimeMillis() - 86_400_000L);

    /**
     * Messages published to the licence service's logger while certHandler is attached.
     */
    private final List<String> certLog = new ArrayList<>();
    private final Handler certHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            certLog.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    private final TenureApplicationService service = ServiceFactory.getService(TenureApplicationService.class);

    @Before
    public void setUp() {
        HostRows.reset();
        Logger.getLogger(CertHandleService.class.getName()).addHandler(certHandler);
    }

    @After
    public void tearDown() {
        Logger.getLogger(CertHandleService.class.getName()).removeHandler(certHandler);
    }

    /**
     * Writes four switches as cadreparam rows. isopencadm (app hbss, view 15) holds the TDC number
     * when open and "off" otherwise; istenure comes from the argument; the create and expire
     * tenure switches are always false.
     */
    private static void params(boolean open, boolean isTenure) {
        save("hbss_cadreparam", "app", "hbss", "view", "15", "key", "isopencadm", "value",
                open ? CadreParamEnum.TDC.getNumber() : "off");
        save("hbss_cadreparam", "app", "cadm", "view", "34", "key", "istenure", "value", isTenure);
        save("hbss_cadreparam", "app", "cadm", "view", "34", "key", "iscreatetenure", "value", false);
        save("hbss_cadreparam", "app", "cadm", "view", "34", "key", "isexpiretenure", "value", false);
    }

    /** A relation of a new employee whose emp-pos-org relation is complete enough to build a tenure. */
    private static long appointRelation() {
        // Builds person -> employee -> emp-pos-org relation with a position, an admin org, the
        // POSITION type, a start date a day ago and an end date a day ahead, so the relation is
        // current on the day of the run.
        long person = save("hrpi_person", "name", "Li");
        long employee = save("hrpi_employee", "person", person);
        long position = save("hbpm_positionhr", "name", "Head");
        long empPosRel = save("hrpi_empposorgrel", "person", person, "employee", employee, "position", position,
                "adminorg", save("haos_adminorghr", "name", "Dept"), "startdate", PAST, "enddate", new Date(System.currentTimeMillis() + 86_400_000L),
                "apositiontype", PositionTypeEnum.POSITION.getNumber());
        // ispull false marks the relation as not yet taken by generateTenure.
        return save("tdcs_relational", "employee", employee, "position", position, "empposrel", empPosRel,
                "positiontype", PositionTypeEnum.POSITION.getNumber(), "ispull", false);
    }

    /** Runs generateTenure on one unpulled relation and checks that no tenure is built and the relation stays unpulled. */
    private void generateTenureBuildsNothing(boolean moduleOpen) {
        params(moduleOpen, false);
        long relation = appointRelation();

        service.generateTenure();

        // When the task stops before building, neither a tenure nor the pulled flag may be
        // written.
        assertEquals(0, service.queryAllOriginalTenure().length);
        assertFalse(load("tdcs_relational", relation).getBoolean("ispull"));
    }

    @Test
    public void generateTenureIsRefusedByTheLicence() {
        generateTenureBuildsNothing(true);
        // With the module open the run reaches the licence check, whose refusal of the one person
        // is logged. The whole log is the failure message so a mismatch shows what was logged.
        assertTrue(certLog.toString(), certLog.stream().anyMatch(m -> m.startsWith("cert check refused 1 person")));
    }

    @Test(expected = IllegalStateException.class)
    public void generateTenureStopsWhenTheLicenceRefusesNamingNobody() {
        params(true, false);
        // No employee, so the licence is asked about nobody and its refusal names nobody.
        save("tdcs_relational", "empposrel", 1L, "ispull", false);

        // Expected to throw IllegalStateException here rather than just logging a refusal.
        service.generateTenure();
    }

    @Test
    public void generateTenureDoesNothingWhileTheModuleIsClosed() {
        generateTenureBuildsNothing(false);
        // With the module closed the task returns before the licence check, so nothing reaches the
        // log.
        assertTrue(certLog.isEmpty());
    }

    // ---------------------------------------- pullDismissRelationDataToInvalidTenure

    private long turnover;
    /**
     * Fixture ids written by dismissRows. tenures holds employee 1's two tenures, then employee
     * 2's on P and on Q; ends holds the end dates expected on the first three tenures.
     */
    private long other;
    private long[] tenures;
    private long[] bills;
    private Date[] ends;

    /**
     * Employee 1 leaves (TURNOVER) with two open tenures; employee 2 is dismissed from post P of two.
     * Both relations carry a dismiss bill whose appointenddate has passed when withBills.
     */
    private void dismissRows(boolean withBills) {
        // End dates one, two and three seconds before PAST, all different so each closed tenure
        // can be matched to the relation it came from.
        ends = new Date[]{new Date(PAST.getTime() - 1000L), new Date(PAST.getTime() - 2000L), new Date(PAST.getTime() - 3000L)};
        long employee = save("hrpi_employee", "name", "E1");
        long employee2 = save("hrpi_employee", "name", "E2");
        long depemp1 = save("hrpi_depemp", "employee", employee);
        // Both depemp rows belong to employee 1, giving the leaver two employment relations and
        // two open tenures.
        long depemp2 = save("hrpi_depemp", "employee", employee);
        long rel1 = save("hrpi_empposorgrel", "employee", employee, "depemp", depemp1, "enddate", ends[0]);
        save("hrpi_empposorgrel", "employee", employee, "depemp", depemp2, "enddate", ends[1]);
        long post = save("hbpm_positionhr", "name", "P");
        long otherPost = save("hbpm_positionhr", "name", "Q");
        long rel2 = save("hrpi_empposorgrel", "employee", employee2, "position", post, "enddate", ends[2],
                "apositiontype", PositionTypeEnum.POSITION.getNumber());
        // The fourth tenure is on post Q, which no dismiss relation names, so every test expects
        // it to stay ASSUME.
        tenures = new long[]{
                save("cadm_tenure", "employee", employee, "depemp", depemp1, "tenurestatus", ASSUME),
                save("cadm_tenure", "employee", employee, "depemp", depemp2, "tenurestatus", TenureStatusEnum.PROBATION.getNumber()),
                save("cadm_tenure", "employee", employee2, "position", post, "tenurestatus", ASSUME),
                save("cadm_tenure", "employee", employee2, "position", otherPost, "tenurestatus", ASSUME)};
        bills = new long[]{save("cadm_dismissbill", "appointenddate", PAST), save("cadm_dismissbill", "appointenddate", PAST)};
        // The TURNOVER relation names only employee 1's first emp-pos-org relation. Both of
        // employee 1's tenures are still expected to close, each with its own relation's end date
        // (ends[0] and ends[1]).
        turnover = save("tdcs_dismissrelation", "employee", employee, "empposrel", rel1, "ispull", false,
                "dismissbillid", withBills ? bills[0] : 0L, "variationtypeid", ChangeTypeEnum.TURNOVER.getNumber());
        // variationtypeid 0 is not TURNOVER, so only employee 2's tenure on the named post P
        // should close. Without bills the dismissbillid is 0.
        other = save("tdcs_dismissrelation", "employee", employee2, "empposrel", rel2, "position", post, "ispull", false,
                "dismissbillid", withBills ? bills[1] : 0L, "variationtypeid", 0L);
    }

    private void assertTenures(String... statuses) {
        for (int i = 0; i < statuses.length; i++) {
            // Checks statuses in the order of tenures; passing fewer checks only a prefix. The
            // index in the message names the tenure that differs.
            assertEquals("tenure " + i, statuses[i], load("cadm_tenure", tenures[i]).getString("tenurestatus"));
        }
    }

    @Test
    public void dismissRelationsCloseTenuresAndMarkBillsEffective() {
        params(true, true);
        dismissRows(true);

        service.pullDismissRelationDataToInvalidTenure();

        assertTenures(LEAVE, LEAVE, LEAVE, ASSUME);
        for (int i = 0; i < 3; i++) {
            assertEquals(ends[i], load("cadm_tenure", tenures[i]).getDate("realenddate"));
        }
        assertTrue(load("tdcs_dismissrelation", turnover).getBoolean("ispull"));
        assertTrue(load("tdcs_dismissrelation", other).getBoolean("ispull"));
        for (long bill : bills) {
            // Both bills are expected to be marked "1" for both the dismissal and the appointment
            // effect status.
            assertEquals("1", load("cadm_dismissbill", bill).getString("dismisseffectstatus"));
            assertEquals("1", load("cadm_dismissbill", bill).getString("appointeffectstatus"));
        }
    }

    @Test
    public void anUnsetExpireSwitchCountsAsOff() {
        // Unlike params, no iscreatetenure or isexpiretenure row is saved; the result must match
        // the run where isexpiretenure is false.
        save("hbss_cadreparam", "app", "hbss", "view", "15", "key", "isopencadm", "value", CadreParamEnum.TDC.getNumber());
        save("hbss_cadreparam", "app", "cadm", "view", "34", "key", "istenure", "value", true);
        dismissRows(true);

        service.pullDismissRelationDataToInvalidTenure();

        assertTenures(LEAVE, LEAVE, LEAVE, ASSUME);
    }

    @Test
    public void withIsTenureOffRelationsWithoutBillsCloseTenures() {
        // istenure is off and the relations carry no bill (id 0); the relations alone are expected
        // to close the tenures.
        params(true, false);
        dismissRows(false);
        // an open relation of the leaver (no end date) must not stop the pull
        save("hrpi_empposorgrel", "employee", load("tdcs_dismissrelation", turnover).getLong("employee_id"));

        service.pullDismissRelationDataToInvalidTenure();

        assertTenures(LEAVE, LEAVE, LEAVE, ASSUME);
        assertTrue(load("tdcs_dismissrelation", other).getBoolean("ispull"));
    }

    @Test
    public void aRelationWaitsUnpulledUntilItsDismissBillIsDue() {
        params(true, true);
        dismissRows(true);
        // Saves bill 2 again under its id with an end date five days ahead, so the relation naming
        // it is not yet due.
        save("cadm_dismissbill", "id", bills[1], "appointenddate", new Date(System.currentTimeMillis() + 5 * 86_400_000L));

        service.pullDismissRelationDataToInvalidTenure();

        // Only employee 2's tenure on P waits; employee 1's tenures still close because their bill
        // is due.
        assertTenures(LEAVE, LEAVE, ASSUME, ASSUME);
        assertFalse(load("tdcs_dismissrelation", other).getBoolean("ispull"));
    }

    @Test
    public void aFailingWriteRollsTheWholePullBack() {
        params(true, true);
        dismissRows(true);
        // Makes writes to the dismiss bill table fail. The assertions below expect the tenure and
        // relation changes undone as well, not just the bill's.
        EntityStore.get().refuseWrites("cadm_dismissbill");

        service.pullDismissRelationDataToInvalidTenure();

        assertTenures(ASSUME, TenureStatusEnum.PROBATION.getNumber(), ASSUME, ASSUME);
        assertFalse(load("tdcs_dismissrelation", turnover).getBoolean("ispull"));
        assertFalse(load("tdcs_dismissrelation", other).getBoolean("ispull"));
        // An unset field reads as "" through getString, so "" means the effect status was never
        // written.
        assertEquals("", load("cadm_dismissbill", bills[0]).getString("dismisseffectstatus"));
    }
}
