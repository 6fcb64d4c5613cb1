/*
 * Tests two history reads that take employeeId, startDate and endDate from a params map and return
 * rows as maps: getNominateRecord for appointment bills and getTenureRecord for tenures. The tests
 * show which rows fall inside the date window, their order, and the extra columns joined in, such
 * as position name and post type. A third test checks that bad params throw the same messages from
 * both services. Services come from ServiceFactory, and host rows are cleared before each test.
 */
package kd.tdc.cadm.bussiness.nominatedata;

import static kd.tdc.cadm.bussiness.HostRows.save;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.tdc.cadm.bussiness.HostRows;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;
import kd.tdc.cadm.bussiness.application.service.TenureApplicationService;
import kd.tdc.cadm.bussiness.domain.nominate.enums.ApplyKindEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.AppointStatusEnum;

/** An employee's appointment and tenure history for external callers. */
public class HistoryRecordTest {

    /**
     * Most rows belong to this employee. Employee 502 appears once to show filtering by employee.
     */
    private static final long EMPLOYEE = 501L;

    private final NominateApplicationService nominateService = ServiceFactory.getService(NominateApplicationService.class);
    private final TenureApplicationService tenureService = ServiceFactory.getService(TenureApplicationService.class);

    @Before
    public void setUp() {
        HostRows.reset();
    }

    /**
     * Gives n days after a fixed instant. The 86_400_000L literal is a long, so n * 86_400_000L is
     * computed in long. For example, day(10) is 1_600_864_000_000 ms.
     */
    private static Date day(int n) {
        return new Date(1_600_000_000_000L + n * 86_400_000L);
    }

    /**
     * The values are untyped, so tests can pass nulls or strings where dates are expected.
     */
    private static Map<String, Object> params(Object employeeId, Object startDate, Object endDate) {
        Map<String, Object> params = new HashMap<>();
        params.put("employeeId", employeeId);
        params.put("startDate", startDate);
        params.put("endDate", endDate);
        return params;
    }

    /**
     * Collects one key from each row in row order, keeping nulls, so the assertions can check
     * order and values.
     */
    private static List<Object> column(List<Map<String, Object>> rows, String key) {
        return rows.stream().map(row -> row.get(key)).collect(Collectors.toList());
    }

    /**
     * Saves an APPOINT-kind bill for EMPLOYEE with the given status and dates.
     */
    private long nominate(String status, Date nominateDate, Date finished, Date terminated) {
        return save("cadm_nominatebill", "employee", EMPLOYEE, "applykind", ApplyKindEnum.APPOINT.getNumber(),
                "appointstatus", status, "nominatedate", nominateDate, "appointfinishedtime", finished,
                "terminatedate", terminated);
    }

    @Test
    public void nominateRecordBoundedOnFinishTimeSorted() {
        String success = AppointStatusEnum.SUCCESS_APPOINT.getVal();
        // A success with finish day 20, inside the day 10 to 30 window.
        long late = nominate(success, day(5), day(20), null);
        // Its finish time, day 99, is outside the window, yet the row is returned with
        // finishedtime day 12, its terminate date.
        long terminated = nominate(AppointStatusEnum.TERMINATE_APPOINT.getVal(), day(1), day(99), day(12));
        // Finish day 40 is past the window, so this row is excluded.
        nominate(success, day(3), day(40), null);
        // In-progress status excludes this row, even with finish day 15 in range.
        nominate(AppointStatusEnum.ING_APPOINT.getVal(), day(2), day(15), null);
        // A DISMISS-kind bill is excluded even when it succeeded in range.
        save("cadm_nominatebill", "employee", EMPLOYEE, "applykind", ApplyKindEnum.DISMISS.getNumber(),
                "appointstatus", success, "appointfinishedtime", day(15));

        List<Map<String, Object>> rows = nominateService.getNominateRecord(params(EMPLOYEE, day(10), day(30)));

        // Ascending by the reported finish time: day 12, then day 20.
        assertEquals(Arrays.asList(terminated, late), column(rows, "id"));
        assertEquals(Arrays.asList(day(12), day(20)), column(rows, "finishedtime"));
    }

    @Test
    public void tenureRecordBoundedSortedWithPostType() {
        // The post type is reached through the tenure's depemp, which is linked by an empposorgrel
        // row to this postype.
        long postType = save("hbss_postype", "name", "Leader");
        long depemp = save("hrpi_depemp");
        save("hrpi_empposorgrel", "depemp", depemp, "postype", postType);
        long position = save("hbpm_positionhr", "name", "Head");
        // Runs from day 10 to day 20 and starts on the window's first day.
        long older = save("cadm_tenure", "employee", EMPLOYEE, "realstartdate", day(10), "realenddate", day(20));
        // Starts on day 15 with no end date, and is the only tenure with a depemp and position.
        long open = save("cadm_tenure", "employee", EMPLOYEE, "realstartdate", day(15), "depemp", depemp,
                "position", position);
        long closed = save("cadm_tenure", "employee", EMPLOYEE, "realstartdate", day(15), "realenddate", day(25));
        // Starts on day 40, after the window, so it is excluded. The next row belongs to another
        // employee.
        save("cadm_tenure", "employee", EMPLOYEE, "realstartdate", day(40));
        save("cadm_tenure", "employee", 502L, "realstartdate", day(15));

        List<Map<String, Object>> rows = tenureService.getTenureRecord(params(EMPLOYEE, day(10), day(30)));

        // The two day-15 rows come before the day-10 row, and the open one precedes the one ending
        // on day 25.
        assertEquals(Arrays.asList(open, closed, older), column(rows, "id"));
        assertEquals(Arrays.asList("Head", null, null), column(rows, "position_name"));
        // Rows without a depemp get post type id 0 and name "", while their missing position name
        // stays null.
        assertEquals(Arrays.asList(postType, 0L, 0L), column(rows, "apostype_id"));
        assertEquals(Arrays.asList("Leader", "", ""), column(rows, "apostype_name"));
    }

    @Test
    public void badParamsThrowTheirMessages() {
        nominate(AppointStatusEnum.SUCCESS_APPOINT.getVal(), day(1), day(2), null);
        // The cases are an empty map, a null employee, a startDate given as a String, and an
        // endDate given as a String.
        List<Map<String, Object>> bad = Arrays.asList(Collections.emptyMap(), params(null, day(1), null),
                params(EMPLOYEE, "2020-09-13", null), params(EMPLOYEE, null, "2020-09-13"));
        List<String> expected = Arrays.asList("params is empty.", "employeeId is empty.",
                "startDate format is incorrect. Please enter the correct date.",
                "endDate format is incorrect. Please enter the correct date.");
        // Both services must reject the same inputs with identical messages.
        for (Function<Map<String, Object>, ?> call : Arrays.<Function<Map<String, Object>, ?>>asList(
                nominateService::getNominateRecord, tenureService::getTenureRecord)) {
            assertEquals(expected, bad.stream().map(params -> thrown(call, params)).collect(Collectors.toList()));
        }
    }

    /**
     * Turns the outcome into a string, so a call that does not throw shows up as a mismatch in the
     * list assertion.
     */
    private static String thrown(Function<Map<String, Object>, ?> call, Map<String, Object> params) {
        try {
            call.apply(params);
            return "no exception";
        } catch (RuntimeException e) {
            return e.getMessage();
        }
    }
}
