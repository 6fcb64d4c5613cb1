/*
 * Checks what CadmFormService shows in a BillView: embedded nominate or dismiss forms, person
 * card, operation result, position match page and bill head. It also checks list cell formatting
 * and status labels. setUp saves a fast-apply appoint bill with an appoint type, depemp 71 and
 * employee 72, and two users, Ann U01 and Bob U02. Each show call appends one FormShowParameter to
 * the view's shown forms, which is why later assertions index into that list.
 */
package kd.tdc.cadm.bussiness.form;

import static kd.tdc.cadm.bussiness.HostRows.load;
import static kd.tdc.cadm.bussiness.HostRows.row;
import static kd.tdc.cadm.bussiness.HostRows.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.HostRows;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.domain.nominate.enums.ApplyKindEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.ApplyTypeEnum;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;

/** What the views show: embedded forms opened from a bill view, list cells and status labels. */
public class CadmFormViewTest {

    private final CadmFormService service = ServiceFactory.getService(CadmFormService.class);
    /**
     * A fixed time so the shown handletime can be compared for equality.
     */
    private final Date time = new Date(1700000000000L);
    private long nominateId;
    private long ann;
    private long bob;

    @Before
    public void setUp() {
        HostRows.reset();
        nominateId = save("cadm_nominatebill", "applykind", ApplyKindEnum.APPOINT.getNumber(),
                "applytype", ApplyTypeEnum.FAST.getVal(), "appointtype", save("hbss_appointtype", "name", "Promote"),
                "depemp", 71L, "employee", 72L);
        ann = save("bos_user", "name", "Ann", "number", "U01");
        bob = save("bos_user", "name", "Bob", "number", "U02");
    }

    /**
     * An unsaved activity bill that points at the nominate bill, with person 73, org HQ,
     * subhandler Ann, and the given status and time fields.
     */
    private BillView activityView(String entity, String statusField, String status, String timeField) {
        return new BillView(new DataModel(row(entity, "billno", "B-1", "nominatebill", nominateId, "person", 73L,
                "org", save("haos_adminorghr", "name", "HQ"), "subhandler", ann,
                statusField, status, timeField, time)));
    }

    /**
     * Fails unless exactly one form was shown.
     */
    private static FormShowParameter shown(BillView view) {
        assertEquals(1, view.getShownForms().size());
        return view.getShownForms().get(0);
    }

    @Test
    public void appointInfoOpensTheNominateOrDismissFormAndNothingWithoutNominateBill() {
        // A review bill opens the nominate form with the bill's id and isOpen true, and that id
        // loads under the shown form id.
        BillView view = activityView("cadm_reviewbill", "reviewstatus", "20", "revdealtime");
        service.showAppointInfoFlex(view, "flexinfo");
        BillShowParameter appoint = (BillShowParameter) shown(view);
        assertEquals("cadm_nominatebill_inh", appoint.getFormId());
        assertEquals(nominateId, appoint.getPkId());
        assertEquals(Boolean.TRUE, appoint.getCustomParam("isOpen"));
        assertEquals(nominateId, new HRBaseServiceHelper(appoint.getFormId()).loadSingle(appoint.getPkId()).getLong("id"));

        // A dismiss-kind bill passed directly opens the dismiss form with isOpen false, appended
        // after the first one.
        long dismissId = save("cadm_nominatebill", "applykind", ApplyKindEnum.DISMISS.getNumber());
        service.tenureShowAppointInfo(view, "flextenure", load("cadm_nominatebill", dismissId));
        BillShowParameter dismiss = (BillShowParameter) view.getShownForms().get(1);
        assertEquals("cadm_dismissbill_inh", dismiss.getFormId());
        assertEquals(false, dismiss.getCustomParam("isOpen"));
        assertEquals(dismissId, new HRBaseServiceHelper(dismiss.getFormId()).loadSingle(dismiss.getPkId()).getLong("id"));

        // Without a nominatebill reference nothing is shown, even when a list of extra names is
        // given.
        BillView noNominate = new BillView(new DataModel(row("cadm_reviewbill", "billno", "B-2")));
        service.showAppointInfoFlex(noNominate, "flexinfo", Arrays.asList("flexa"));
        assertTrue(noNominate.getShownForms().isEmpty());
    }

    @Test
    public void personCardResultAndPositionMatchGetTheirParameters() {
        BillView view = activityView("cadm_examinebill", "examinestatus", "20", "examinetime");
        service.showPersonInfoCard(view, "flexcard");
        Map<String, Object> card = shown(view).getCustomParams();
        // The card receives ids as strings.
        assertEquals("71", card.get("depEmpId"));
        assertEquals("73", card.get("personId"));
        assertEquals("72", card.get("employee"));

        service.showBosDefaultOperationResult("Done", Arrays.asList("e1"), view);
        // The operation result opens modally.
        assertEquals(ShowType.Modal, view.getShownForms().get(1).getOpenStyle().getShowType());

        // The two calls add only one form between them; in it a null argument arrives as the
        // string "null" in employeeid, while candcardposition keeps the Long 9.
        service.showPositionMatchPage(5L, 6L, null, "1", 9L, "flexmatch", view);
        service.showPositionMatchPage(null, 6L, 7L, "1", 9L, "flexmatch", view);
        assertEquals(3, view.getShownForms().size());
        FormShowParameter match = view.getShownForms().get(2);
        assertEquals("null", match.getCustomParam("employeeid"));
        assertEquals(9L, match.getCustomParam("candcardposition"));
    }

