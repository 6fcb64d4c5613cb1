/*
 * Tests the examine bill service against host rows that are reset before every test. The `ratio`
 * helper saves an empty examine bill and one cooperate row per handler argument. It passes the
 * saved rows to `updateExamCoopRatio` and then reads back the stored `examcoopratio` string. The
 * second test checks two things: the nomination query skips a bill in the deleted status, and a
 * plan's `examresultplan` reference leads to the result plan and its name.
 */
package kd.tdc.cadm.bussiness.activity;

import static kd.tdc.cadm.bussiness.HostRows.load;
import static kd.tdc.cadm.bussiness.HostRows.row;
import static kd.tdc.cadm.bussiness.HostRows.save;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.HostRows;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.domain.examine.enums.ExamineStatusEnum;
import kd.tdc.cadm.bussiness.domain.examine.service.ExamineBillDomainService;

/** The examine bill's collaboration ratio, its queries and plan look-ups. */
public class ExamineBillTest {

    /**
     * Looked up by form key and cast; the cast fails at construction if the factory maps the key
     * to another type.
     */
    private final ExamineBillDomainService service = (ExamineBillDomainService) ServiceFactory.getService("cadm_examinebill");

    @Before
    public void setUp() {
        // Each test starts from the reset rows, so counts such as the single bill found below do
        // not pick up rows saved by other tests.
        HostRows.reset();
    }

    /**
     * A null handler saves a cooperate row with no handler, so the argument list sets both the
     * numerator and the denominator of the ratio.
     */
    private String ratio(Long... handlers) {
        long examineId = save("cadm_examinebill");
        DynamicObject[] coops = new DynamicObject[handlers.length];
        for (int i = 0; i < handlers.length; i++) {
            coops[i] = row("cadm_examinecooperate", "examinebill", examineId, "handler", handlers[i]);
        }
        // The array returned by the save is what the service receives, so the rows it counts are
        // the persisted ones and carry ids.
        service.updateExamCoopRatio(examineId, new HRBaseServiceHelper("cadm_examinecooperate").save(coops));
        return load("cadm_examinebill", examineId).getString("examcoopratio");
    }

    @Test
    public void ratioIsShareOfCoopsWithHandler() {
        // 2 of 3 rows have a handler, giving 66.7% with one decimal. 2 of 4 gives "50%" with no
        // ".0". 0 of 2 gives "0%".
        assertEquals("66.7%", ratio(3001L, 3002L, null));
        assertEquals("50%", ratio(3001L, null, 3002L, null));
        assertEquals("0%", ratio(null, null));
    }

    @Test
    public void queriesSkipDeletedBillsAndPlansGiveTheirResultPlan() {
        long nominateId = save("cadm_nominatebill");
        long live = save("cadm_examinebill", "nominatebill", nominateId, "examinestatus", ExamineStatusEnum.IN_EXAMINE.getNumber());
        // Same nomination as `live`, but in the deleted status, so the query must return only
        // `live`.
        save("cadm_examinebill", "nominatebill", nominateId, "examinestatus", ExamineStatusEnum.DEL.getNumber());
        long resultPlanId = save("cadm_examresultplan", "name", "RP");
        long planId = save("cadm_examplan", "examresultplan", resultPlanId);

        DynamicObject[] bills = service.queryOriginalOneByNominateId("id", nominateId);
        assertEquals(1, bills.length);
        assertEquals(live, bills[0].getLong("id"));
        // The plan stores its result plan as a reference, so its id is read through the
        // "examresultplan.id" path before the second lookup.
        long resultPlan = service.queryExamPlanByExamPlanId("examresultplan", planId).getLong("examresultplan.id");
        assertEquals("RP", service.queryExamResultPlanByExamResultPlanId("name", resultPlan).getString("name"));
    }
}
