/*
 * Checks read-only queries of TenureApplicationService against cadm_tenure and cadm_probation rows
 * written with HostRows.save. The non-leave queries should return an employee's tenures that are
 * not LEAVE, optionally narrowed by position, job or standard post. The effective-data query picks
 * probation tenures by positive status. The permission queries keep only rows in orgs granted to a
 * user, or every matching row for a super user. setUp clears stored rows and the permission and
 * HRM helpers' state so grants do not carry between tests.
 */
package kd.tdc.cadm.bussiness.tenure;

import static kd.tdc.cadm.bussiness.HostRows.save;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.tdc.cadm.bussiness.HostRows;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.TenureApplicationService;
import kd.tdc.cadm.bussiness.domain.tenure.enums.PositiveStatusEnum;
import kd.tdc.cadm.bussiness.domain.tenure.enums.TenureStatusEnum;

/** Tenure and probation queries. */
public class TenureQueryTest {

    private static final String PROBATION = TenureStatusEnum.PROBATION.getNumber();
    private static final String ASSUME = TenureStatusEnum.ASSUME.getNumber();
    private static final String LEAVE = TenureStatusEnum.LEAVE.getNumber();

    private final TenureApplicationService service = ServiceFactory.getService(TenureApplicationService.class);

    @Before
    public void setUp() {
        HostRows.reset();
        PermissionServiceHelper.clear();
        HRMServiceHelper.clear();
    }

    /**
     * Sorted so the comparison does not depend on the order in which the query returns rows.
     */
    private static List<Long> ids(DynamicObject[] rows) {
        List<Long> ids = HostRows.ids(rows);
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void nonLeaveQueriesNarrowByPostAndTakeZeroAsAny() {
        long post = 11L;
        long job = 12L;
        long standardPost = 13L;
        // Employee 1 has three open tenures, keyed by position, job and standard post
        // respectively, plus one LEAVE tenure. Employee 2's tenure on the same post must never
        // appear.
        long onPost = save("cadm_tenure", "employee", 1L, "position", post, "tenurestatus", ASSUME);
        long onJob = save("cadm_tenure", "employee", 1L, "job", job, "tenurestatus", PROBATION);
        long onStandardPost = save("cadm_tenure", "employee", 1L, "standardpost", standardPost, "tenurestatus", ASSUME);
        save("cadm_tenure", "employee", 1L, "position", post, "tenurestatus", LEAVE);
        save("cadm_tenure", "employee", 2L, "position", post, "tenurestatus", ASSUME);
        List<Long> open = Arrays.asList(onPost, onJob, onStandardPost);

        assertEquals(open, ids(service.queryNonLeaveDataByEmployee("id", 1L)));
        // A 0 post, job or standard-post id means no narrowing, so each of these gives all three
        // open tenures.
        assertEquals(open, ids(service.queryNonLeaveDataByEmployeeAndPosition("id", 1L, 0L)));
        assertEquals(open, ids(service.queryNonLeaveDataByEmployeeAndJob("id", 1L, 0L)));
        assertEquals(open, ids(service.queryNonLeaveDataByEmployeeAndStandardPosition("id", 1L, 0L)));
        // A real id keeps only the tenure on that post, job or standard post.
        assertEquals(Collections.singletonList(onPost), ids(service.queryNonLeaveDataByEmployeeAndPosition("id", 1L, post)));
        assertEquals(Collections.singletonList(onJob), ids(service.queryNonLeaveDataByEmployeeAndJob("id", 1L, job)));
        assertEquals(Collections.singletonList(onStandardPost),
                ids(service.queryNonLeaveDataByEmployeeAndStandardPosition("id", 1L, standardPost)));
    }

    @Test
    public void beEffectiveDataIsProbationConfirmedAndAppointIdComesFromTheTenure() {
        long due = save("cadm_tenure", "tenurestatus", PROBATION, "positivestatus", PositiveStatusEnum.INEFFECTIVE.getNumber());
        save("cadm_tenure", "tenurestatus", PROBATION, "positivestatus", PositiveStatusEnum.TODO.getNumber());
        save("cadm_tenure", "tenurestatus", ASSUME, "positivestatus", PositiveStatusEnum.INEFFECTIVE.getNumber());
        long bill = save("cadm_nominatebill", "billno", "NB-1");
        // appoint points at the nominate bill, so getAppointIdById gives the bill's id; an id with
        // no tenure gives 0.
        long appointed = save("cadm_tenure", "appoint", bill);

        assertEquals(Collections.singletonList(due), ids(service.queryBeEffectiveData()));
        assertEquals(bill, service.getAppointIdById(appointed));
        assertEquals(0L, service.getAppointIdById(999L));
    }

    @Test
    public void permissionQueriesKeepTheGrantedOrgsAndTheirStatuses() {
        // User 7's grant covers org 21 only. The LEAVE row in 21 is dropped by the status list,
        // and the row in org 22 by the missing grant.
        long inOrg = save("cadm_tenure", "org", 21L, "employee", 1L, "tenurestatus", ASSUME);
        save("cadm_tenure", "org", 21L, "employee", 2L, "tenurestatus", LEAVE);
        save("cadm_tenure", "org", 22L, "employee", 1L, "tenurestatus", ASSUME);
        long onProbation = save("cadm_probation", "positivestatus", PositiveStatusEnum.TODO.getNumber());
        // A probation row whose positive status is a single space is expected to be left out, even
        // for the super user.
        save("cadm_probation", "positivestatus", " ");
        List<String> assume = Collections.singletonList(ASSUME);
        PermissionServiceHelper.grant(7L, "1W6FQ9DP=KX3", "cadm_tenure", "47150e89000000ac", Collections.singletonList(21L));
        PermissionServiceHelper.addSuperUser(8L);

        assertEquals(Collections.singletonList(inOrg), ids(service.queryByPermission("id", 7L, assume, "47150e89000000ac")));
        // The employee filter drops employee 2's row, and the grant drops the org 22 row, leaving
        // only the org 21 row.
        assertEquals(Collections.singletonList(inOrg), ids(service.queryByPermissionAndQFilters("id", 7L,
                Collections.singletonList(new QFilter("employee", "=", 1L)), "47150e89000000ac")));
        assertEquals(Collections.singletonList(onProbation), ids(service.queryProbationByPermission("id", 8L, null, "x")));
    }
}
