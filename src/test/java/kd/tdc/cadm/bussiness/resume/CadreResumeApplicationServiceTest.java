/*
 * Checks CadreResumeApplicationService by building resume rows in memory, saving them through
 * batchSave or commonBatchSave, and reading them back through the service's queries. Each resume
 * has two education entries, one work entry and one admin-org-right entry. The saves are expected
 * to renumber entry seq values and fill change-value text, except on a user-saved resume, where
 * only the admin-org-right entries are renumbered. HostRows.reset before each test clears stored
 * rows so person ids 61 to 64 match only their own resume.
 */
package kd.tdc.cadm.bussiness.resume;

import static org.junit.Assert.assertEquals;

import java.sql.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tdc.cadm.bussiness.HostRows;
import kd.tdc.cadm.bussiness.application.service.CadreResumeApplicationService;

/** Resumes are saved with renumbered entries and read back. */
public class CadreResumeApplicationServiceTest {

    private final CadreResumeApplicationService service = new CadreResumeApplicationService();

    @Before
    public void setUp() {
        HostRows.reset();
    }

    /**
     * Builds an unsaved resume in which the work seq 9 and admin-right seq 7 are out of order, so
     * renumbering shows as 1. The second graduation date, 2999-12-31, lies far in the future.
     */
    private DynamicObject resume(long person, boolean userSaved) {
        DynamicObject resume = service.newDynamic();
        resume.set("person", person);
        resume.set("usersaved", userSaved);
        DynamicObjectCollection learn = service.newEducationEntry(resume);
        learn.addNew().set("gradutiondate", Date.valueOf("2010-07-01"));
        learn.addNew().set("gradutiondate", Date.valueOf("2999-12-31"));
        DynamicObjectCollection work = service.newWorkEntry(resume);
        work.addNew().set("seq", 9);
        service.emptyEntry(resume, "adminorgrightentity").addNew().set("seq", 7);
        return resume;
    }

    @Test
    public void entriesAreRenumberedWithChangeValues() {
        service.batchSave(new DynamicObject[]{resume(61L, false)});

        DynamicObject saved = service.queryByPersonId(61L)[0];
        DynamicObjectCollection learn = saved.getDynamicObjectCollection("learnentryentity");
        // Two education rows renumbered from 1 give 2 for the second.
        assertEquals(2, learn.get(1).getInt("seq"));
        assertEquals("2010-07-01", learn.get(0).getString("learnchangevalue"));
        // The far-future graduation date is expected as the fixed text rather than as a date.
        assertEquals("至今", learn.get(1).getString("learnchangevalue"));
        DynamicObject work = saved.getDynamicObjectCollection("workentryentity").get(0);
        assertEquals(1, work.getInt("seq"));
        // The work entry sets no date and still gets the same fixed text.
        assertEquals("至今", work.getString("workchangevalue"));
    }

    @Test
    public void userSavedEntriesAreLeftButAdminRightsRenumbered() {
        service.batchSave(new DynamicObject[]{resume(62L, true)});

        DynamicObject saved = service.queryByPersonId(62L)[0];
        DynamicObject work = saved.getDynamicObjectCollection("workentryentity").get(0);
        // With usersaved true, the seq 9 from resume() is kept and no change value is written.
        assertEquals(9, work.getInt("seq"));
        assertEquals(null, work.get("workchangevalue"));
        assertEquals(1, saved.getDynamicObjectCollection("adminorgrightentity").get(0).getInt("seq"));
    }

    @Test
    public void existingResumeIsUpdatedAndFoundByTheQueries() {
        DynamicObject existing = resume(63L, false);
        // Stored once with commonBatchSave so the later batchSave meets an existing resume; the id
        // read from the same object afterwards is compared with the query results.
        existing.set("writer", 1L);
        service.commonBatchSave(new DynamicObject[]{existing});
        existing.set("marrystatus", "married");
        DynamicObject closed = resume(64L, false);
        // An end date on resume 64's admin-right entry keeps it out of
        // getNeedUpdateManagerLenData, which should return only resume 63, whose entry has no end
        // date.
        closed.getDynamicObjectCollection("adminorgrightentity").get(0).set("enddate", Date.valueOf("2020-01-01"));

        service.batchSave(new DynamicObject[]{existing, closed});

        long id = existing.getLong("id");
        assertEquals(2, service.queryByPersonIds(java.util.Arrays.asList(63L, 64L)).length);
        assertEquals("married", service.queryMarryStatus(id).getString("marrystatus"));
        // writer.id reads through the writer reference set before the first save.
        assertEquals(1L, service.getWriteAndApproveInfo(63L).getLong("writer.id"));
        DynamicObject[] open = service.getNeedUpdateManagerLenData();
        assertEquals(1, open.length);
        assertEquals(id, open[0].getLong("id"));
    }
}
