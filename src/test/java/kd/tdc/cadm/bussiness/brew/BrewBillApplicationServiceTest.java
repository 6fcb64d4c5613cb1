/*
 * Tests BrewBillApplicationService: nomination messages to candidate handlers, the checks for
 * revoking or deleting a brew bill, the revocation reset, and saving and reading match results. It
 * also tests NominateApplicationService's lookup of finished brew bills by person and handler.
 * setUp resets the host store before each test, rows are built with HostRows, and messages are
 * read back from MessageCenterServiceHelper in the order they were sent.
 */
package kd.tdc.cadm.bussiness.brew;

import static kd.tdc.cadm.bussiness.HostRows.load;
import static kd.tdc.cadm.bussiness.HostRows.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.HostRows;
import kd.tdc.cadm.bussiness.application.service.BrewBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;
import kd.tdc.cadm.bussiness.domain.brew.entity.BrewMatchBo;
import kd.tdc.cadm.bussiness.domain.brew.enums.BrewStatusEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.NominateStatusEnum;
import kd.tdc.cadm.common.enums.PositionTypeEnum;

/** Brew bills ask for nominations, are revoked or deleted, and are queried. */
public class BrewBillApplicationServiceTest {

    /**
     * Status numbers come from the enum; as the assertions show, they appear in bill numbers as
     * "BB-10" (brewing) and "BB-20" (finished).
     */
    private static final String OVER = BrewStatusEnum.BREWOVER.getNumber();
    private static final String BREWING = BrewStatusEnum.BREWING.getNumber();
    private final BrewBillApplicationService service = new BrewBillApplicationService();

    @Before
    public void setUp() {
        HostRows.reset();
    }

    private long brew(String status) {
        // The status goes into the bill number, so the refusal text shows which kind of bill was
        // judged.
        return save("cadm_brewbill", "billno", "BB-" + status, "brewstatus", status);
    }

    @Test
    public void eachCandidateHandlerIsAskedToNominate() {
        long positionId = save("hbpm_positionhr", "name", "Head");
        long brewId = save("cadm_brewbill", "positiontype", PositionTypeEnum.POSITION.getNumber(), "brewposition", positionId);
        // Two candidate rows, each with its own handler; one message per row is expected, in row
        // order.
        long rowA = save("cadm_brewcandidateentry", "brewbillid", brewId, "depemp", 71L, "nomhandler", 3001L);
        long rowB = save("cadm_brewcandidateentry", "brewbillid", brewId, "depemp", 72L, "nomhandler", 3002L);

        service.sendAddNominateMessage(new DynamicObject[]{load("cadm_brewbill", brewId)});

        List<MessageInfo> messages = MessageCenterServiceHelper.getMessages();
        assertEquals(2, messages.size());
        MessageInfo first = messages.get(0);
        assertEquals("cadm_addNominate", first.getTemplateNumber());
        assertEquals("cadm_brewcandidateentry", first.getEntityNumber());
        assertEquals(Long.valueOf(rowA), first.getBizDataId());
        assertEquals(Collections.singletonList(3001L), first.getUserIds());
        // The link prefills a nominate bill with depemp, position type (POSITION shows as 1),
        // position and brew bill id.
        assertTrue(first.getContentUrl().endsWith("/?formId=cadm_nominatebill&depemp=71&positiontype=1&brewposition="
                + positionId + "&cadm_brewbill=" + brewId));
        assertEquals(Collections.singletonList(3002L), messages.get(1).getUserIds());
        // The second saved message-maintain row is expected to hold rowB's entry id.
        assertEquals(rowB, new HRBaseServiceHelper("cadm_msgmaintain").query("bizdataid", null)[1].getLong("bizdataid"));
    }

    private String judge(long brewId, String operationKey) {
        Tuple<Boolean, Tuple<String, String>> answer = service.judgeEnableRevocation(brewId, operationKey);
        // Flattens the answer into "flag billno message", for example "true BB-20 success".
        return answer.item1 + " " + answer.item2.item1 + " " + answer.item2.item2;
    }

    @Test
    public void revocationOnlyOfFinishedBillsDeletionOnlyOfUnfinished() {
        // Revoking a brewing bill and deleting a finished one are refused, and "revocationlist" on
        // a finished bill is allowed.
        assertEquals("false BB-10 操作失败。仅可撤销酝酿状态为“酝酿完成”的数据。", judge(brew(BREWING), "revocation"));
        assertEquals("false BB-20 操作失败。仅可删除酝酿状态为”待酝酿/酝酿中“的数据。", judge(brew(OVER), "delete"));
        assertEquals("true BB-20 success", judge(brew(OVER), "revocationlist"));
    }

