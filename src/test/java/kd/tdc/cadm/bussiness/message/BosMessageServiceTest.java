/*
 * Tests the static BosMessageService sends. Filed MessageInfo objects are read back from the test
 * message centre in filing order, and rows in cadm_msgmaintain are read back as the record of each
 * send. Plain sends are filed but not recorded. Template and recorded sends also write a record,
 * and the entity filed on the message can differ from the one recorded. setUp makes user 7 the
 * sender, and tearDown restores user 1.
 */
package kd.tdc.cadm.bussiness.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.HostRows;
import kd.tdc.cadm.bussiness.application.external.BosMessageService;

/** Messages are filed in the message centre and, for template sends, recorded. */
public class BosMessageServiceTest {

    /**
     * There is one recipient user id for every send.
     */
    private static final List<Long> TO = Collections.singletonList(2001L);

    @Before
    public void setUp() {
        HostRows.reset();
        RequestContext.get().setCurrUserId(7L);
    }

    @After
    public void tearDown() {
        // Puts back user 1, which the other test classes assume, so the sender 7 does not leak
        // into them.
        RequestContext.get().setCurrUserId(1L);
    }

    /**
     * The index counts sends in order, with 0 for the first send of the test.
     */
    private static MessageInfo filed(int index) {
        return MessageCenterServiceHelper.getMessages().get(index);
    }

    private static DynamicObject[] records() {
        // A null filter reads every record row.
        return new HRBaseServiceHelper("cadm_msgmaintain").query("msgid,sender,entitynumber,templatenumber,bizdataid", null);
    }

    @Test
    public void plainSendIsFiledButNotRecordedAndCanBeRetracted() {
        // The returned id is the message id, which is then used to retract the message.
        long id = BosMessageService.sendMessage("T", "C", "url", TO, "tag", 5L, "cadm_tenure");

        MessageInfo message = filed(0);
        assertEquals("T", message.getTitle());
        // No sender is passed, so it comes from the current user, 7.
        assertEquals(Long.valueOf(7L), message.getSenderId());
        assertEquals("cadm_tenure", message.getEntityNumber());
        // A plain send writes no record row.
        assertEquals(0, records().length);
        BosMessageService.retractMessage(id);
        assertTrue(MessageCenterServiceHelper.isRetracted(id));
    }

    @Test
    public void templateSendCarriesNominateEntityAndTagAndIsRecorded() {
        // For the review bill, the filed message shows entity cadm_nominatebill and bizdata id 11.
        // Its record keeps cadm_reviewbill and bizdata id 22.
        long review = BosMessageService.sendTemplateMessage("url", TO, 11L, "cadm_reviewbill", "cadm_db", 22L);
        // The extra trailing 9 becomes the recorded sender, as the check on records()[1] shows,
        // instead of the current user.
        BosMessageService.sendTemplateMessage("url", TO, 12L, "cadm_expedbill", "cadm_db", 23L, 9L);

        MessageInfo message = filed(0);
        assertEquals("cadm_nominatebill", message.getEntityNumber());
        assertEquals(Long.valueOf(11L), message.getBizDataId());
        assertEquals("评议记录", message.getMessageTag().toString());
        assertEquals("cadm_expedbill", filed(1).getEntityNumber());
        DynamicObject record = records()[0];
        assertEquals(review, record.getLong("msgid"));
        assertEquals(7L, record.getLong("sender.id"));
        assertEquals("cadm_reviewbill", record.getString("entitynumber"));
        assertEquals(22L, record.getLong("bizdataid"));
        assertEquals(9L, records()[1].getLong("sender.id"));
    }

    @Test
    public void recordedSendKeepsItsEntityAndDepartMessageHasNoSenderOrLink() {
        BosMessageService.sendAndRecordMessage("url", TO, 31L, "cadm_brewcandidateentry", "cadm_addNominate");
        // The depart send passes no url and an empty parameter map. The filed message has sender 0
        // and a null content url.
        BosMessageService.sendDepartMessage("cadm_dismissbill", Collections.emptyMap(), TO, 41L, "cadm_depart");

        assertEquals("cadm_brewcandidateentry", filed(0).getEntityNumber());
        MessageInfo depart = filed(1);
        assertEquals(Long.valueOf(0L), depart.getSenderId());
        assertNull(depart.getContentUrl());
        assertEquals(Long.valueOf(41L), depart.getBizDataId());
        assertEquals("免职申请", depart.getMessageTag().toString());
        // Both sends wrote a record, one row each.
        assertEquals(2, records().length);
    }
}
