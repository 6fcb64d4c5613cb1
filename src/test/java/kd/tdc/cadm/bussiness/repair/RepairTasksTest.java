/*
 * Checks four backfill tasks of the nominate and brew services against rows written with
 * HostRows.save. Each test seeds rows with the target field empty and rows with it already set,
 * runs one task, then reads the rows back with HostRows.load. An empty field must be filled from a
 * related row: a workflow process instance, the bills behind an appointment record, the dismiss
 * tenure's employment relation, or the bill's own last change. A filled field must come back
 * unchanged, and setUp resets the stored rows before each test so rows do not carry over.
 */
package kd.tdc.cadm.bussiness.repair;

import static kd.tdc.cadm.bussiness.HostRows.load;
import static kd.tdc.cadm.bussiness.HostRows.save;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.cadm.bussiness.HostRows;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.BrewBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;
import kd.tdc.cadm.bussiness.domain.brew.enums.BrewStatusEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.AppointStatusEnum;

/** The backfill tasks fill what is missing and leave filled values alone. */
public class RepairTasksTest {

    private static final String SUCCESS = AppointStatusEnum.SUCCESS_APPOINT.getVal();
    private static final String TERMINATE = AppointStatusEnum.TERMINATE_APPOINT.getVal();

    private final NominateApplicationService nominateService = ServiceFactory.getService(NominateApplicationService.class);
    /**
     * Three fixed, increasing instants (day1 < day2 < day3), so each assertion can tell which
     * source a filled date came from.
     */
    private final Date day1 = new Date(1_600_000_000_000L);
    private final Date day2 = new Date(1_650_000_000_000L);
    private final Date day3 = new Date(1_700_000_000_000L);

    /**
     * Set by dismissTenure to the id of the position type it saves, so tests can compare the value
     * the tasks copy.
     */
    private long postType;

    @Before
    public void setUp() {
        HostRows.reset();
    }

    /** A tenure whose employment relation has a position type. */
    private long dismissTenure() {
        // Builds the chain tenure -> depemp -> empposorgrel -> postype; the tenure has no position
        // type of its own, so a task can only reach it through this chain.
        postType = save("hbss_postype", "name", "Leader");
        long depemp = save("hrpi_depemp");
        save("hrpi_empposorgrel", "depemp", depemp, "postype", postType);
        return save("cadm_tenure", "depemp", depemp);
    }

    private static List<Object> handled(long brewId) {
        DynamicObject bill = load("cadm_brewbill", brewId);
        // Reads handle time and handler id together; an unset reference reads as 0 through the _id
        // form, so an untouched bill gives [null, 0].
        return Arrays.asList(bill.get("handletime"), bill.getLong("handler_id"));
    }

    @Test
    public void finishedTimeFromProcessEndOrTerminateDate() {
        // success has no finished time and two process instances: endtype 20 ending day3 and
        // endtype 10 ending day1. The expected day1 shows that only the endtype 10 instance
        // counts.
        long success = save("cadm_nominatebill", "appointstatus", SUCCESS);
        long filled = save("cadm_nominatebill", "appointstatus", SUCCESS, "appointfinishedtime", day3);
        long terminated = save("cadm_nominatebill", "appointstatus", TERMINATE, "terminatedate", day2);
        save("wf_hiprocinst", "businesskey", String.valueOf(success), "endtype", "20", "endtime", day3);
        save("wf_hiprocinst", "businesskey", String.valueOf(success), "endtype", "10", "endtime", day1);
        // filled already holds day3; its own endtype 10 instance ending day1 must not overwrite
        // it.
        save("wf_hiprocinst", "businesskey", String.valueOf(filled), "endtype", "10", "endtime", day1);

        nominateService.updateAppointFinishedTime();

        assertEquals(day1, load("cadm_nominatebill", success).getDate("appointfinishedtime"));
        assertEquals(day3, load("cadm_nominatebill", filled).getDate("appointfinishedtime"));
        // The terminated bill has no process instance, so its finished time must come from its
        // terminate date.
        assertEquals(day2, load("cadm_nominatebill", terminated).getDate("appointfinishedtime"));
    }

    @Test
    public void appointRecordTakesMaintainedFieldsOfItsBills() {
        // The appointment bill supplies the appoint fields and the dismiss bill the dismiss ones.
        // The dismiss bill sets no apostype, so its position type can only come from its dismiss
        // tenure.
        long appointBill = save("cadm_nominatebill", "appointtype", 11L, "apostype", 12L, "apptreasongroup", 13L,
                "appointreason", "promoted");
        long dismissBill = save("cadm_nominatebill", "appointtype", 21L, "apptreasongroup", 23L,
                "appointreason", "moved", "dismisstenure", dismissTenure());
        long record = save("tdcs_appointrecord", "appointid", appointBill, "dismissbillid", dismissBill);

        nominateService.updateAppointRecordData();

        DynamicObject row = load("tdcs_appointrecord", record);
        List<Object> values = new ArrayList<>();
        // Gathered into one list so a failure shows every copied value at once. The dismiss fields
        // are expected to mirror the dismiss bill's appointtype, apptreasongroup and
        // appointreason.
        for (String field : "appointtype_id,apostype_id,apptreasongroup_id,appointreason,dismisstype_id,dismissreasongroup_id,dismissreason".split(",")) {
            values.add(row.get(field));
        }
        assertEquals(Arrays.asList(11L, 12L, 13L, "promoted", 21L, 23L, "moved"), values);
        // dpostype is set on neither bill; it is the position type reached through the dismiss
        // bill's tenure.
        assertEquals(postType, row.getLong("dpostype_id"));
    }

    @Test
    public void nominateDismissedPostTypeFromTheDismissTenure() {
        long tenure = dismissTenure();
        long empty = save("cadm_nominatebill", "dismisstenure", tenure);
        // 99 is a value already in place; it must survive even though the tenure leads to a
        // different position type.
        long filled = save("cadm_nominatebill", "dismisstenure", tenure, "dpostype", 99L);

        nominateService.updateNominateDPosType();

        assertEquals(postType, load("cadm_nominatebill", empty).getLong("dpostype_id"));
        assertEquals(99L, load("cadm_nominatebill", filled).getLong("dpostype_id"));
    }

    @Test
    public void brewHandleInfoFromLastChange() {
        String over = BrewStatusEnum.BREWOVER.getNumber();
        // Only BREWOVER bills are filled, with handle time and handler taken from modifytime and
        // modifier, as the expected [day1, 31] shows.
        long empty = save("cadm_brewbill", "brewstatus", over, "modifytime", day1, "modifier", 31L);
        long filled = save("cadm_brewbill", "brewstatus", over, "modifytime", day1, "modifier", 31L,
                "handletime", day2, "handler", 32L);
        // A BREWING bill keeps no handle info even though it has a last change.
        long brewing = save("cadm_brewbill", "brewstatus", BrewStatusEnum.BREWING.getNumber(),
                "modifytime", day1, "modifier", 31L);

        ServiceFactory.getService(BrewBillApplicationService.class).updateBrewHandleInfo();

        assertEquals(Arrays.asList(day1, 31L), handled(empty));
        assertEquals(Arrays.asList(day2, 32L), handled(filled));
        assertEquals(Arrays.asList(null, 0L), handled(brewing));
    }
}
