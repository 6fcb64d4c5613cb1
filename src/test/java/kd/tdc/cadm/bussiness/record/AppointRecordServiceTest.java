/*
 * Tests AppointRecordService reads and writes over tdcs_appointrecord and tdcs_relational host
 * rows. setUp saves two appointment records for employee 51 through the service itself. It then
 * reads their ids back in save order, so that inForce is the status-"1" record and ended the
 * status-"0" one. The tests check each lookup by employee, appoint id, dismiss bill and entity
 * name, and that only unpulled relations are found and updated.
 */
package kd.tdc.cadm.bussiness.record;

import static kd.tdc.cadm.bussiness.HostRows.load;
import static kd.tdc.cadm.bussiness.HostRows.row;
import static kd.tdc.cadm.bussiness.HostRows.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tdc.cadm.bussiness.HostRows;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.external.AppointRecordService;

/** Appointment records and relations are read and written. */
public class AppointRecordServiceTest {

    private final AppointRecordService service = ServiceFactory.getService(AppointRecordService.class);
    /**
     * These ids are assigned on save, so setUp reads them back instead of fixing them.
     */
    private long inForce;
    private long ended;

    @Before
    public void setUp() {
        HostRows.reset();
        // The first record is in force with appoint id 701. The second has ended, with appoint id
        // 702 and dismiss bill 801.
        service.save(new DynamicObject[]{
                row("tdcs_appointrecord", "employee", 51L, "bizstatus", "1", "appointid", 701L,
                        "appointdate", java.sql.Date.valueOf("2024-01-01")),
                row("tdcs_appointrecord", "employee", 51L, "bizstatus", "0", "appointid", 702L, "dismissbillid", 801L)});
        // The ids are read in save order, so index 0 is the in-force record.
        DynamicObject[] all = service.queryAllAppointRecordData("id,appointid");
        inForce = all[0].getLong("id");
        ended = all[1].getLong("id");
    }

    @Test
    public void recordsAreFoundByEmployeeBillAndPage() {
        // Only the status-"1" record counts as effective.
        DynamicObject[] effective = service.queryEffectiveAppointRecordByEmployee(Collections.singletonList(51L));
        assertEquals(1, effective.length);
        assertEquals(inForce, effective[0].getLong("id"));
        assertEquals(inForce, service.queryAppointRecordByAppointId("id", 701L).getLong("id"));
        // The single-id lookup returns null for the ended record's appoint id, 702.
        assertNull(service.queryAppointRecordByAppointId("id", 702L));
        assertEquals(ended, service.queryAppointRecordByDismissId("id", 801L).getLong("id"));
        // The multi-id lookup returns both records, ended one included.
        assertEquals(2, service.queryAppointRecordByAppointIds("id", Arrays.asList(701L, 702L)).length);
        assertEquals(java.sql.Date.valueOf("2024-01-01"), service.getTenureInfoByAppointId(701L).getDate("appointdate"));
        QFilter[] byEmployee = {new QFilter("employee", "=", 51L)};
        assertEquals(2, service.getDataForPersonResumeEntry("tdcs_appointrecord", byEmployee, "id").length);
        // The entity name passed in chooses the table, so another entity finds none of employee
        // 51's rows.
        assertEquals(0, service.getDataForPersonResumeEntry("tdcs_other", byEmployee, "id").length);
    }

    @Test
    public void onlyUnpulledRelationsAreFoundAndUpdated() {
        long open = save("tdcs_relational", "empposrel", 91L, "ispull", false);
        // This relation is already pulled, so the query skips it.
        save("tdcs_relational", "empposrel", 92L, "ispull", true);

        DynamicObject[] relations = service.queryRelationByEmpPosIds(Arrays.asList(91L, 92L));
        assertEquals(1, relations.length);
        relations[0].set("ispull", true);
        service.updateRelation(relations);

        // Reloading the row confirms that the flag was saved, not just set on the object.
        assertEquals(true, load("tdcs_relational", open).getBoolean("ispull"));
    }
}
