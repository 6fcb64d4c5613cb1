// Stand-in of the host platform: a short host example that loads rows and calls the module as the host does.
package kd.host.example;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MessageAcker;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.actv.ActivityConsumer;
import kd.tdc.cadm.bussiness.domain.review.enmus.ReviewStatusEnum;
import kd.tdc.cadm.bussiness.initservice.AppointResultInitService;
import kd.tdc.cadm.common.enums.PositionTypeEnum;

/**
 * Plays the host: sets the request context, puts a nominate bill, its review bill and the workflow
 * approvers in the store, delivers one workflow message to the module's MQ consumer, then hands one
 * batch of appointment-result rows to the data-init service and prints what came back.
 */
public class HostExample {

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s %3$s: %5$s%6$s%n");
        RequestContext.get().setCurrUserId(1001L);
        RequestContext.get().setOrgId(1L);
        RequestContext.get().setLang("zh_CN");

        DynamicObject nominateBill = save(row("cadm_nominatebill", "billno", "NB-0001"));
        long nominateId = nominateBill.getLong("id");
        DynamicObject reviewBill = row("cadm_reviewbill", "billno", "RB-0001");
        reviewBill.set("nominatebill", nominateId);
        reviewBill.set("matchactv", 501L);
        reviewBill.set("sla", 48);
        reviewBill.set("reviewstatus", ReviewStatusEnum.NOT_TRIGGER.getReviewStatus());
        long reviewId = save(reviewBill).getLong("id");
        WorkflowServiceHelper.setApprovers(String.valueOf(nominateId), Arrays.asList(2001L, 2002L));

        String message = "{\"activityId\":501,\"instanceId\":9001,\"bizBillId\":" + nominateId
                + ",\"bindBizKey\":\"cadm_reviewbill\"}";
        new ActivityConsumer().onMessage(message, "msg-1", false, new MessageAcker() {
            @Override
            public void ack(String messageId) {
                System.out.println("message " + messageId + ": acked");
            }

            @Override
            public void deny(String messageId) {
                System.out.println("message " + messageId + ": denied");
            }
        });
        DynamicObject triggered = new HRBaseServiceHelper("cadm_reviewbill").queryOne(reviewId);
        System.out.println("review bill " + triggered.getString("billno") + ": status "
                + ReviewStatusEnum.getEnumByReviewStatus(triggered.getString("reviewstatus")).getDesc()
                + ", handlers " + handlerIds(triggered) + ", deadline " + triggered.getDate("deadline"));
        for (MessageInfo info : MessageCenterServiceHelper.getMessages()) {
            System.out.println("to-do " + info.getTemplateNumber() + " to " + info.getUserIds() + ": " + info.getContentUrl());
        }

        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObject position = row("hbpm_positionhr", "name", "Manager post");
        position.set("ismanage", true);
        long positionId = save(position).getLong("id");
        DynamicObject good = appointRow(11L, positionId, day.parse("2024-01-01"), day.parse("2027-01-01"));
        DynamicObject bad = appointRow(12L, positionId, day.parse("2025-01-01"), day.parse("2024-01-01"));
        Map<Long, Set<Long>> idMapping = new HashMap<>();
        idMapping.put(11L, Collections.singleton(1L));
        idMapping.put(12L, Collections.singleton(2L));
        Map<String, Object> infoWithDynamicObject = new HashMap<>();
        infoWithDynamicObject.put("data", new java.util.ArrayList<>(Arrays.asList(good, bad)));
        infoWithDynamicObject.put("idmapping", idMapping);
        AppointResultInitService initService = new AppointResultInitService();
        initService.businessValidate(new HashMap<>(), infoWithDynamicObject);
        initService.getMessages().forEach((key, messages) -> System.out.println("row " + key + ": " + messages));
        System.exit(0);
    }

    private static DynamicObject appointRow(long id, long positionId, Date appointDate, Date planEndDate) {
        DynamicObject row = row("tdcs_appointrecord", "positiontype", PositionTypeEnum.POSITION.getNumber());
        row.set("id", id);
        row.set("position", positionId);
        row.set("appointdate", appointDate);
        row.set("planenddate", planEndDate);
        return row;
    }

    private static DynamicObject row(String entity, String field, Object value) {
        DynamicObject row = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        row.set(field, value);
        return row;
    }

    private static DynamicObject save(DynamicObject row) {
        new HRBaseServiceHelper(row.getDataEntityType().getName()).saveOne(row);
        return row;
    }

    private static List<Long> handlerIds(DynamicObject bill) {
        List<Long> ids = new java.util.ArrayList<>();
        bill.getDynamicObjectCollection("handler").forEach(row -> ids.add(row.getLong("fbasedataid_id")));
        return ids;
    }
}
