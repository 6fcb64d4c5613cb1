/*
 * Tests the review bill service on reset host rows, with one nomination shared by each test. The
 * `review` helper builds a review bill with one cooperate entry row per status. The `help` helper
 * saves review-help bills tied to a review. The tests check how `updateReviewStatusAndRate`
 * derives the rate and status from the entry rows. They check which help rows
 * `terminateUnHandledReviewCoop` changes and which users it messages. They also check the status
 * copy, the send-time stamp and two queries.
 */
package kd.tdc.cadm.bussiness.activity;

import static kd.tdc.cadm.bussiness.HostRows.load;
import static kd.tdc.cadm.bussiness.HostRows.row;
import static kd.tdc.cadm.bussiness.HostRows.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.HostRows;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.domain.review.enmus.CoopStatusEnum;
import kd.tdc.cadm.bussiness.domain.review.enmus.ReviewStatusEnum;
import kd.tdc.cadm.bussiness.domain.review.service.ReviewBillDomainService;

/** The review bill's collaboration rate, its review-help rows and its queries. */
public class ReviewBillTest {

    /**
     * Short names for the stored values of the collaboration statuses used in the entry and help
     * rows.
     */
    private static final String WAIT = CoopStatusEnum.WAIT.getVal();
    private static final String DONE = CoopStatusEnum.PROCESSED.getVal();
    private static final String DISCARD = CoopStatusEnum.DISCARD.getVal();

    private final ReviewBillDomainService service = (ReviewBillDomainService) ServiceFactory.getService("cadm_reviewbill");
    private long nominateId;

    @Before
    public void setUp() {
        HostRows.reset();
        nominateId = save("cadm_nominatebill", "billno", "NB-1");
    }

    /**
     * Builds the bill in memory so its `cooperateentry` rows can be added before one `saveOne`.
     * The id is read from the object after that save.
     */
    private long review(ReviewStatusEnum status, String... coopStatuses) {
        DynamicObject bill = row("cadm_reviewbill", "nominatebill", nominateId, "reviewstatus", status.getReviewStatus());
        for (String coopStatus : coopStatuses) {
            bill.getDynamicObjectCollection("cooperateentry").addNew().set("coopstatus", coopStatus);
        }
        new HRBaseServiceHelper("cadm_reviewbill").saveOne(bill);
        return bill.getLong("id");
    }

    /**
     * Every help row gets `cooperateentryid` 7, which is what `updateSendMsgTime(7L)` matches
     * further down.
     */
    private long help(long reviewId, long cooperater, String coopStatus) {
        return save("cadm_reviewhelpbill", "review", reviewId, "nominatebill", nominateId, "cooperater", cooperater,
                "coopstatus", coopStatus, "cooperateentryid", 7L);
    }

    /**
     * Joins the stored rate and the status enum, as in "66% IN_REVIEW", so one string checks both.
     */
    private String rateAndStatus(ReviewStatusEnum status, String... coopStatuses) {
        long reviewId = review(status, coopStatuses);
        service.updateReviewStatusAndRate(reviewId);
        DynamicObject bill = load("cadm_reviewbill", reviewId);
        return bill.getString("coopcomprate") + " " + ReviewStatusEnum.getEnumByReviewStatus(bill.getString("reviewstatus"));
    }

    @Test
    public void rateCountsProcessedOverNonDiscardedRowsAndStartsReview() {
        // 4 rows, 1 discarded, leaves 3 counted. 2 of them are processed: 2/3 is shown truncated
        // as "66%", with no decimal. A bill with only a discarded row has 0 counted rows and gives
        // "0%". BE_REVIEW moves to IN_REVIEW, while RESULT_SUBMITTED is kept.
        assertEquals("66% IN_REVIEW", rateAndStatus(ReviewStatusEnum.BE_REVIEW, DONE, DONE, WAIT, DISCARD));
        assertEquals("0% IN_REVIEW", rateAndStatus(ReviewStatusEnum.BE_REVIEW, DISCARD));
        assertEquals("100% RESULT_SUBMITTED", rateAndStatus(ReviewStatusEnum.RESULT_SUBMITTED, DONE, DISCARD));
    }

