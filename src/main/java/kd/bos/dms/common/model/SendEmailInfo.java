/*
 * Everything one email needs before it is sent: the bill (form and id), subject, body and masked
 * body with the language they are rendered in, the sender's name, address, channel and sender
 * type, the recipients, and the attachment, or the file type and print template to build it from.
 * A caller fills it for a ready email; EmailDomainService.getSendEmailInfo fills it from a template,
 * keeping the template text in msgTpl until it is rendered.
 */
package kd.bos.dms.common.model;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.msg.info.MessageAttachment;

public class SendEmailInfo {
    private String form;
    private Object billId;
    private String title;
    private String content;
    private String desenscontent;
    private String lang;
    private String sender;
    private String senderEmail;
    private String channelNumber;
    private List<Recipient> recipients;
    private MessageAttachment attachment;
    private String fileType;
    private String printTplId;
    private ILocaleString msgTpl;
    private SenderType senderType;

    public String getForm() {
        return form;
    }

    public void setForm(String form) {
        this.form = form;
    }

    public Object getBillId() {
        return billId;
    }

    public void setBillId(Object billId) {
        this.billId = billId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDesenscontent() {
        return desenscontent;
    }

    public void setDesenscontent(String desenscontent) {
        this.desenscontent = desenscontent;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getSenderEmail() {
        return senderEmail;
    }

    public void setSenderEmail(String senderEmail) {
        this.senderEmail = senderEmail;
    }

    public String getChannelNumber() {
        return channelNumber;
    }

    public void setChannelNumber(String channelNumber) {
        this.channelNumber = channelNumber;
    }

    public List<Recipient> getRecipients() {
        return recipients;
    }

    public void setRecipients(List<Recipient> recipients) {
        this.recipients = recipients;
    }

    public MessageAttachment getAttachment() {
        return attachment;
    }

    public void setAttachment(MessageAttachment attachment) {
        this.attachment = attachment;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getPrintTplId() {
        return printTplId;
    }

    public void setPrintTplId(String printTplId) {
        this.printTplId = printTplId;
    }

    public ILocaleString getMsgTpl() {
        return msgTpl;
    }

    public void setMsgTpl(ILocaleString msgTpl) {
        this.msgTpl = msgTpl;
    }

    public SenderType getSenderType() {
        return senderType;
    }

    public void setSenderType(SenderType senderType) {
        this.senderType = senderType;
    }

    @Override
    public String toString() {
        return "SendEmailInfo[form=" + form + ", billId=" + billId + ", title=" + title + ", lang=" + lang + ", sender=" + sender
                + ", senderEmail=" + senderEmail + ", channelNumber=" + channelNumber + ", recipients=" + recipients
                + ", fileType=" + fileType + ", printTplId=" + printTplId + "]";
    }
}
