/*
 * Exercises ExpedBillApplicationService against in-memory rows. It covers starting an exam round,
 * computing the cooperation ratio, lookups by tenure, status and person, and completing or
 * terminating a bill together with its messages. setUp saves a tenure at status NOT with two exped
 * bills: the older one, created at 1000 ms, for person 32, and the newer one, created at 2000 ms,
 * for person 31 with creator 41, result "pass" and ratio "-". coop() saves cooperate rows linked
 * to a bill and an arrangement record; coopsOf reads them back per arrangement.
 */
package kd.tdc.cadm.bussiness.exped;

import static kd.tdc.cadm.bussiness.HostRows.ids;
import static kd.tdc.cadm.bussiness.HostRows.load;
import static kd.tdc.cadm.bussiness.HostRows.row;
import static kd.tdc.cadm.bussiness.HostRows.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.HostRows;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ExpedBillApplicationService;
import kd.tdc.cadm.bussiness.domain.exped.enums.ExpedCoopStatusEnum;
import kd.tdc.cadm.bussiness.domain.exped.enums.ExpedHisStatusEnum;
import kd.tdc.cadm.bussiness.domain.exped.enums.ExpedStatusEnum;

/** Starting, rating, completing and terminating a probation examination. */
public class ExpedBillApplicationServiceTest {

    private static final String TO_BE_HANDLED = ExpedCoopStatusEnum.TO_BE_HANDLED.getNumber();
    private static final String COMPLETED = ExpedCoopStatusEnum.COMPLETED.getNumber();

    private final ExpedBillApplicationService service = ServiceFactory.getService(ExpedBillApplicationService.class);
    private long tenure;
    private long olderBill;
    private long bill;

    @Before
    public void setUp() {
        HostRows.reset();
        tenure = save("cadm_tenure", "expedstatus", ExpedStatusEnum.NOT.getNumber());
        olderBill = save("cadm_expedbill", "tenure", tenure, "person", 32L, "createtime", new Date(1000L));
        bill = save("cadm_expedbill", "tenure", tenure, "person", 31L, "creator", 41L, "createtime", new Date(2000L),
                "expedresult", "pass", "expedcoopratio", "-");
    }

    /**
     * Returns rows in query order; the startExam test depends on that order when it reads
     * coops.get(0) and get(1).
     */
    private static List<DynamicObject> coopsOf(long arrange) {
        return Arrays.asList(new HRBaseServiceHelper("cadm_expedcooperate")
                .query("id", new QFilter[]{new QFilter("arrangerecord", "=", arrange)}));
    }

    /**
     * Adds each handler to the coophandler multi-value entry before saving, and returns the id
     * that saveOne assigns.
     */
    private static long coop(long expedBill, long arrange, String status, Long... handlers) {
        DynamicObject coop = row("cadm_expedcooperate", "expedbill", expedBill, "arrangerecord", arrange, "coopstatus", status);
        for (Long handler : handlers) {
            coop.getDynamicObjectCollection("coophandler").addNew().set("fbasedataid_id", handler);
        }
        return new HRBaseServiceHelper("cadm_expedcooperate").saveOne(coop).getLong("id");
    }

