/* Stand-in for the host platform API: a message for the message center. */
package kd.bos.workflow.engine.msg.info;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * A plain holder in this stub: setters store and getters return each field as given; messageTag,
 * source, messageType, desensMessageContent and senderId have setters but no getters, and params
 * starts as an empty map that setParams replaces.
 */
public class MessageInfo {
    private ILocaleString messageTag;
    private String source;
    private String entityNumber;
    private Long bizDataId;
    private String messageType;
    private ILocaleString messageTitle;
    private ILocaleString messageContent;
    private ILocaleString desensMessageContent;
    private Long senderId;
    private ILocaleString messageSenderName;
    private String notifyType;
    private Map<String, Object> params = new HashMap<>();
    private MessageAttachment attachment;

    public void setMessageTag(ILocaleString messageTag) {
        this.messageTag = messageTag;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public ILocaleString getMessageTitle() {
        return messageTitle;
    }

    public void setMessageTitle(ILocaleString messageTitle) {
        this.messageTitle = messageTitle;
    }

    public ILocaleString getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(ILocaleString messageContent) {
        this.messageContent = messageContent;
    }

    public void setDesensMessageContent(ILocaleString desensMessageContent) {
        this.desensMessageContent = desensMessageContent;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public ILocaleString getMessageSenderName() {
        return messageSenderName;
    }

    public void setMessageSenderName(ILocaleString messageSenderName) {
        this.messageSenderName = messageSenderName;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public MessageAttachment getAttachment() {
        return attachment;
    }

    public void setAttachment(MessageAttachment attachment) {
        this.attachment = attachment;
    }
}
