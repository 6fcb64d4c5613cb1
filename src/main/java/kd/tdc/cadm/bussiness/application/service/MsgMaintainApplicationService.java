/*
 * Logs each sent message as a new row with its sender, entity, template and business id. The send
 * time is taken when the row is built, not from the message.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 消息发送记录 (cadm_msgmaintain: msgid, sender, entitynumber, templatenumber, bizdataid, sendtime)
 */
public class MsgMaintainApplicationService {

    private static final HRBaseServiceHelper MSG_MAINTAIN_REPOSITORY = new HRBaseServiceHelper("cadm_msgmaintain");

    /**
     * 记录一条已发送的消息
     */
    public void addNewAfterSendMessage(long msgId, long senderId, String entityNumber, String tempNumber, Long bizDataId) {
        // A new row is created on every call; earlier records for the same msgId are not looked
        // up.
        DynamicObject msgRecord = MSG_MAINTAIN_REPOSITORY.generateEmptyDynamicObject();
        msgRecord.set("msgid", msgId);
        msgRecord.set("sender", senderId);
        msgRecord.set("entitynumber", entityNumber);
        msgRecord.set("templatenumber", tempNumber);
        msgRecord.set("bizdataid", bizDataId);
        msgRecord.set("sendtime", new Date());
        MSG_MAINTAIN_REPOSITORY.saveOne(msgRecord);
    }
}