    @Test
    public void startExamOpensANewRoundWithCoopsForMatchedHandlers() {
        // Three plan entries: policy "1" with members 51 and 52, policy "2" with none, policy "1"
        // with none. The new round is expected to hold two cooperate rows: members 51 and 52 for
        // the first entry, the bill creator 41 for the policy-2 entry, and nothing for the empty
        // policy-1 entry.
        DynamicObject plan = row("cadm_examplan", "name", "Plan");
        DynamicObject byMembers = plan.getDynamicObjectCollection("examplanentry").addNew();
        byMembers.set("handlerpolicy", "1");
        byMembers.getDynamicObjectCollection("groupmember").addNew().set("fbasedataid_id", 51L);
        byMembers.getDynamicObjectCollection("groupmember").addNew().set("fbasedataid_id", 52L);
        plan.getDynamicObjectCollection("examplanentry").addNew().set("handlerpolicy", "2");
        plan.getDynamicObjectCollection("examplanentry").addNew().set("handlerpolicy", "1");
        new HRBaseServiceHelper("cadm_examplan").saveOne(plan);
        DynamicObject expedBill = load("cadm_expedbill", bill);
        // The plan is set only on the loaded object, which goes straight to startExam without
        // being saved first.
        expedBill.set("expedplan", plan.getLong("id"));
        // An earlier valid round with a pending cooperate row; both are expected to become DISCARD
        // once the new round opens.
        long oldArrange = save("cadm_expedarrangehis", "expedbill", bill, "status", ExpedHisStatusEnum.VALID.getNumber());
        long oldCoop = coop(bill, oldArrange, TO_BE_HANDLED, 51L);
        // Interviewees are keyed by the plan entry id as a string; only the first entry gets 61.
        Map<String, List<Long>> interviewees = new HashMap<>();
        interviewees.put(String.valueOf(byMembers.getLong("id")), Collections.singletonList(61L));

        service.startExam(expedBill, interviewees);

        // The new round is found through latestarrangerecord, which startExam sets on the bill.
        long arrange = load("cadm_expedbill", bill).getLong("latestarrangerecord.id");
        assertEquals(ExpedHisStatusEnum.VALID.getNumber(), load("cadm_expedarrangehis", arrange).getString("status"));
        assertEquals(ExpedHisStatusEnum.DISCARD.getNumber(), load("cadm_expedarrangehis", oldArrange).getString("status"));
        assertEquals(ExpedCoopStatusEnum.DISCARD.getNumber(), load("cadm_expedcooperate", oldCoop).getString("coopstatus"));
        List<DynamicObject> coops = coopsOf(arrange);
        assertEquals(2, coops.size());
        assertEquals(Arrays.asList(51L, 52L), ids(coops.get(0), "coophandler"));
        assertEquals(Collections.singletonList(61L), ids(coops.get(0), "interviewee"));
        assertEquals(Collections.singletonList(41L), ids(coops.get(1), "coophandler"));
        assertEquals(TO_BE_HANDLED, coops.get(1).getString("coopstatus"));
        DynamicObject tenureRow = load("cadm_tenure", tenure);
        // The tenure moves to IN_EXAMINE and its ratio and result are reset to a single space, not
        // left empty.
        assertEquals(ExpedStatusEnum.IN_EXAMINE.getNumber(), tenureRow.getString("expedstatus"));
        assertEquals(" ", tenureRow.getString("expedcoopratio"));
        assertEquals(" ", tenureRow.getString("expedresult"));
    }

    @Test
    public void coopRatioCountsTheLatestRoundAndReachesTheTenureOnlyFromTheNewestBill() {
        // The older round's pending row is ignored; the latest round has 2 of 3 rows completed,
        // 2/3 = 0.6667, shown as "66.7%".
        long oldArrange = save("cadm_expedarrangehis", "expedbill", bill, "createtime", new Date(1000L));
        coop(bill, oldArrange, TO_BE_HANDLED);
        long arrange = save("cadm_expedarrangehis", "expedbill", bill, "createtime", new Date(2000L));
        coop(bill, arrange, COMPLETED);
        coop(bill, arrange, COMPLETED);
        coop(bill, arrange, TO_BE_HANDLED);
        // One completed row out of one gives "100%" with no decimal part.
        coop(olderBill, save("cadm_expedarrangehis", "expedbill", olderBill), COMPLETED);

        service.updateExamCoopRatio(bill);
        service.updateExamCoopRatio(olderBill);

        assertEquals("66.7%", load("cadm_expedbill", bill).getString("expedcoopratio"));
        assertEquals("100%", load("cadm_expedbill", olderBill).getString("expedcoopratio"));
        // The tenure keeps 66.7% although olderBill was updated last, because only the newest bill
        // by createtime writes its ratio to the tenure.
        assertEquals("66.7%", load("cadm_tenure", tenure).getString("expedcoopratio"));
    }

    @Test
    public void queriesFindBillsNewestFirstAndTheLatestRound() {
        String inExamine = ExpedStatusEnum.IN_EXAMINE.getNumber();
        long examining = save("cadm_expedbill", "person", 31L, "expedstatus", inExamine);

        // Bills of the tenure come newest first by createtime: bill (2000 ms) before olderBill
        // (1000 ms).
        assertEquals(Arrays.asList(bill, olderBill), ids(service.queryExpedByTenure(tenure)));
        assertEquals(bill, service.queryNewestExpedOneByTenureId("id", tenure).getLong("id"));
        // Filters by status list and person 31, so the two bills without a status are excluded.
        assertEquals(Collections.singletonList(examining),
                ids(service.queryByExpedStatus("id", Collections.singletonList(inExamine), 31L)));
        // All three bills of persons 31 and 32 come back in the order they were saved.
        assertEquals(Arrays.asList(olderBill, bill, examining), ids(service.queryByPersonIds("id", Arrays.asList(31L, 32L))));
        // With no arrangement record yet, the latest id is 0 rather than null.
        assertEquals(0L, (long) service.getLatestArrangeId(bill));
        // Saved out of time order, so the result must come from createtime (3000 ms) and not from
        // save order.
        save("cadm_expedarrangehis", "expedbill", bill, "createtime", new Date(2000L));
        long latest = save("cadm_expedarrangehis", "expedbill", bill, "createtime", new Date(3000L));
        save("cadm_expedarrangehis", "expedbill", bill, "createtime", new Date(1000L));
        assertEquals(latest, (long) service.getLatestArrangeId(bill));
    }

