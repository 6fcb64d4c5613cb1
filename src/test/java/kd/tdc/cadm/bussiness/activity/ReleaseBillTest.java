/*
 * Tests the release bill service on reset host rows, with a fixed current user and one nomination
 * per test. Batch release applies one data map (time, numbers, signer, print template) to the
 * queried bills and returns those it completed. A release time in the future leaves bills
 * BE_EFFECTIVE instead. Single release draws its own batch and file numbers and reports with a
 * boolean whether the bill completed. `initIssueFile` copies an issue bill's handler, time and
 * notice document onto the not-triggered release bills of the same nomination.
 */
package kd.tdc.cadm.bussiness.activity;

import static kd.tdc.cadm.bussiness.HostRows.load;
import static kd.tdc.cadm.bussiness.HostRows.save;
import static kd.tdc.cadm.bussiness.activity.PublicityBillTest.idsOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.cadm.bussiness.HostRows;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.domain.release.enums.ReleaseStatusEnum;
import kd.tdc.cadm.bussiness.domain.release.service.ReleaseBillDomainService;

/** Releasing bills now or later, copying the issue results, and the queries. */
public class ReleaseBillTest {

    /**
     * One day in milliseconds, used to put release times one day before or after now.
     */
    private static final long DAY = 86400_000L;
    private static final long USER = 2001L;

    private final ReleaseBillDomainService service = (ReleaseBillDomainService) ServiceFactory.getService("cadm_appointrelease");
    private long nominateId;

    @Before
    public void setUp() {
        HostRows.reset();
        // The service reads the handler from the request context, so `subhandler` is expected to
        // be USER. The matching `bos_user` row lets that reference resolve.
        RequestContext.get().setCurrUserId(USER);
        save("bos_user", "id", USER, "number", "u2001");
        nominateId = save("cadm_nominatebill");
    }

    private long bill(long nominate, ReleaseStatusEnum status) {
        return save("cadm_appointrelease", "nominatebill", nominate, "releasestatus", status.getNum());
    }

    /**
     * Bills are queried by id before release, so the service works on loaded objects. Only the ids
     * of the bills it returns as completed come back.
     */
    private List<Long> releaseBatch(Date releaseTime, Object... ids) {
        Map<String, Object> data = new HashMap<>();
        data.put("releasetime", releaseTime);
        data.put("relsbatchnum", "RB-1");
        data.put("relsfilenum", "RF-1");
        data.put("signer.id", 3001L);
        data.put("relsprinttpl.id", 4001L);
        // The returned collection is turned into an array so `idsOf` from PublicityBillTest can be
        // reused.
        return idsOf(service.doReleaseForBatchBill(service.queryReleaseBillById("id", Arrays.asList(ids)), data).toArray(new DynamicObject[0]));
    }

    @Test
    public void batchReleaseCompletesPastBillsAndLeavesFutureOnesWaiting() {
        long first = bill(nominateId, ReleaseStatusEnum.BE_RELEASE);
        long second = bill(nominateId, ReleaseStatusEnum.RE_PUBLICIZED);
        long later = bill(nominateId, ReleaseStatusEnum.BE_RELEASE);

        // A release time of yesterday completes both the BE_RELEASE and the RE_PUBLICIZED bill.
        assertEquals(Arrays.asList(first, second), releaseBatch(new Date(System.currentTimeMillis() - DAY), first, second));
        // A release time of tomorrow completes nothing, so the result is empty.
        assertEquals(Collections.emptyList(), releaseBatch(new Date(System.currentTimeMillis() + DAY), later));

        DynamicObject done = load("cadm_appointrelease", first);
        assertEquals(ReleaseStatusEnum.COMPLETED.getNum(), done.getString("releasestatus"));
        assertNotNull(done.getDate("relsdealtime"));
        assertEquals("RF-1", done.getString("relsfilenum"));
        assertEquals(3001L, done.getLong("signer.id"));
        assertEquals(4001L, done.getLong("relsprinttpl.id"));
        assertEquals(USER, done.getLong("subhandler.id"));
        // Completing a release also sets `billstatus` to "B".
        assertEquals("B", done.getString("billstatus"));
        DynamicObject waiting = load("cadm_appointrelease", later);
        assertEquals(ReleaseStatusEnum.BE_EFFECTIVE.getNum(), waiting.getString("releasestatus"));
        assertNull(waiting.getDate("relsdealtime"));
        // A waiting bill still gets the batch number, which is why the batch query below finds all
        // three.
        assertEquals("RB-1", waiting.getString("relsbatchnum"));
        assertEquals(Arrays.asList(first, second, later), idsOf(service.queryByPubBatchNum("id", "RB-1")));
        // Only `first` is asserted here, although `second` was completed by the same call.
        assertEquals(first, service.getEffectiveReleaseBillByNominateId(nominateId).getLong("id"));
    }