    /** Help rows WAIT, PROCESSED, DISCARD of one review and WAIT of another: their statuses, then the users messaged. */
    private List<Object> changeHelpRows(CoopStatusEnum status, String template) {
        long reviewId = review(ReviewStatusEnum.IN_REVIEW);
        long[] rows = {help(reviewId, 3001L, WAIT), help(reviewId, 3002L, DONE), help(reviewId, 3003L, DISCARD),
                help(review(ReviewStatusEnum.IN_REVIEW), 3004L, WAIT)};
        // Only the first review's id is passed, so the fourth help row, which belongs to a second
        // review, must stay WAIT.
        service.terminateUnHandledReviewCoop(Collections.singletonList(reviewId), status, template);
        List<Object> result = new ArrayList<>();
        // Statuses are collected in the order the rows were saved, and the user ids of every
        // message are appended after them.
        Arrays.stream(rows).forEach(id -> result.add(load("cadm_reviewhelpbill", id).getString("coopstatus")));
        for (MessageInfo message : MessageCenterServiceHelper.getMessages()) {
            // Every message must use the template passed in and link to a review-help bill form.
            assertEquals(template, message.getTemplateNumber());
            assertTrue(message.getContentUrl().contains("?formId=cadm_reviewhelpbill&formPkId="));
            result.addAll(message.getUserIds());
        }
        return result;
    }

    @Test
    public void terminateChangesOnlyWaitingHelpRows() {
        // TERMINATE changes only the WAIT row, and only its cooperater, 3001, is messaged.
        assertEquals(Arrays.asList(CoopStatusEnum.TERMINATE.getVal(), DONE, DISCARD, WAIT, 3001L),
                changeHelpRows(CoopStatusEnum.TERMINATE, "cadm_pyzz"));
    }

    @Test
    public void discardChangesEveryHelpRowNotYetDiscarded() {
        // DISCARD changes both the WAIT and the PROCESSED row, and messages 3001 and 3002. The row
        // already discarded (3003) is not messaged.
        assertEquals(Arrays.asList(DISCARD, DISCARD, DISCARD, WAIT, 3001L, 3002L), changeHelpRows(CoopStatusEnum.DISCARD, "cadm_zf"));
    }

    @Test
    public void queriesAndHelpBillDelegations() {
        long submitted = review(ReviewStatusEnum.RESULT_SUBMITTED);
        long waiting = help(submitted, 3001L, WAIT);
        // Same review as `waiting` but entry id 8, so `updateSendMsgTime(7L)` must leave its send
        // time null.
        long otherEntry = save("cadm_reviewhelpbill", "review", submitted, "cooperateentryid", 8L);

        // Copies the review's status onto its help bills, as the RESULT_SUBMITTED check on
        // `helpBill` shows.
        service.updateReviewStatus(submitted);
        service.updateSendMsgTime(7L);

        DynamicObject helpBill = load("cadm_reviewhelpbill", waiting);
        assertEquals(ReviewStatusEnum.RESULT_SUBMITTED.getReviewStatus(), helpBill.getString("reviewstatus"));
        assertNotNull(helpBill.getDate("sendmsgtime"));
        assertNull(load("cadm_reviewhelpbill", otherEntry).getDate("sendmsgtime"));
        assertEquals(submitted, service.getCompleteOneByNominateId("id", nominateId).getLong("id"));
        long beReview = review(ReviewStatusEnum.BE_REVIEW);
        // `submitted` is in the id list but not in the status list, so only `beReview` matches.
        DynamicObject[] found = service.queryReviewBillByIdAndStatus(
                Arrays.asList(ReviewStatusEnum.BE_REVIEW, ReviewStatusEnum.IN_REVIEW), Arrays.asList(submitted, beReview));
        assertEquals(1, found.length);
        assertEquals(beReview, found[0].getLong("id"));
    }
}
