/*
 * Sends notifications through the platform message center by building a MessageInfo of type
 * "message", stamping a sender and the current time, and passing it to
 * MessageCenterServiceHelper.sendMessage, which returns the message id. The template overloads and
 * sendAndRecordMessage also pass that id, the sender, the entity number, the template number and a
 * business id to the shared MsgMaintainApplicationService, so a record is written after each send;
 * plain sendMessage writes none. The shorter sendTemplateMessage overload and sendDepartMessage
 * only choose a sender and then delegate to the full template overload. That overload also
 * attaches a localized tag looked up in the fixed table of getTagByEntityNumber.
 */
package kd.tdc.cadm.bussiness.application.external;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.MsgMaintainApplicationService;

/**
 * 消息中心接口
 */
public class BosMessageService {

    /**
     * Resolved once when the class loads and shared by every static method; it is used only to
     * write the record after the message center has returned an id.
     */
    private static final MsgMaintainApplicationService msgMaintainApplicationService = ServiceFactory.getService(MsgMaintainApplicationService.class);
    private static final Log logger = LogFactory.getLog(BosMessageService.class);

    /**
     * 发送消息
     * @param title
     * @param content
     * @param contentUrl
     * @param userIds
     * @param tag
     * @param bizDataId
     * @param entityNumber
     * @return
     */
    public static long sendMessage(String title, String content, String contentUrl, List<Long> userIds, String tag, Long bizDataId, String entityNumber) {
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setBizDataId(bizDataId);
        messageInfo.setEntityNumber(entityNumber);
        messageInfo.setType("message");
        messageInfo.setTitle(title);
        messageInfo.setContent(content);
        messageInfo.setContentUrl(contentUrl);
        messageInfo.setUserIds(userIds);
        // The sender is the user bound to the current request, so this method needs a request
        // context; callers cannot choose another sender here.
        messageInfo.setSenderId(RequestContext.get().getCurrUserId());
        messageInfo.setSendTime(new Date());
        messageInfo.setTag(tag);
        // The message center id is returned directly and no send record is written, unlike the
        // template and sendAndRecordMessage paths.
        return MessageCenterServiceHelper.sendMessage(messageInfo);
    }
    /**
     * 发送模板消息
     * @param contentUrl
     * @param userIds
     * @param nominateId
     * @param entityNumber
     * @param tempNumber
     * @param bizDataId
     * @return
     */
    public static long sendTemplateMessage(String contentUrl, List<Long> userIds, Long nominateId,String entityNumber,String tempNumber, Long bizDataId) {
        // Defaults the sender to the current request user and keeps every other argument
        // unchanged.
        return sendTemplateMessage( contentUrl,userIds, nominateId,entityNumber,tempNumber, bizDataId,RequestContext.get().getCurrUserId());
    }
    /**
     * 发送模板消息
     * @param contentUrl
     * @param userIds
     * @param nominateId
     * @param entityNumber
     * @param tempNumber
     * @param bizDataId
     * @param senderId
     * @return
     */
    public static long sendTemplateMessage(String contentUrl, List<Long> userIds, Long nominateId,String entityNumber,String tempNumber, Long bizDataId,long senderId) {
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setTitle("title");
        // The message's business id is nominateId; the separate bizDataId argument reaches only
        // the record written after sending.
        messageInfo.setBizDataId(nominateId);
        // Defaults to cadm_nominatebill, and only the two entity numbers checked below override
        // it. Any other value, for example "cadm_publicity", is sent as cadm_nominatebill but is
        // still used unchanged for the record.
        messageInfo.setEntityNumber("cadm_nominatebill");
        if(HRStringUtils.equals(entityNumber, "cadm_expedcooperate")){
        	messageInfo.setEntityNumber("cadm_expedcooperate");
		}
        if(HRStringUtils.equals(entityNumber, "cadm_expedbill")){
        	messageInfo.setEntityNumber("cadm_expedbill");
        }
        messageInfo.setTemplateNumber(tempNumber);
        messageInfo.setType("message");
        messageInfo.setContentUrl(contentUrl);
        messageInfo.setUserIds(userIds);
        messageInfo.setSenderId(senderId);
        messageInfo.setSendTime(new Date());
        // getTagByEntityNumber is an instance method, so a throwaway instance is created to call
        // it.
        // The tag is looked up with the caller's entityNumber, not the remapped one. An entity
        // missing from the map yields a null message tag.
        LocaleString tag=new BosMessageService().getTagByEntityNumber(entityNumber);
        logger.info("sendTemplateMessage tag:{}", tag);
        messageInfo.setMessageTag(tag);
        logger.info("sendTemplateMessage lang:{}", RequestContext.get().getLang().getLangTag());
        long msgId = MessageCenterServiceHelper.sendMessage(messageInfo);
        // The record is written only after sendMessage returns an id, so an exception from the
        // send leaves no record behind.
        msgMaintainApplicationService.addNewAfterSendMessage(msgId, senderId, entityNumber, tempNumber, bizDataId);
        return msgId;
    }

