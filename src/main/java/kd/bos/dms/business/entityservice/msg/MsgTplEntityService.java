/*
 * Sends a single message through the message center and fills message templates from a business
 * record. sendMessages opens an observe record labelled with the form number and channel type. It
 * passes the message to the batch send helper and turns the returned map into an OperationResult
 * with a success flag and text. parseTplContent loads the record, wraps it in a workflow variable
 * scope and asks the workflow repository service to parse the template. That service is looked up
 * on first use and kept in a field for later calls on the same instance.
 */
package kd.bos.dms.business.entityservice.msg;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.government.observe.ObserveRecord;
import kd.bos.government.observe.ObserveReporter;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.utils.MessageUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.impl.calculator.ExpressionParseResult;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 消息服务
 *
 */
public class MsgTplEntityService {
    private static final Log logger = LogFactory.getLog(MsgTplEntityService.class);

    /**
     * Stays null until parseTplContent first calls getRepositoryService, which fills it.
     */
    private RepositoryService repositoryService;

    /**
     * 是否超过消息附件大小限制
     */
    public boolean isMessageAttachmentLimit(List<byte[]> attachList){
        return MessageUtils.isAttachmentBeyondLimit(attachList);
    }


    /**
     * 判断消息内容是否超限
     */
    public boolean isMessageContentLimit(ILocaleString messageContent){
        return MessageUtils.isMessageContentBeyondLimit(messageContent);
    }

    /**
     * 发送消息
     */
    public OperationResult sendMessages(MessageInfo messageInfo) {
        // A null entity number or notify type becomes an empty string, so neither the label map
        // nor the record key holds null.
        String formNumber = messageInfo.getEntityNumber() != null ? messageInfo.getEntityNumber() : "";
        String channelType = messageInfo.getNotifyType() != null ? messageInfo.getNotifyType() : "";
        Map<String, String> labels = new HashMap<>(4);
        labels.put("formNumber", formNumber);
        labels.put("channelType", channelType);
        // try-with-resources closes the record on every exit, including the return inside. The
        // code allows startRecord to return null, so the threshold is set only on a real record.
        try (ObserveRecord record = ObserveReporter.startRecord("dms", formNumber, "bos_dms_msg_center_send", null, labels)) {
            if (record != null) {
                record.setCostThreshold(5000L);
            }
            logger.info("[bos_dms_msg_center_send] startRecord() invoked, formNumber={}, labels={}", formNumber, labels);
            OperationResult operationResult = new OperationResult();
            try{
                // The helper works on batches, so the one message is wrapped in a one-element
                // list.
                Map<String, Object> result = MessageCenterServiceHelper.batchSendMessages(Collections.singletonList(messageInfo));
                // If the "success" entry is missing, unboxing throws, and the catch below turns
                // that into the generic failure message.
                boolean isSuccess = (boolean)result.get("success");
                operationResult.setSuccess(isSuccess);
                if(!isSuccess){
                    // The failure reason is found in data.failMsgs under the same MessageInfo
                    // instance that was sent. If there is no entry for it, the result message is
                    // null.
                    Map<String, Object> resultData = (Map<String, Object>)result.get("data");
                    Map<MessageInfo, String> failedMessages = (Map<MessageInfo, String>)resultData.get("failMsgs");
                    operationResult.setMessage(failedMessages.get(messageInfo));
                }else {
                    operationResult.setMessage(ResManager.loadKDString("发送成功。", "MsgTplEntityService_0", "bos-dms-business"));
                }
            }catch (Exception e){
                logger.error("[bos_dms_msg_center_send] send failed, formNumber={}", formNumber, e);
                operationResult.setSuccess(false);
                operationResult.setMessage(ResManager.loadKDString("发送失败，请联系管理员！", "MsgTplEntityService_1", "bos-dms-business"));
            }
            return operationResult;
        }
    }

    /**
     * 解析消息模板
     */
    public String parseTplContent(Object bizObjectId, String bizObjectNumber, Lang lang, String template) {
        DynamicObject billObject = BusinessDataServiceHelper.loadSingleFromCache(bizObjectId, bizObjectNumber);
        BusinessModelVariableScope currentVariableScope = new BusinessModelVariableScope(billObject);
        // lang is stored by its enum constant name, so a null lang throws here.
        currentVariableScope.setTransientVariable("apptype", null);
        currentVariableScope.setTransientVariable("lang", lang.name());
        // The id is passed in its String.valueOf form, so a Long id of 100 is sent as "100".
        ExpressionParseResult expressionParseResult = getRepositoryService().getMsgTemplateParseValuesCmd(String.valueOf(bizObjectId), bizObjectNumber, template, currentVariableScope);
        return expressionParseResult.getParsedContent();
    }

    private RepositoryService getRepositoryService() {
        // The service is fetched by name once per instance, and later calls reuse the field.
        if (repositoryService == null) {
            repositoryService = ((WorkflowService) ServiceFactory.getService("WorkflowService")).getRepositoryService();
        }
        return repositoryService;
    }
}
