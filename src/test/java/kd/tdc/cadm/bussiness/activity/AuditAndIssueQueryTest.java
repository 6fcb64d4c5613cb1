/*
 * Checks which appointment audit bills a handler may query, and how issue bills are found by
 * nomination and by batch number. Each test starts from emptied stores, grants and data rules,
 * plus one nomination that is being appointed. The first test changes access step by step and
 * checks the ids returned after each step, so its assertions depend on call order.
 */
package kd.tdc.cadm.bussiness.activity;

import static kd.tdc.cadm.bussiness.HostRows.row;
import static kd.tdc.cadm.bussiness.HostRows.save;
import static kd.tdc.cadm.bussiness.activity.PublicityBillTest.idsOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.tdc.cadm.bussiness.HostRows;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.domain.appointaudit.enums.AppointAuditStatusEnum;
import kd.tdc.cadm.bussiness.domain.appointaudit.service.AppointAuditDomainService;
import kd.tdc.cadm.bussiness.domain.issue.enums.IssueStatusEnum;
import kd.tdc.cadm.bussiness.domain.issue.service.IssueBillDomainService;
import kd.tdc.cadm.bussiness.domain.nominate.enums.AppointStatusEnum;

/** The audit bills a handler may see (with every branch of PermissionUtil), and the issue bill queries. */
public class AuditAndIssueQueryTest {

    private static final String APP = "1W6FQ9DP=KX3";
    private static final String TO_BE_AUDIT = AppointAuditStatusEnum.TO_BE_AUDIT.getNumber();

    private final AppointAuditDomainService audit = (AppointAuditDomainService) ServiceFactory.getService("cadm_appointaudit");
    private final IssueBillDomainService issue = (IssueBillDomainService) ServiceFactory.getService("cadm_appointissue");
    private long appointing;

    @Before
    public void setUp() {
        HostRows.reset();
        PermissionServiceHelper.clear();
        HRMServiceHelper.clear();
        // Audit bills are returned only through an underway nomination, so most bills below are
        // tied to this one.
        appointing = save("cadm_nominatebill", "appointstatus", AppointStatusEnum.ING_APPOINT.getVal());
    }

    private long auditBill(long org, long handler, long nominate, AppointAuditStatusEnum status) {
        DynamicObject bill = row("cadm_appointaudit", "org", org, "nominatebill", nominate, "appoauditstatus", status.getNumber());
        // The handler is a multi-select field, so the handler id goes into a new row of its
        // collection.
        bill.getDynamicObjectCollection("handler").addNew().set("fbasedataid", handler);
        return new HRBaseServiceHelper("cadm_appointaudit").saveOne(bill).getLong("id");
    }

    @Test
    public void handlerSeesBillsOfPermittedOrgsWhoseNominationIsUnderway() {
        long waiting = save("cadm_nominatebill", "appointstatus", AppointStatusEnum.WAIT_APPOINT.getVal());
        long toAudit = auditBill(11L, 2001L, appointing, AppointAuditStatusEnum.TO_BE_AUDIT);
        long complete = auditBill(11L, 2001L, appointing, AppointAuditStatusEnum.COMPLETE);
        long otherOrg = auditBill(12L, 2001L, appointing, AppointAuditStatusEnum.TO_BE_AUDIT);
        long ofSuperUser = auditBill(11L, 2002L, appointing, AppointAuditStatusEnum.TO_BE_AUDIT);
        // This bill has the same org, handler and status as toAudit, but its nomination is
        // waiting, so no query below returns it.
        auditBill(11L, 2001L, waiting, AppointAuditStatusEnum.TO_BE_AUDIT);
        PermissionServiceHelper.grant(2001L, APP, "cadm_appointaudit", "view", Collections.singletonList(11L));

        // Org 11 is granted, so otherOrg (org 12), ofSuperUser (handler 2002) and the bill of the
        // waiting nomination drop out. A null status list keeps both statuses.
        assertEquals(Arrays.asList(toAudit, complete), idsOf(audit.queryByPermission("id", 2001L, null, "view")));
        assertEquals(Collections.singletonList(toAudit),
                idsOf(audit.queryByPermission("id", 2001L, Collections.singletonList(TO_BE_AUDIT), "view")));
        // Only view was granted, so the edit permission yields nothing.
        assertEquals(0, audit.queryByPermission("id", 2001L, null, "edit").length);
        PermissionServiceHelper.addSuperUser(2002L);
        // The super user is not limited by org grants, yet only its own bill comes back, so the
        // handler match still applies.
        assertEquals(Collections.singletonList(ofSuperUser), idsOf(audit.queryByPermission("id", 2002L, null, "edit")));

        // The data rule narrows the granted rows to TO_BE_AUDIT, which drops complete.
        HRMServiceHelper.setDataRule("cadm_appointaudit", new kd.bos.orm.query.QFilter("appoauditstatus", "=", TO_BE_AUDIT));
        assertEquals(Collections.singletonList(toAudit), idsOf(audit.queryByPermission("id", 2001L, null, "view")));
        // Granting with a null org list opens every org, so otherOrg joins while the data rule
        // still keeps complete out.
        PermissionServiceHelper.grant(2001L, APP, "cadm_appointaudit", "view", null);
        assertEquals(Arrays.asList(toAudit, otherOrg), idsOf(audit.queryByPermission("id", 2001L, null, "view")));
        // Among the several audit bills of this nomination, the query is expected to return the
        // COMPLETE one.
        assertEquals(complete, audit.queryAuditByAppointId("id", appointing).getLong("id"));
    }

    @Test
    public void issueQueriesByNominationAndBatch() {
        long deleted = save("cadm_appointissue", "nominatebill", appointing, "issuestatus", IssueStatusEnum.DEL.getNumber(), "issuebatchnum", "IB-1");
        long issued = save("cadm_appointissue", "nominatebill", appointing, "issuestatus", IssueStatusEnum.HAS_ISSUED.getNumber(), "issuebatchnum", "IB-1");
        save("cadm_appointissue", "nominatebill", save("cadm_nominatebill"), "issuestatus", IssueStatusEnum.TOBE_ISSUE.getNumber(), "issuebatchnum", "IB-2");

        // The DEL bill of the same nomination is skipped and the issued one is returned.
        assertEquals(issued, issue.getEffectiveIssueBillByNominateId(appointing).getLong("id"));
        assertEquals(issued, issue.queryOneByNominateId("id", appointing).getLong("id"));
        // The batch query does not skip deleted bills and keeps save order; the IB-2 bill is left
        // out.
        assertEquals(Arrays.asList(deleted, issued), idsOf(issue.getByIssueBatchNum("id", "IB-1")));
        // A nomination with no issue bills gives null.
        assertNull(issue.getEffectiveIssueBillByNominateId(save("cadm_nominatebill")));
    }
}