    /**
     * 获取消息中心标签
     *
     * @param entityNumber
     * @return
     */
    public LocaleString getTagByEntityNumber(String entityNumber) {
        // The table is rebuilt on every call. An entity number that is not a key, including null,
        // which HashMap accepts as a lookup key, returns null.
        Map<String, LocaleString> billInfoNames = Maps.newHashMap();
        billInfoNames.put("cadm_publicity", ResManager.getLocaleString("公示", "BosMessageService_0", "tdc-cadm-business"));
        billInfoNames.put("cadm_reviewbill", ResManager.getLocaleString("评议记录", "BosMessageService_1", "tdc-cadm-business"));
        billInfoNames.put("cadm_examinebill", ResManager.getLocaleString("考察记录", "BosMessageService_2", "tdc-cadm-business"));
        billInfoNames.put("cadm_appointrelease", ResManager.getLocaleString("发布", "BosMessageService_3", "tdc-cadm-business"));
        billInfoNames.put("cadm_appointaudit", ResManager.getLocaleString("资格审查", "BosMessageService_4", "tdc-cadm-business"));
        billInfoNames.put("cadm_appointissue", ResManager.getLocaleString("签发", "BosMessageService_5", "tdc-cadm-business"));
        billInfoNames.put("cadm_reviewhelpbill", ResManager.getLocaleString("评议协作", "BosMessageService_6", "tdc-cadm-business"));
        billInfoNames.put("cadm_examinecooperate", ResManager.getLocaleString("考察协作", "BosMessageService_7", "tdc-cadm-business"));
        billInfoNames.put("cadm_dismissbill", ResManager.getLocaleString("免职申请", "BosMessageService_8", "tdc-cadm-business"));
        billInfoNames.put("cadm_nominatebill", ResManager.getLocaleString("任命提名", "BosMessageService_9", "tdc-cadm-business"));
        billInfoNames.put("cadm_nominatedata", ResManager.getLocaleString("干部任免", "BosMessageService_10", "tdc-cadm-business"));
        billInfoNames.put("cadm_expedcooperate", ResManager.getLocaleString("转正考察协作", "BosMessageService_11", "tdc-cadm-business"));
        billInfoNames.put("cadm_expedbill", ResManager.getLocaleString("转正考察记录", "BosMessageService_12", "tdc-cadm-business"));
        return billInfoNames.get(entityNumber);
    }

    /**
     * 发送并且记录消息
     *
     * @param contentUrl
     * @param userIds
     * @param bizDataId
     * @param entityNumber
     * @param tempNumber
     * @return
     */
    public static long sendAndRecordMessage(String contentUrl, List<Long> userIds, Long bizDataId, String entityNumber, String tempNumber) {
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setTitle("title");
        messageInfo.setBizDataId(bizDataId);
        messageInfo.setEntityNumber(entityNumber);
        messageInfo.setTemplateNumber(tempNumber);
        messageInfo.setType("message");
        messageInfo.setContentUrl(contentUrl);
        messageInfo.setUserIds(userIds);
        // The sender is read from the request context. Unlike the template overload, entityNumber
        // is passed through as given, both to the message and to the record.
        Long senderId = RequestContext.get().getCurrUserId();
        messageInfo.setSenderId(senderId);
        messageInfo.setSendTime(new Date());
        long msgId = MessageCenterServiceHelper.sendMessage(messageInfo);
        msgMaintainApplicationService.addNewAfterSendMessage(msgId, senderId, entityNumber, tempNumber, bizDataId);
        return msgId;
    }

    /**
     * 撤回消息
     *
     * @param messageId
     */
    public static void retractMessage(Long messageId) {
        // Only the message id is forwarded; no record kept by msgMaintainApplicationService is
        // touched here.
        MessageCenterServiceHelper.retractMessage(messageId);
    }

    /**
     * 记录人员移走消息发送
     *
     * @param formId
     * @param params
     * @param receivers
     * @param billId
     * @param tempNumber 模板号
     */
    public static void sendDepartMessage(String formId, Map<String, String> params, List<Long> receivers, Long billId, String tempNumber) {

        // Sends with no content URL and an explicit sender of 0. billId serves as both the message
        // business id and the recorded business id. formId goes through the entity-number
        // remapping and tag lookup of the template overload.
        sendTemplateMessage(null, receivers, billId, formId, tempNumber, billId, 0L);
    }
}
