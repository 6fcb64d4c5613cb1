/*
 * Tests the permission-filtered nominate query and two reference rewrites on a loaded nominate
 * bill. PermissionServiceHelper.grant stores which orgs a user may see for an app, entity and
 * item. queryNominateByPermission returns appointment bills in those orgs whose status is in the
 * given list. setUp clears host rows and both helpers, so grants and HR data do not carry over
 * between tests.
 */
package kd.tdc.cadm.bussiness.nominatedata;

import static kd.tdc.cadm.bussiness.HostRows.ids;
import static kd.tdc.cadm.bussiness.HostRows.load;
import static kd.tdc.cadm.bussiness.HostRows.save;
import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.tdc.cadm.bussiness.HostRows;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;
import kd.tdc.cadm.bussiness.domain.nominate.enums.ApplyKindEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.AppointStatusEnum;

/** The nominate permission list, and repointed references. */
public class NominateDataTest {

    /**
     * The same app and item values are used for the grant and for the query.
     */
    private static final String APP = "1W6FQ9DP=KX3";
    private static final String ITEM = "47150e89000000ac";
    private static final String ING = AppointStatusEnum.ING_APPOINT.getVal();

    private final NominateApplicationService service = ServiceFactory.getService(NominateApplicationService.class);

    @Before
    public void setUp() {
        HostRows.reset();
        PermissionServiceHelper.clear();
        HRMServiceHelper.clear();
    }

    /**
     * Saves an APPOINT-kind bill in the given org and status.
     */
    private long appoint(long org, String status) {
        return save("cadm_nominatebill", "org", org, "applykind", ApplyKindEnum.APPOINT.getNumber(), "appointstatus", status);
    }

    @Test
    public void permissionListHoldsAppointmentsInTheStatusesOfTheGrantedOrgs() {
        // Org 1 is not granted to user 3, so this row is excluded.
        appoint(1L, ING);
        long inOrg2 = appoint(2L, ING);
        // Org 2 is granted, but SUCCESS is not among the queried statuses.
        appoint(2L, AppointStatusEnum.SUCCESS_APPOINT.getVal());
        // A DISMISS-kind bill is excluded even in the right org and status.
        save("cadm_nominatebill", "org", 2L, "applykind", ApplyKindEnum.DISMISS.getNumber(), "appointstatus", ING);
        // User 3 may see only org 2.
        PermissionServiceHelper.grant(3L, APP, "cadm_nominatebill", ITEM, Collections.singletonList(2L));

        assertEquals(Collections.singletonList(inOrg2),
                ids(service.queryNominateByPermission("id", 3L, Collections.singletonList(ING), ITEM)));
    }

    @Test
    public void referencesRepointToSourceVidOrBoId() {
        long position = save("hbpm_positionhr", "sourcevid", 601L, "boid", 701L);
        long org = save("haos_adminorghr", "sourcevid", 602L, "boid", 702L);
        // The bill is loaded, so both calls change this object. dadminorg and bcompanyhis point at
        // the same org.
        DynamicObject bill = load("cadm_nominatebill", save("cadm_nominatebill", "aposition", position,
                "dadminorg", org, "bcompanyhis", org));

        // Only the named fields are touched: aposition moves to source version 601, while
        // dadminorg keeps its own id.
        service.setFieldValueToSourceVid(bill, "aposition", "ajob");
        assertEquals(601L, bill.getLong("aposition_id"));
        assertEquals(org, bill.getLong("dadminorg_id"));

        // The org fields move to the org's boid, 702. ajob was never set and stays 0.
        service.setOpBoId(bill);
        assertEquals(702L, bill.getLong("dadminorg_id"));
        assertEquals(702L, bill.getLong("bcompanyhis_id"));
        assertEquals(0L, bill.getLong("ajob_id"));
    }
}
