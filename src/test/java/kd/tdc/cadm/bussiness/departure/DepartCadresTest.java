/*
 * Runs the departure and withdrawal handlers of the nominate and exped application services
 * against in-memory host rows. It checks three things afterwards: which bills carry the departing
 * person's id, which messages were recorded and which operations were executed. setUp seeds one
 * person with an in-progress appoint bill, a successful appoint bill, a dismiss bill, an exped
 * bill tied to a tenure with one pending cooperate row, and an exped bill with no tenure. The
 * string parameter chooses the behaviour: "2" marks and notifies, "1" marks and terminates, and
 * any other value only marks.
 */
package kd.tdc.cadm.bussiness.departure;

import static kd.tdc.cadm.bussiness.HostRows.load;
import static kd.tdc.cadm.bussiness.HostRows.row;
import static kd.tdc.cadm.bussiness.HostRows.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper.ExecutedOperation;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.HostRows;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ExpedBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;
import kd.tdc.cadm.bussiness.domain.exped.enums.ExpedCoopStatusEnum;
import kd.tdc.cadm.bussiness.domain.exped.enums.ExpedStatusEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.ApplyKindEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.AppointStatusEnum;

/** A person leaves (or the leave is withdrawn) and his open bills are marked, notified or ended. */
public class DepartCadresTest {

    /**
     * Enum codes read once so saved rows and assertions compare the same strings: APPOINT and
     * DISMISS fill applykind, EXAMINE is the exped status of a running exam, ING the appointstatus
     * of an appointment still under way.
     */
    private static final String APPOINT = ApplyKindEnum.APPOINT.getNumber();
    private static final String DISMISS = ApplyKindEnum.DISMISS.getNumber();
    private static final String EXAMINE = ExpedStatusEnum.IN_EXAMINE.getNumber();
    private static final String ING = AppointStatusEnum.ING_APPOINT.getVal();

    private final NominateApplicationService nominateService = ServiceFactory.getService(NominateApplicationService.class);
    private final ExpedBillApplicationService expedService = ServiceFactory.getService(ExpedBillApplicationService.class);
    /**
     * Ids of the rows setUp saves; each test reloads rows by these ids to see what the handlers
     * wrote.
     */
    private long personId;
    private long appointId;
    private long dismissId;
    private long expedId;
    private long tenureId;
    private long coopId;
    private long noTenureExpedId;

    @Before
    public void setUp() {
        // Both stores are static, so they are emptied before seeding; otherwise rows, messages and
        // executed operations from earlier tests would leak into these assertions.
        HostRows.reset();
        OperationServiceHelper.clear();
        personId = save("hrpi_person");
        appointId = save("cadm_nominatebill", "applykind", APPOINT, "person", personId, "nominateper", 71L, "appointstatus", ING);
        // A second appoint bill already at SUCCESS_APPOINT; no message in twoMarksAndNotifies goes
        // to its nominator 75.
        save("cadm_nominatebill", "applykind", APPOINT, "person", personId, "nominateper", 75L,
                "appointstatus", AppointStatusEnum.SUCCESS_APPOINT.getVal());
        dismissId = save("cadm_dismissbill", "applykind", DISMISS, "person", personId,
                "nominateper", 72L, "appointstatus", AppointStatusEnum.SUCCESS_APPOINT.getVal());
        tenureId = save("cadm_tenure", "person", personId, "expedstatus", EXAMINE);
        expedId = save("cadm_expedbill", "tenure", tenureId, "person", personId, "creator", 81L, "expedstatus", EXAMINE);
        // Exped bill without a tenure: it is still marked, and its creator 82 is added to the
        // single notice sent for expedId, but in mode 1 it keeps EXAMINE.
        noTenureExpedId = save("cadm_expedbill", "person", personId, "creator", 82L, "expedstatus", EXAMINE);
        // Built with row() so a handler entry can be added before saving; handler 91 is the
        // expected receiver of the stopexplore message.
        DynamicObject coop = row("cadm_expedcooperate", "expedbill", expedId,
                "coopstatus", ExpedCoopStatusEnum.TO_BE_HANDLED.getNumber());
        coop.getDynamicObjectCollection("coophandler").addNew().set("fbasedataid_id", 91L);
        new HRBaseServiceHelper("cadm_expedcooperate").saveOne(coop);
        coopId = coop.getLong("id");
    }

    /**
     * Nominate side first, exped side second, so sent() lists nominate messages before exped ones.
     */
    private void depart(String param) {
        nominateService.handleDepartCadresAppointBill(personId, param);
        expedService.handleDepartCadresExpedBill(personId, param);
    }

    /**
     * Flattens each recorded message to "template entity#bizId [userIds]" so one list comparison
     * checks template, target bill, recipients and order together.
     */
    private static List<String> sent() {
        return MessageCenterServiceHelper.getMessages().stream()
                .map(m -> m.getTemplateNumber() + " " + m.getEntityNumber() + "#" + m.getBizDataId() + " " + m.getUserIds())
                .collect(Collectors.toList());
    }

