package kd.tdc.cadm.bussiness.appoint;

import static kd.tdc.cadm.bussiness.HostRows.load;
import static kd.tdc.cadm.bussiness.HostRows.row;
import static kd.tdc.cadm.bussiness.HostRows.save;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.HostRows;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;

/** Base of the appointment-flow tests: a fresh store, the nominate service, and rows of the flow. */
abstract class AppointFlow {

    final NominateApplicationService service = ServiceFactory.getService(NominateApplicationService.class);

    /** The six activity forms and, at the same index, the status field of each. */
    static final List<String> FORMS = Arrays.asList("cadm_appointaudit", "cadm_reviewbill", "cadm_examinebill",
            "cadm_appointissue", "cadm_publicity", "cadm_appointrelease");
    static final List<String> STATUS = Arrays.asList("appoauditstatus", "reviewstatus", "examinestatus",
            "issuestatus", "pubstatus", "releasestatus");
    /** Codes shared by the six status enums: not triggered, triggered, terminated, deleted. */
    static final String NOT_TRIGGER = "10";
    static final String TRIGGERED = "20";
    static final String TERMINATED = "80";
    static final String DEL = "90";
    /** The activity of FORMS[i] is ACTIVITY + i. */
    static final long ACTIVITY = 600L;

    @Before
    public void resetHost() {
        HostRows.reset();
    }

    /** An activity scheme: per form i, activity ACTIVITY + i, sla 10 + i, scene "S", policy "P". */
    static long scheme() {
        DynamicObject scheme = row("cadm_actvschemehis");
        for (int i = 0; i < FORMS.size(); i++) {
            DynamicObject entry = scheme.getDynamicObjectCollection("actschemeentry").addNew();
            entry.set("activity", ACTIVITY + i);
            entry.set("scene", "S");
            entry.set("policy", "P");
            DynamicObject info = entry.getDynamicObjectCollection("actinfo").addNew();
            info.set("actbizobj", save("bos_entityobject", "number", FORMS.get(i)));
            info.set("sla", 10 + i);
        }
        new HRBaseServiceHelper("cadm_actvschemehis").saveOne(scheme);
        return scheme.getLong("id");
    }

    /** The bill of form i for the nominate bill, in that status; a handler or instance of 0 means none. */
    static long activityBill(int i, long nominateId, String status, long handlerId, long instanceId) {
        DynamicObject bill = row(FORMS.get(i), "nominatebill", nominateId, "matchactv", ACTIVITY + i, "billno", "NB-1",
                STATUS.get(i), status, "instanceid", instanceId);
        if (handlerId != 0L) {
            bill.getDynamicObjectCollection("handler").addNew().set("fbasedataid", handlerId);
        }
        new HRBaseServiceHelper(FORMS.get(i)).saveOne(bill);
        return bill.getLong("id");
    }

    /** A workflow task bound to an activity of form i of the nominate bill. */
    static void task(long instanceId, long nominateId, int i) {
        save("cadm_actvtask", "instanceid", instanceId, "nominatebill", nominateId, "bindbizkey", FORMS.get(i),
                "taskstatus", "1");
    }

    static DynamicObject[] bills(String entity, String field, Object value) {
        return new HRBaseServiceHelper(entity).query("", new QFilter[]{new QFilter(field, "=", value)});
    }

    static String status(int i, long billId) {
        return load(FORMS.get(i), billId).getString(STATUS.get(i));
    }

    /** The messages filed, e.g. "cadm_stop[2001]". */
    static List<String> sent() {
        return MessageCenterServiceHelper.getMessages().stream()
                .map(message -> message.getTemplateNumber() + message.getUserIds()).collect(Collectors.toList());
    }

    static String link(int index) {
        return MessageCenterServiceHelper.getMessages().get(index).getContentUrl();
    }
}