    @Test
    public void billHeadShowsStatusNameAndHandleTimePerBillType() {
        // Columns: entity, status field, status value, time field, expected type name, expected
        // status name.
        String[][] types = {
                {"cadm_reviewbill", "reviewstatus", "20", "revdealtime", "评议记录", "待评议"},
                {"cadm_publicity", "pubstatus", "60", "pubhandletime", "公示", "公示中"},
                {"cadm_examinebill", "examinestatus", "30", "examinetime", "考察记录", "考察中"},
                {"cadm_appointrelease", "releasestatus", "70", "relsdealtime", "发布", "已发布"},
                {"cadm_appointaudit", "appoauditstatus", "20", "dealtime", "资格审查", "待审查"},
                {"cadm_appointissue", "issuestatus", "70", "issuetime", "签发", "已签发"}};
        for (String[] type : types) {
            BillView view = activityView(type[0], type[1], type[2], type[3]);
            service.showBillHead(view, "flexhead");
            Map<String, Object> params = shown(view).getCustomParams();
            assertEquals(type[4], params.get("billtypename"));
            assertEquals(type[5], params.get("statusname"));
            assertEquals(time, params.get("handletime"));
        }
        // An issue bill at status 20 gets no handletime, unlike the same bill at 70 in the loop
        // above.
        BillView toBeIssued = activityView("cadm_appointissue", "issuestatus", "20", "issuetime");
        service.showBillHead(toBeIssued, "flexhead");
        FormShowParameter head = shown(toBeIssued);
        assertEquals("cadm_headbillinfo", head.getFormId());
        assertNull(head.getCustomParam("handletime"));
        // The head carries the bill number, appoint type name, org name, the subhandler's number
        // and the fast-apply flag.
        assertEquals(Arrays.asList("B-1", "Promote", "HQ", "U01", true), Arrays.asList(head.getCustomParam("billno"),
                head.getCustomParam("appointtype"), head.getCustomParam("orgname"), head.getCustomParam("handlernumber"),
                head.getCustomParam("isfastapply")));
    }

    /**
     * Saves a bill whose multi-value field holds the given base data ids in order; with no ids the
     * field is empty.
     */
    private static long bill(String entity, String multiField, Object... refIds) {
        DynamicObject bill = row(entity, "billno", "B");
        for (Object id : refIds) {
            bill.getDynamicObjectCollection(multiField).addNew().set("fbasedataid", id);
        }
        return save(entity, multiField, bill.getDynamicObjectCollection(multiField));
    }

    /**
     * The flag chooses between the brew-candidate formatter and the handler formatter for the same
     * event.
     */
    private String cell(DynamicObject row, String field, boolean brew) {
        PackageDataEvent event = new PackageDataEvent(row);
        if (brew) {
            service.billListShowBrewList(event, field);
        } else {
            service.billListShowHandler(event, field);
        }
        return event.getFormatValue();
    }

    @Test
    public void handlerCellsShowNameAndNumber() {
        DynamicObject review = load("cadm_reviewbill", bill("cadm_reviewbill", "handler", ann, bob));
        review.set("subhandler", bob);
        PackageDataEvent event = new PackageDataEvent(review);
        // The one-argument overload formats the handler field: "name number" per user, joined by
        // ";".
        service.billListShowHandler(event);
        assertEquals("Ann U01;Bob U02", event.getFormatValue());
        assertEquals("Bob U02", cell(review, "subhandler", false));
        DynamicObject empty = load("cadm_reviewbill", bill("cadm_reviewbill", "handler"));
        // An empty multi-value field formats as "".
        assertEquals("", cell(empty, "handler", false));

        // A brew candidate is shown through the person of its candidate entry row.
        long cand = save("cadm_brewcandidateentry", "person", save("hrpi_person", "name", "Pat", "number", "P9"));
        DynamicObject brew = load("cadm_brewbill", bill("cadm_brewbill", "brewcandidate", cand));
        assertEquals("Pat P9", cell(brew, "brewcandidate", true));
    }

    @Test
    public void listPageNamesEachUserOnceThoughMetTwice() {
        bill("cadm_examinebill", "handler", ann, bob);
        bill("cadm_examinebill", "handler");
        bill("cadm_examinebill", "handler", ann);
        CadmFormService.CadmListShowHandler provider = new CadmFormService.CadmListShowHandler(new AbstractFormPlugin(), "handler");
        provider.setEntityId("cadm_examinebill");

        // The page has three rows, and rows 0 and 2 both read Ann U01 in the handler name column.
        DynamicObjectCollection page = provider.getData(0, 10);

        assertEquals(3, page.size());
        assertEquals("Ann U01", page.get(0).getString("handler.fbasedataid.name"));
        assertEquals("Ann U01", page.get(2).getString("handler.fbasedataid.name"));
    }

    @Test
    public void statusLabelsFollowTheBillType() {
        // The label depends on the bill type's own status field; a bill with no status field gives
        // "".
        assertEquals("待签发", service.getStatusName(row("cadm_appointissue", "issuestatus", "20")));
        assertEquals("已发布", service.getStatusName(row("cadm_appointrelease", "releasestatus", "70")));
        assertEquals("", service.getStatusName(row("cadm_brewbill")));
    }
}