    /**
     * Passing personId checks that all four open bills reference the departing person through
     * departpersonid.
     */
    private void assertMarked(long mark) {
        assertEquals(mark, load("cadm_nominatebill", appointId).getLong("departpersonid_id"));
        assertEquals(mark, load("cadm_dismissbill", dismissId).getLong("departpersonid_id"));
        assertEquals(mark, load("cadm_expedbill", expedId).getLong("departpersonid_id"));
        assertEquals(mark, load("cadm_expedbill", noTenureExpedId).getLong("departpersonid_id"));
    }

    @Test
    public void twoMarksAndNotifies() {
        depart("2");

        assertMarked(personId);
        // Mode 2 sends one notice per side: the in-progress appoint bill to its nominator 71, and
        // one exped notice on expedId to both creators 81 and 82.
        assertEquals(Arrays.asList("cadm_rmlzyj cadm_nominatebill#" + appointId + " [71]",
                "cadm_zzlzyj cadm_expedbill#" + expedId + " [81, 82]"), sent());
        assertTrue(OperationServiceHelper.getExecuted().isEmpty());
    }

    @Test
    public void oneMarksAndTerminates() {
        depart("1");

        assertMarked(personId);
        // Mode 1 executes exactly one terminate operation, on cadm_nominatebill, holding only the
        // in-progress appoint bill.
        assertEquals(1, OperationServiceHelper.getExecuted().size());
        ExecutedOperation terminate = OperationServiceHelper.getExecuted().get(0);
        assertEquals("terminate cadm_nominatebill 1 " + appointId, terminate.getOperationKey() + " "
                + terminate.getFormId() + " " + terminate.getData().length + " " + terminate.getData()[0].getLong("id"));
        // The option carries the termination reason text, terminatorId "1" and ishasright "true",
        // all read back as strings.
        OperateOption option = terminate.getOption();
        assertEquals(Arrays.asList("员工已离职", "1", "true"), Arrays.asList(option.getVariableValue("terminationidea"),
                option.getVariableValue("terminatorId"), option.getVariableValue("ishasright")));
        // Tenure, tenure-linked exped bill and its cooperate row all move to TERMINATED, and the
        // bill stores the same reason text.
        assertEquals(ExpedStatusEnum.TERMINATED.getNumber(), load("cadm_tenure", tenureId).getString("expedstatus"));
        assertEquals(ExpedStatusEnum.TERMINATED.getNumber(), load("cadm_expedbill", expedId).getString("expedstatus"));
        assertEquals("员工已离职", load("cadm_expedbill", expedId).getString("terminatereason"));
        assertEquals(ExpedCoopStatusEnum.TERMINATED.getNumber(), load("cadm_expedcooperate", coopId).getString("coopstatus"));
        assertEquals(EXAMINE, load("cadm_expedbill", noTenureExpedId).getString("expedstatus"));
        // The stop notice goes only to creator 81 of the terminated bill, and the cooperate notice
        // to handler 91.
        assertEquals(Arrays.asList("cadm_stopexped cadm_expedbill#" + expedId + " [81]",
                "cadm_stopexplore cadm_expedcooperate#" + coopId + " [91]"), sent());
    }

    @Test
    public void otherValueOnlyMarks() {
        // "0" matches neither mode, so the bills are marked while nothing is sent, executed or
        // changed in status.
        depart("0");

        assertMarked(personId);
        assertTrue(sent().isEmpty());
        assertTrue(OperationServiceHelper.getExecuted().isEmpty());
        assertEquals(EXAMINE, load("cadm_expedbill", expedId).getString("expedstatus"));
    }

    @Test
    public void withdrawClearsMarksAndNotifies() {
        // Marks everything with a mode that sends nothing, so every message collected below comes
        // from the withdrawal.
        depart("0");
        // Two more dismiss-kind bills still in progress, the second saved already marked; the
        // expected messages name nominator 73 but not 74.
        save("cadm_nominatebill", "applykind", DISMISS, "person", personId,
                "nominateper", 73L, "appointstatus", ING);
        long marked = save("cadm_nominatebill", "applykind", DISMISS, "person", personId,
                "nominateper", 74L, "appointstatus", ING, "departpersonid", personId);

        // Exped bill saved after the marking; its creator 83 is absent from the withdrawal notice,
        // which still goes to 81 and 82.
        save("cadm_expedbill", "person", personId, "creator", 83L);

        nominateService.handleWithdrawDepartCadresAppointBill(personId);
        expedService.handleWithdrawDepartCadresExpedBill(personId);

        assertEquals(Arrays.asList("cadm_rmlzch cadm_nominatebill#" + appointId + " [71]",
                "cadm_mzlzch cadm_nominatebill#" + dismissId + " [73]",
                "cadm_zzkclzch cadm_expedbill#" + expedId + " [81, 82]"), sent());
        // Withdrawal resets departpersonid to 0, including on the bill that was saved already
        // marked.
        assertEquals(0L, load("cadm_nominatebill", appointId).getLong("departpersonid_id"));
        assertEquals(0L, load("cadm_nominatebill", marked).getLong("departpersonid_id"));
        assertEquals(0L, load("cadm_dismissbill", dismissId).getLong("departpersonid_id"));
        assertEquals(0L, load("cadm_expedbill", expedId).getLong("departpersonid_id"));
    }
}