    private List<String> templates() {
        return MessageCenterServiceHelper.getMessages().stream().map(MessageInfo::getTemplateNumber).collect(Collectors.toList());
    }

    @Test
    public void completeCopiesTheResultAndEndsPendingCoops() {
        // Arrangement id 1 is never saved; the rows are found through their exped bill.
        long pending = coop(bill, 1L, TO_BE_HANDLED, 51L, 52L);
        long done = coop(bill, 1L, COMPLETED, 53L);

        // Completing takes a null reason and records 71 as handler.
        service.completeOrTerminateExpedBill(ExpedStatusEnum.COMPLETE, null, tenure, bill, 71L);

        DynamicObject expedBill = load("cadm_expedbill", bill);
        assertEquals(ExpedStatusEnum.COMPLETE.getNumber(), expedBill.getString("expedstatus"));
        assertEquals(71L, expedBill.getLong("handler.id"));
        // Completion resets the bill's ratio to a single space.
        assertEquals(" ", expedBill.getString("expedcoopratio"));
        DynamicObject tenureRow = load("cadm_tenure", tenure);
        assertEquals(ExpedStatusEnum.COMPLETE.getNumber(), tenureRow.getString("expedstatus"));
        // The bill's result "pass" is copied to the tenure.
        assertEquals("pass", tenureRow.getString("expedresult"));
        // Pending rows become TERMINATED, while the completed row keeps its status.
        assertEquals(ExpedCoopStatusEnum.TERMINATED.getNumber(), load("cadm_expedcooperate", pending).getString("coopstatus"));
        assertEquals(COMPLETED, load("cadm_expedcooperate", done).getString("coopstatus"));
        // One finish notice goes to the pending row's handlers 51 and 52; handler 53 of the
        // completed row is left out.
        assertEquals(Collections.singletonList("cadm_finishexplore"), templates());
        assertEquals(Arrays.asList(51L, 52L), MessageCenterServiceHelper.getMessages().get(0).getUserIds());
    }

    @Test
    public void terminateWithExpedIdZeroEndsTheNewestBillAndTellsCreatorAndHandlers() {
        coop(bill, 1L, TO_BE_HANDLED, 51L);

        // An exped id of 0 makes the service pick the tenure's newest bill, which is bill and not
        // olderBill.
        service.completeOrTerminateExpedBill(ExpedStatusEnum.TERMINATED, "moved", tenure, 0L, 71L);

        DynamicObject expedBill = load("cadm_expedbill", bill);
        assertEquals(ExpedStatusEnum.TERMINATED.getNumber(), expedBill.getString("expedstatus"));
        assertEquals(71L, expedBill.getLong("terminator.id"));
        assertEquals("moved", expedBill.getString("terminatereason"));
        assertEquals(ExpedStatusEnum.TERMINATED.getNumber(), load("cadm_tenure", tenure).getString("expedstatus"));
        // The creator is notified first, then the cooperate handlers.
        assertEquals(Arrays.asList("cadm_stopexped", "cadm_stopexplore"), templates());
        MessageInfo toCreator = MessageCenterServiceHelper.getMessages().get(0);
        assertEquals(Collections.singletonList(41L), toCreator.getUserIds());
        // The creator's link opens the terminated bill by form id and primary key.
        assertTrue(toCreator.getContentUrl(), toCreator.getContentUrl().endsWith("formId=cadm_expedbill&formPkId=" + bill));
    }

    @Test
    public void aFailingWriteRollsBackSendsNothingAndReachesTheCaller() {
        coop(bill, 1L, TO_BE_HANDLED, 51L);
        // Every write to cooperate rows now fails, after the bill and tenure updates are already
        // under way.
        EntityStore.get().refuseWrites("cadm_expedcooperate");

        // The failure reaches the caller as IllegalStateException.
        assertThrows(IllegalStateException.class,
                () -> service.completeOrTerminateExpedBill(ExpedStatusEnum.TERMINATED, "moved", tenure, 0L, 71L));

        // Bill status is back to its empty default and the tenure back to NOT, so all writes were
        // undone and no message was recorded.
        assertEquals("", load("cadm_expedbill", bill).getString("expedstatus"));
        assertEquals(ExpedStatusEnum.NOT.getNumber(), load("cadm_tenure", tenure).getString("expedstatus"));
        assertEquals(Collections.emptyList(), templates());
    }
}