    @Test
    public void openNominateBillBlocksBothClosedOneDoesNot() {
        long brewing = brew(BREWING);
        long over = brew(OVER);
        long ended = brew(OVER);
        // Resubmitted and successful nominations block the operation, and a terminated one does
        // not.
        save("cadm_nominatebill", "brewingbill", brewing, "nominatestatus", NominateStatusEnum.RESUBMIT_NOMINATE.getVal());
        save("cadm_nominatebill", "brewingbill", over, "nominatestatus", NominateStatusEnum.SUCCESS_NOMINATE.getVal());
        save("cadm_nominatebill", "brewingbill", ended, "nominatestatus", NominateStatusEnum.TERMINATE_NOMINATE.getVal());

        String busy = " 操作失败。当前选中的酝酿动议单已在任命流程中。";
        assertEquals("false BB-10" + busy, judge(brewing, "delete"));
        assertEquals("false BB-20" + busy, judge(over, "revocation"));
        assertEquals("true BB-20 success", judge(ended, "revocation"));
    }

    @Test
    public void revokeResetsBillsWithoutRecheck() {
        long brewing = brew(BREWING);
        long over = brew(OVER);

        // Both bills are reset whatever their current status.
        service.revokeUpdateBrewBill(Arrays.asList(brewing, over), "wrong post");

        DynamicObject bill = load("cadm_brewbill", over);
        // The finished bill returns to brewing with billstatus "A" and auditstatus "G"; the reason
        // is written to both bills.
        assertEquals(BREWING, bill.getString("brewstatus"));
        assertEquals("A", bill.getString("billstatus"));
        assertEquals("G", bill.getString("auditstatus"));
        assertEquals("wrong post", load("cadm_brewbill", brewing).getString("withdrawreason"));
    }

    @Test
    public void matchResultsAreSavedAndReadBackPerEmployee() {
        long brewId = brew(OVER);
        BrewMatchBo bo = new BrewMatchBo();
        bo.setPersonId(81L);
        bo.setMatchItem("age");
        bo.setMatchResult("ok");
        // The map key 91 is the employee that the results are read back by; the one result belongs
        // to person 81.
        service.saveBrewMatchData(brewId, Collections.singletonMap(91L, Collections.singletonList(bo)));

        DynamicObject[] results = service.queryBrewMatchResult(brewId, 91L);
        assertEquals(81L, results[0].getLong("person.id"));
        assertEquals("ok", results[0].getDynamicObjectCollection("matchentry").get(0).getString("matchresult"));
        // Another employee, 92, gets no rows.
        assertEquals(0, service.queryBrewMatchResult(brewId, 92L).length);
    }

    @Test
    public void nominateFindsFinishedBillsOfPersonAndHandlerNewestFirst() {
        long positionId = save("hbpm_positionhr", "name", "Head");
        long older = brewFor(positionId, OVER, "2024-01-01", 61L, 3001L);
        long newer = brewFor(positionId, OVER, "2025-01-01", 61L, 3001L);
        // The brewing bill is the newest but is expected to be excluded, since it is not finished.
        brewFor(positionId, BREWING, "2026-01-01", 61L, 3001L);
        // person and handler each stand in an entry row, but not in the same one
        long crossed = brewFor(positionId, OVER, "2025-06-01", 62L, 3001L, 61L, 3003L);
        NominateApplicationService nominate = new NominateApplicationService();

        DynamicObject[] bills = nominate.queryBrewBills(61L, positionId, 3001L);

        // Two finished bills are expected, ordered newest first by createtime.
        assertEquals(2, bills.length);
        assertEquals(newer, bills[0].getLong("id"));
        assertEquals(older, bills[1].getLong("id"));
        assertEquals(0, nominate.queryBrewBills(61L, positionId, 3002L).length);
        assertEquals(older, nominate.queryBrewById(older, 61L, 3001L).getLong("id"));
        // The crossed bill is expected to give null, so person and handler must match within one
        // row.
        assertNull(nominate.queryBrewById(crossed, 61L, 3001L));
    }

    private long brewFor(long positionId, String status, String created, long... personHandlerPairs) {
        DynamicObject bill = HostRows.row("cadm_brewbill", "brewstatus", status, "brewposition", positionId,
                "createtime", Date.valueOf(created));
        // Reads person and handler two at a time; an odd count would throw at i + 1.
        for (int i = 0; i < personHandlerPairs.length; i += 2) {
            DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
            entry.set("person", personHandlerPairs[i]);
            entry.set("nomhandler", personHandlerPairs[i + 1]);
        }
        new HRBaseServiceHelper("cadm_brewbill").saveOne(bill);
        return bill.getLong("id");
    }
}
