/*
 * Handles a message-queue message that marks a workflow task: it reads activity, instance and
 * business-bill ids from the JSON payload, asks the workflow for the approvers of that bill and
 * lets the nominate application service trigger the activity. When a bill comes back, the workflow
 * task is bound to that bill's id and the message is acknowledged; no approvers or an empty bill
 * denies the message instead.
 */
package kd.tdc.cadm.bussiness.actv;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;

/**
 * @Description: 标记任务消费
 */
public class ActivityConsumer implements MessageConsumer {
    private final static Log logger = LogFactory.getLog(ActivityConsumer.class);

    /**
     * Both services are created once, when the class loads; a failure inside ServiceFactory then
     * surfaces as a class initialisation error rather than inside onMessage.
     */
    private static final NominateApplicationService nominateApplicationService = ServiceFactory.getService(NominateApplicationService.class);
    private static final ActvGenerateExtService ACTV_SERVICE = ServiceFactory.getService(ActvGenerateExtService.class);

    private static final String ACTIVITY_ID = "activityId";
    private static final String INSTANCE_ID = "instanceId";
    private static final String BIZ_BILL_ID = "bizBillId";
    private static final String BIND_BIZ_KEY = "bindBizKey";

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
        logger.info(MessageFormat.format("ActivityConsumer.onMessage---start---message:{0}", message));
        // 获取数据消息
        Map<String, Object> messageObj = HRJSONUtils.convertJSONObjectToMap(message);
        Long activityId = HRJSONUtils.getLongValOfCustomParam(messageObj.get(ACTIVITY_ID));
        Long instanceId = HRJSONUtils.getLongValOfCustomParam(messageObj.get(INSTANCE_ID));
        Long bizBillId = HRJSONUtils.getLongValOfCustomParam(messageObj.get(BIZ_BILL_ID));
        // String.valueOf turns a missing key into the text "null" rather than a null reference.
        String bindBizKey = String.valueOf(messageObj.get(BIND_BIZ_KEY));
        Long bindBizId = null;

        // 获取任务处理人
        List<Long> approverIds = WorkflowServiceHelper.getApproverByBusinessKey(String.valueOf(bizBillId));
        // Approvers are looked up by the bill id in string form; without any, the activity is
        // never triggered and the message is denied.
        if (approverIds.isEmpty()) {
            logger.info("approverIds is empty, deny message {}", messageId);
            messageAcker.deny(messageId);
            return;
        }

        logger.info("trigger activity, form {}, activityId {}, instanceId {}", bindBizKey, activityId, instanceId);
        String lang = RequestContext.get().getLang().getLangTag();
        logger.info("ActivityConsumer onMessage lang:{}",lang);
        DynamicObject bill = nominateApplicationService.triggerActivity(bizBillId, activityId, bindBizKey, instanceId, approverIds);

        if (HRObjectUtils.isEmpty(bill)) {
            messageAcker.deny(messageId);
            return;
        }

        long billId = bill.getLong("id");
        logger.info("updateTaskBindBillInfo, instanceId {}, billId {}", instanceId, billId);
        // Binding runs before the ack, so if it throws, this method neither acknowledges nor
        // denies the message.
        ACTV_SERVICE.updateTaskBindBillInfo(instanceId, billId," ");

        logger.info(MessageFormat.format("cadm ActivityConsumer.onMessage---end---bindBizId:{0}", bindBizId));
        messageAcker.ack(messageId);
    }
}
