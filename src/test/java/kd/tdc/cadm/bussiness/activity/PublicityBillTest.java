/*
 * Tests the publicity bill service on reset host rows. Bills are created with a billno, a status
 * and an optional batch number. The first test has `doPublicAfterConfirmOp` copy one shared info
 * map onto the confirmable bills. They must end up with the same newly drawn batch and file
 * numbers, and the billnos it did not publish come back. The other tests check that a status
 * change draws fresh numbers. They also check which statuses the nomination and batch-number
 * queries return. The static `idsOf` helper is shared with ReleaseBillTest.
 */
package kd.tdc.cadm.bussiness.activity;

import static kd.tdc.cadm.bussiness.HostRows.load;
import static kd.tdc.cadm.bussiness.HostRows.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.cadm.bussiness.HostRows;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.domain.publicity.enums.PublicityStatusEnum;
import kd.tdc.cadm.bussiness.domain.publicity.service.PublicityBillDomainService;

/** Publishing confirmed publicity bills under one batch and file number, and the queries. */
public class PublicityBillTest {

    private final PublicityBillDomainService service = (PublicityBillDomainService) ServiceFactory.getService("cadm_publicity");

    @Before
    public void setUp() {
        HostRows.reset();
    }

    /**
     * A null `batchNum` leaves the bill without a batch number, so any number seen later was drawn
     * by the service.
     */
    private long bill(String billno, PublicityStatusEnum status, String batchNum) {
        return save("cadm_publicity", "billno", billno, "pubstatus", status.getPubStatus(), "pubbatchnum", batchNum);
    }

    @Test
    public void confirmPublishesConfirmableBillsUnderOneBatchAndReturnsTheOthers() {
        // BE_PUBLIC and BE_SUBMIT are the two statuses this test expects to be published;
        // IN_PUBLIC with batch "OLD" is expected to be refused.
        long bePublic = bill("PB-1", PublicityStatusEnum.BE_PUBLIC, null);
        long beSubmit = bill("PB-2", PublicityStatusEnum.BE_SUBMIT, null);
        long inPublic = bill("PB-3", PublicityStatusEnum.IN_PUBLIC, "OLD");
        long fileId = save("bd_attachment", "name", "notice.pdf");
        Date start = new Date();
        Map<String, Object> info = new HashMap<>();
        info.put("pubstartdate", start);
        // End date is exactly one day after start: 86,400,000 ms.
        info.put("pubenddate", new Date(start.getTime() + 86400_000L));
        info.put("pubfile", fileId);
        info.put("pubstatus", PublicityStatusEnum.IN_PUBLIC.getPubStatus());
        info.put("pubinstruction", "five days");

        // The result holds billnos, not ids, and only the refused bill's: PB-3.
        assertEquals(Collections.singleton("PB-3"), service.doPublicAfterConfirmOp(info, Arrays.asList(bePublic, beSubmit, inPublic)));

        DynamicObject first = load("cadm_publicity", bePublic);
        DynamicObject second = load("cadm_publicity", beSubmit);
        for (DynamicObject published : Arrays.asList(first, second)) {
            assertEquals(PublicityStatusEnum.IN_PUBLIC.getPubStatus(), published.getString("pubstatus"));
            assertEquals(fileId, published.getLong("pubfile.id"));
            assertEquals(start, published.getDate("pubstartdate"));
            assertEquals("five days", published.getString("pubinstruction"));
        }
        // New batch numbers start with the publicity form key and file numbers with the base-bill
        // key. Both published bills get the same pair, so the numbers are drawn once per call, not
        // once per bill.
        assertTrue(first.getString("pubbatchnum").startsWith("cadm_publicity-"));
        assertTrue(first.getString("pubfilenum").startsWith("cadm_publicitybasebill-"));
        assertEquals(first.getString("pubbatchnum"), second.getString("pubbatchnum"));
        assertEquals(first.getString("pubfilenum"), second.getString("pubfilenum"));
        // The refused bill keeps its old batch number, so the call does not write to bills it
        // returns.
        assertEquals("OLD", load("cadm_publicity", inPublic).getString("pubbatchnum"));
    }

    @Test
    public void statusChangeDrawsNewNumbers() {
        long id = bill("PB-1", PublicityStatusEnum.BE_SUBMIT, "OLD");

        // The bill passed in comes from `queryPublicityBillById`, not from `load`, and the stored
        // row is read back afterwards to see what was persisted.
        service.updatePublicityBillByStatus(service.queryPublicityBillById("id", Collections.singletonList(id))[0], PublicityStatusEnum.RE_PUBLICIZED.getPubStatus());

        DynamicObject bill = load("cadm_publicity", id);
        assertEquals(PublicityStatusEnum.RE_PUBLICIZED.getPubStatus(), bill.getString("pubstatus"));
        // Although the bill already had batch "OLD", a status change replaces it with a new
        // number.
        assertNotEquals("OLD", bill.getString("pubbatchnum"));
        assertTrue(bill.getString("pubfilenum").startsWith("cadm_publicitybasebill-"));
    }

    @Test
    public void batchAndNominateQueries() {
        long nominateId = save("cadm_nominatebill");
        // Only this bill is tied to the nomination, and it is COMPLETED, which the test expects to
        // count as effective.
        long completed = save("cadm_publicity", "nominatebill", nominateId, "pubstatus", PublicityStatusEnum.COMPLETED.getPubStatus(),
                "pubbatchnum", "B1");
        long inPublic = bill("PB-2", PublicityStatusEnum.IN_PUBLIC, "B1");
        long beEffective = bill("PB-3", PublicityStatusEnum.BE_EFFECTIVE, "B2");
        // Same IN_PUBLIC status as PB-2, but batch B3 is outside both queried lists.
        bill("PB-4", PublicityStatusEnum.IN_PUBLIC, "B3");

        assertEquals(completed, service.getEffectivePublicityBillByNominateId(nominateId).getLong("id"));
        // `getByPubBatchNumList` leaves out the COMPLETED bill of B1, while
        // `getAllByPubBatchNumList` keeps it. Both are expected in creation order.
        assertEquals(Arrays.asList(inPublic, beEffective), idsOf(service.getByPubBatchNumList("id", Arrays.asList("B1", "B2"))));
        assertEquals(Arrays.asList(completed, inPublic, beEffective), idsOf(service.getAllByPubBatchNumList("id", Arrays.asList("B1", "B2"))));
    }

    /**
     * Keeps the array's order, so list equality also checks the order the services return.
     */
    static List<Long> idsOf(DynamicObject[] rows) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
