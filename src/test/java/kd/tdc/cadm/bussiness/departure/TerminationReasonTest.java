/*
 * Checks setDefaultReasonByDepart of the nominate, exped and tenure application services, which
 * put a termination reason into the view's customReason show parameter. setUp saves two persons:
 * one whose position relation ended three days ago and one whose relation has no end date. A list
 * view supplies persons through its selected bill rows, and a bill view through its own bill.
 */
package kd.tdc.cadm.bussiness.departure;

import static kd.tdc.cadm.bussiness.HostRows.load;
import static kd.tdc.cadm.bussiness.HostRows.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.tdc.cadm.bussiness.HostRows;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ExpedBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;
import kd.tdc.cadm.bussiness.application.service.TenureApplicationService;

/** The termination reason is pre-filled only when no chosen person is still employed. */
public class TerminationReasonTest {

    /**
     * Expected reason text, written only when no chosen person is still employed.
     */
    private static final String REASON = "员工已离职，终止流程";

    /**
     * One plugin is shared; each test points it at a fresh view before the service reads that
     * view.
     */
    private final AbstractFormPlugin plugin = new AbstractFormPlugin();
    private long leftId;
    private long employedId;

    @Before
    public void setUp() {
        HostRows.reset();
        leftId = save("hrpi_person", "number", "P1");
        employedId = save("hrpi_person", "number", "P2");
        // 86,400,000 ms is one day, so this end date lies three days back.
        save("hrpi_empposorgrel", "person", leftId, "enddate", new Date(System.currentTimeMillis() - 86_400_000L * 3));
        save("hrpi_empposorgrel", "person", employedId);
    }

    private ListView listView(Object... selected) {
        ListView view = new ListView();
        view.setSelectedRows(new ListSelectedRowCollection(selected));
        plugin.setView(view);
        return view;
    }

    private static Object reason(FormView view) {
        return view.getFormShowParameter().getCustomParam("customReason");
    }

    @Test
    public void listRowsGetReasonOnlyWhenNobodyEmployed() {
        ListView view = listView(save("cadm_nominatebill", "person", leftId), "7");
        ServiceFactory.getService(NominateApplicationService.class).setDefaultReasonByDepart(plugin);
        assertEquals(REASON, reason(view));

        // One departed and one employed person among the selected bills, so customReason stays
        // unset.
        view = listView(save("cadm_expedbill", "person", leftId), save("cadm_expedbill", "person", employedId));
        ServiceFactory.getService(ExpedBillApplicationService.class).setDefaultReasonByDepart(plugin);
        assertNull(reason(view));
    }

    @Test
    public void billViewTakesThePersonOfTheBill() {
        // The tenure row is loaded into a DataModel so the service finds the person on the bill
        // itself.
        BillView view = new BillView(new DataModel(load("cadm_tenure", save("cadm_tenure", "person", leftId))));
        plugin.setView(view);
        ServiceFactory.getService(TenureApplicationService.class).setDefaultReasonByDepart(plugin);
        assertEquals(REASON, reason(view));
    }
}
