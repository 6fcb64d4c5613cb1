/*
 * Tests validation and saving of cadre out-report init rows. It reuses
 * AppointResultInitServiceTest.info, so each row's messages sit under "id+100,id". Declared out
 * and return dates are compared, and equal dates pass. Real dates are compared only when both are
 * present. setUp clears host rows and resets the current user before each test.
 */
package kd.tdc.cadm.bussiness.initservice;

import static kd.tdc.cadm.bussiness.HostRows.row;
import static kd.tdc.cadm.bussiness.initservice.AppointResultInitServiceTest.info;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.cadm.bussiness.HostRows;

/** Cadre out-report init rows are validated and saved. */
public class CadreOutReportInitServiceTest {

    @Before
    public void setUp() {
        HostRows.reset();
        RequestContext.get().setCurrUserId(1L);
    }

    /**
     * Builds a row with only the declared out and return dates. Date.valueOf requires the
     * yyyy-[m]m-[d]d form.
     */
    private static DynamicObject report(long id, String outDec, String returnDec) {
        return row("cadm_outreport", "id", id, "outdecdate", Date.valueOf(outDec), "returndecdate", Date.valueOf(returnDec));
    }

    @Test
    public void dateOrderFaultsAreFlaggedAndMissingRealDatesPass() {
        // Declared out, 03-02, comes after declared return, 03-01.
        DynamicObject declaredBackwards = report(11L, "2024-03-02", "2024-03-01");
        // The declared dates are equal and pass. The real out date, 03-05, is after the real
        // return, 03-04, so only the real-date message is expected.
        DynamicObject realBackwards = report(12L, "2024-03-01", "2024-03-01");
        realBackwards.set("outrealdate", Date.valueOf("2024-03-05"));
        realBackwards.set("returnrealdate", Date.valueOf("2024-03-04"));
        // With no real return date there is nothing to compare, so row 113 gets an empty list.
        DynamicObject onlyRealOut = report(13L, "2024-03-01", "2024-03-02");
        onlyRealOut.set("outrealdate", Date.valueOf("2024-03-05"));
        CadreOutReportInitService service = new CadreOutReportInitService();

        service.businessValidate(new HashMap<>(), info(declaredBackwards, realBackwards, onlyRealOut));

        Map<String, List<String>> messages = service.getMessages();
        assertEquals(Collections.singletonList("“申报外出日期”应早于或等于“申报返回日期”。"), messages.get("111,11"));
        assertEquals(Collections.singletonList("“实际外出日期”应早于或等于“实际返回日期”。"), messages.get("112,12"));
        assertTrue(messages.get("113,13").isEmpty());
    }

    @Test
    public void savedRowsCarryCreatorAndDefaults() {
        // User 7 differs from setUp's 1, so creator 7 can only come from the current context.
        RequestContext.get().setCurrUserId(7L);

        new CadreOutReportInitService().businessSave(new HashMap<>(), info(report(21L, "2024-03-01", "2024-03-02")));

        DynamicObject saved = HostRows.load("cadm_outreport", 21L);
        assertEquals(7L, saved.getLong("creator.id"));
        assertTrue(saved.getDate("modifytime") != null);
        // The declared return date is stored unchanged.
        assertEquals(Date.valueOf("2024-03-02"), saved.getDate("returndecdate"));
    }
}
