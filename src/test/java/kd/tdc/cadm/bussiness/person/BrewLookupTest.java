/*
 * Tests BrewBillApplicationService lookups against host rows that are cleared before each test.
 * Three queries reduce lists of post ids to the management ones for positions, standard positions
 * and jobs. The other lookups return a person's certificates, service figures, org relations and
 * base info, mostly as maps keyed by person id.
 */
package kd.tdc.cadm.bussiness.person;

import static kd.tdc.cadm.bussiness.HostRows.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.tdc.cadm.bussiness.HostRows;
import kd.tdc.cadm.bussiness.application.service.BrewBillApplicationService;

/** People and posts looked up for brewing. */
public class BrewLookupTest {

    /**
     * Built directly instead of through ServiceFactory.
     */
    private final BrewBillApplicationService service = new BrewBillApplicationService();

    @Before
    public void setUp() {
        HostRows.reset();
    }

    @Test
    public void onlyManagementPostsOfEachKindAreKept() {
        long managePosition = save("hbpm_positionhr", "ismanage", true);
        long plainPosition = save("hbpm_positionhr", "ismanage", false);
        long manageStandard = save("hbpm_stposition", "ismanage", true);
        long plainJob = save("hbjm_jobhr", "ismanage", false);
        long manageJob = save("hbjm_jobhr", "ismanage", true);

        // Each query keeps only the ids of rows saved with ismanage true, out of the ids passed
        // in.
        assertEquals(Collections.singletonList(managePosition), service.queryManagePosition(Arrays.asList(managePosition, plainPosition)));
        assertEquals(Collections.singletonList(manageStandard), service.queryManageStandardPosition(Arrays.asList(manageStandard)));
        assertEquals(Collections.singletonList(manageJob), service.queryManageJob(Arrays.asList(plainJob, manageJob)));
    }

    @Test
    public void personDetailsAndRelationsAreKeyedByPerson() {
        // The number P-1 is the key for the lookup by number.
        long person = save("hrpi_person", "number", "P-1", "name", "Li");
        // The two certificate texts come back joined as "A,B", in save order.
        save("tdcs_cerprocessrecord", "person", person, "cerstandtxt", "A");
        save("tdcs_cerprocessrecord", "person", person, "cerstandtxt", "B");
        save("hrpi_perserlen", "person", person, "socialworkage", 12, "servicelength", 3);
        // The in-force relation: status "1", primary, starting in 2020.
        long open = save("hrpi_empposorgrel", "person", person, "employee", 51L, "position", 41L, "businessstatus", "1",
                "isprimary", true, "startdate", java.sql.Date.valueOf("2020-01-01"));
        // The ended relation, status "0" from 2010 to 2019, is dropped by both relation queries.
        save("hrpi_empposorgrel", "person", person, "employee", 51L, "position", 41L, "businessstatus", "0",
                "startdate", java.sql.Date.valueOf("2010-01-01"), "enddate", java.sql.Date.valueOf("2019-12-31"));

        assertEquals("A,B", service.getCerProService(person));
        assertEquals(12, service.queryPersonSocialWorkAge(Collections.singletonList(person)).get(person));
        assertEquals(3, service.queryPersonServiceLength(Collections.singletonList(person)).get(person));
        // The position query returns a map whose "data" entry holds the rows as maps. The cast is
        // unchecked.
        List<Map<String, Object>> inForce = (List<Map<String, Object>>) service.queryEmpOrgRelByPos("position", 41L).get("data");
        assertEquals(1, inForce.size());
        assertEquals(open, inForce.get(0).get("id"));
        assertEquals(1, service.queryEmpposorgrels(Collections.singletonList(person)).get(person).size());
        // The input is employee id 51, but the result is keyed by person.
        assertEquals(open, service.getEmpJobRelGroupByPersonId(Collections.singletonList(51L)).get(person).get("id"));
        assertEquals("Li", service.getPersonBaseInfo(Collections.singletonList(person)).get(person).get("name"));
        assertEquals(person, service.getPersonBaseInfoByNumber("P-1").getLong("id"));
        // A person with no certificate records yields an empty string.
        assertTrue(service.getCerProService(person + 1).isEmpty());
    }
}