    /**
     * Releases one new BE_RELEASE bill with the given time and asserts the boolean result. The
     * status, numbers and `billstatus` are checked on the in-memory object the service changed,
     * not on a reloaded row.
     */
    private DynamicObject releaseSingle(long releaseTime, boolean expected) {
        DynamicObject bill = service.queryReleaseBillById("id", Collections.singletonList(bill(nominateId, ReleaseStatusEnum.BE_RELEASE)))[0];
        bill.set("releasetime", new Date(releaseTime));
        assertEquals(expected, service.doReleaseForSingleBill(bill));
        assertEquals("B", bill.getString("billstatus"));
        // Unlike the batch case, single release draws numbers prefixed by the release form key and
        // the release base-bill key.
        assertTrue(bill.getString("relsbatchnum").startsWith("cadm_appointrelease-"));
        assertTrue(bill.getString("relsfilenum").startsWith("cadm_releasebasebill-"));
        return bill;
    }

    @Test
    public void singleReleaseCompletesOnlyWhenTheTimeHasCome() {
        DynamicObject past = releaseSingle(System.currentTimeMillis() - DAY, true);
        assertEquals(ReleaseStatusEnum.COMPLETED.getNum(), past.getString("releasestatus"));
        DynamicObject future = releaseSingle(System.currentTimeMillis() + DAY, false);
        assertEquals(ReleaseStatusEnum.BE_EFFECTIVE.getNum(), future.getString("releasestatus"));
        // The test expects the stored row to stay BE_RELEASE while the returned object shows
        // BE_EFFECTIVE.
        assertEquals(ReleaseStatusEnum.BE_RELEASE.getNum(), load("cadm_appointrelease", future.getLong("id")).getString("releasestatus"));
    }

    @Test
    public void issueResultsGoToUntriggeredReleaseBillsOfTheSameNomination() {
        Date issueTime = new Date();
        // The handler, time and notice document set here are the three values expected on the
        // release bill.
        long issueId = save("cadm_appointissue", "nominatebill", nominateId, "issuehandler", 3001L, "issuetime", issueTime,
                "appnoticedoc", 4001L);
        // Three candidates: not triggered on this nomination (expected to be filled), triggered on
        // this nomination, and not triggered on another nomination (both expected untouched).
        long untriggered = bill(nominateId, ReleaseStatusEnum.NOT_TRIGGER);
        long triggered = bill(nominateId, ReleaseStatusEnum.BE_RELEASE);
        long otherNomination = bill(save("cadm_nominatebill"), ReleaseStatusEnum.NOT_TRIGGER);

        service.initIssueFile(new DynamicObject[]{load("cadm_appointissue", issueId)});

        DynamicObject copied = load("cadm_appointrelease", untriggered);
        // issuehandler goes to signer, issuetime to signdate, and appnoticedoc to relsprinttpl.
        assertEquals(3001L, copied.getLong("signer.id"));
        assertEquals(issueTime, copied.getDate("signdate"));
        assertEquals(4001L, copied.getLong("relsprinttpl.id"));
        assertNull(load("cadm_appointrelease", triggered).getDate("signdate"));
        assertNull(load("cadm_appointrelease", otherNomination).getDate("signdate"));
    }
}
