/*
 * The jobs of the mail service through EmailDomainService on the stand-in host filled with the
 * example's data, then the rules they rest on: template choice, sender, recipients, subject and
 * body, limits, attachments and the message center's answer.
 */
package kd.bos.dms.business.domainservice.msg;

import static kd.bos.dms.example.SendEmailExample.BILL_ID;
import static kd.bos.dms.example.SendEmailExample.FORM;
import static kd.bos.dms.example.SendEmailExample.row;
import static kd.bos.dms.example.SendEmailExample.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dms.common.model.Recipient;
import kd.bos.dms.common.model.SendEmailInfo;
import kd.bos.dms.example.SendEmailExample;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.id.ID;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.UserParamterServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageAttachment;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * Each test runs on fillHost's data and checks what EmailDomainService hands to the message
 * center.
 */
class EmailDomainServiceTest {
    /**
     * Mails the message center received are collected here; the list is static, so it is cleared
     * before each test.
     */
    private static final List<MessageInfo> OUTBOX = MessageCenterServiceHelper.OUTBOX;
    private final EmailDomainService service = new EmailDomainService();

    @BeforeEach
    void fillHost() {
        SendEmailExample.fillHost();
        // The outbox is cleared after fillHost, so only the mails sent by the current test are
        // counted.
        OUTBOX.clear();
    }

    private static MessageInfo sent() {
        // Exactly one mail must have been sent; sent() fails on none or on several.
        assertEquals(1, OUTBOX.size());
        return OUTBOX.get(0);
    }

    private static List<String> attachmentNames() {
        return sent().getAttachment().getAttachmentNames();
    }

    /**
     * A refusal must fail with exactly this message and must leave the outbox empty.
     */
    private static void assertRefused(String message, OperationResult result) {
        assertFalse(result.isSuccess());
        assertEquals(message, result.getMessage());
        assertTrue(OUTBOX.isEmpty());
    }

    /**
     * Tests change template 51 through the object loaded here and expect the service to see the
     * change.
     */
    private static DynamicObject template() {
        return BusinessDataServiceHelper.loadSingleFromCache(51L, "msg_template_email");
    }

    private static LocaleString json(String json) {
        return new LocaleString(json);
    }

    private static Recipient recipient(String model, String email) {
        Recipient recipient = new Recipient();
        recipient.setModel(model);
        recipient.setEmail(email);
        return recipient;
    }

    /**
     * Builds a ready email with no template: the sender address and one To recipient are set, and
     * the subject and body are raw text that may hold placeholders.
     */
    private static SendEmailInfo callerInfo(String title, String content) {
        SendEmailInfo info = new SendEmailInfo();
        info.setForm(FORM);
        info.setBillId(BILL_ID);
        info.setLang("zh_CN");
        info.setTitle(title);
        info.setContent(content);
        info.setSenderEmail("me@example.com");
        info.setRecipients(List.of(recipient("To", "to@example.com")));
        return info;
    }

    @Test
    void sendsWithTheDefaultTemplate() {
        OperationResult result = service.sendEmail(FORM, BILL_ID);

        assertTrue(result.isSuccess(), result.getMessage());
        MessageInfo mail = sent();
        assertEquals("email_dms", mail.getNotifyType());
        // The To address goes under "email", the CC under "emailCR" and the BCC under "emailSR";
        // the BCC row adds only the supplier's default linkman.
        assertEquals(Map.of("email", List.of("finance@example.com"), "emailCR", List.of("zhangsan@example.com"),
                "emailSR", List.of("wangwu@example.com")), mail.getParams());
        assertEquals("单据 DMS-0001 已审核", mail.getMessageTitle().getLocaleValue());
        assertEquals("金额 1250.00，供应商 华东供应商", mail.getMessageContent().getLocaleValue());
        // The printout comes first, named after the entity with the type as extension, then the
        // panel file, then the field file.
        assertEquals(List.of("dms_demo_bill.pdf", "quote.txt", "contract.txt"), attachmentNames());
    }

    @Test
    void defaultTemplateIsTheUsersParameterThenTheFormsDefault() {
        // Template 52 names no msgentity and is not a default, so it can be reached only through
        // the user's parameter. It copies 51's recipient rows so that the send has recipients.
        DynamicObject own = save("msg_template_email", 52L, "msgchannel", "email_dms",
                "msgtemplate", json("{\"title\":\"{billno} 我的模板\",\"content\":\"正文\"}"));
        own.getDynamicObjectCollection("recipiententry").addAll(template().getDynamicObjectCollection("recipiententry"));
        // User 2's parameter names template 52 by its id as a string, and for user 2 it wins over
        // the form's default.
        UserParamterServiceHelper.setUserCustParameter(2L, FORM, "msg_template_email", "52");
        RequestContext.get().setCurrUserId(2L);
        assertTrue(service.sendEmail(FORM, BILL_ID).isSuccess());
        assertEquals("DMS-0001 我的模板", sent().getMessageTitle().getLocaleValue());

        OUTBOX.clear();
        template().set("isdefault", false);
        RequestContext.get().setCurrUserId(1L);
        // With the default flag cleared and no parameter for user 1, no template can be found.
        assertRefused("未设置默认模板。", service.sendEmail(FORM, BILL_ID));
    }

    @Test
    void chosenTemplateTakesTheSenderFromTheSenderFieldsChannel() {
        DynamicObject channel = save("msg_channel_email", 42L, "number", "email_ops", "fromaccount", "ops@example.com", "fromusername", "运营");
        save("dms_email_immapping", 61L, "user", BusinessDataServiceHelper.loadSingleFromCache(2L, "bos_user"), "channel", channel);
        // With senderfield set to operator, the sender is the operator's user 2, whose mapping
        // points at channel email_ops. The sender address, the sender name and the notify type all
        // come from that channel rather than from the template's email_dms.
        template().set("senderfield", "operator");

        SendEmailInfo info = service.getSendEmailInfo(FORM, BILL_ID, 51L);
        assertEquals("ops@example.com", info.getSenderEmail());
        assertEquals("运营", info.getSender());
        assertTrue(service.sendEmail(FORM, BILL_ID, 51L).isSuccess());
        assertEquals("email_ops", sent().getNotifyType());
    }

    @Test
    void sendsACallerBuiltEmailForAStringBillId() {
        // The bill's key here is a string, and the mail's business data id is that string passed
        // through ID.toLongId.
        save(FORM, "A-100", "billno", "DMS-A");
        SendEmailInfo info = callerInfo("{billno} 通知", "单据 {billno}");
        info.setBillId("A-100");
        // A caller's own attachment is sent as given; with no file type set, no printout is added.
        info.setAttachment(new MessageAttachment(new ArrayList<>(List.of("note.txt")), new ArrayList<>(List.of(new byte[3]))));

        assertTrue(service.sendEmail(info).isSuccess());
        MessageInfo mail = sent();
        assertEquals("DMS-A 通知", mail.getMessageTitle().getLocaleValue());
        assertEquals("单据 DMS-A", mail.getMessageContent().getLocaleValue());
        assertEquals(ID.toLongId("A-100"), mail.getBizDataId());
        assertEquals(List.of("note.txt"), attachmentNames());
    }

    @Test
    void callersSubjectAndBodyMustBeGivenAndRenderToText() {
        // A subject or body is refused when it is empty, and also when its placeholders render to
        // nothing, as "{nosuchfield}" does.
        assertRefused("邮件主题不能为空。", service.sendEmail(callerInfo("", "正文")));
        assertRefused("邮件主题中引用的单据字段值为空，请检查单据数据。", service.sendEmail(callerInfo("{nosuchfield}", "正文")));
        assertRefused("邮件正文不能为空。", service.sendEmail(callerInfo("主题", "")));
        assertRefused("邮件正文中引用的单据字段值为空，请检查单据数据。", service.sendEmail(callerInfo("主题", "{nosuchfield}")));
    }

    @Test
    void templateTextNeedsSubjectAndBodyAndReadsTheOlderKeys() {
        template().set("msgtemplate", json("{\"content\":\"正文\"}"));
        // Template refusals come without the final full stop that caller-email refusals end with.
        assertRefused("邮件主题不能为空", service.sendEmail(FORM, BILL_ID));
        template().set("msgtemplate", json("{\"title\":\"主题\"}"));
        assertRefused("邮件正文不能为空", service.sendEmail(FORM, BILL_ID));
        template().set("msgtemplate", new LocaleString());
        // An empty template text gets one combined message instead of the subject message alone.
        assertRefused("邮件主题和正文不能为空。", service.sendEmail(FORM, BILL_ID));

        // The template text may also use the keys emailTitle and emailContent, and they render
        // like title and content.
        template().set("msgtemplate", json("{\"emailTitle\":\"旧 {billno}\",\"emailContent\":\"旧正文 {amount}\"}"));
        assertTrue(service.sendEmail(FORM, BILL_ID).isSuccess());
        assertEquals("旧 DMS-0001", sent().getMessageTitle().getLocaleValue());
        assertEquals("旧正文 1250.00", sent().getMessageContent().getLocaleValue());
    }

    @Test
    void senderAndRecipientsMustBeSet() {
        SendEmailInfo noSender = callerInfo("主题", "正文");
        noSender.setSenderEmail(null);
        assertRefused("未设置发件人。", service.sendEmail(noSender));

        SendEmailInfo noRecipient = callerInfo("主题", "正文");
        noRecipient.setRecipients(List.of());
        assertRefused("未设置收件人。", service.sendEmail(noRecipient));

        SendEmailInfo copiesOnly = callerInfo("主题", "正文");
        // CC and BCC alone do not count, and the only To has no address. Because the list is not
        // empty, the message differs from the one for no recipients.
        copiesOnly.setRecipients(List.of(recipient("CC", "cc@example.com"), recipient("BCC", "bcc@example.com"), recipient("To", null)));
        assertRefused("未设置收件人邮箱", service.sendEmail(copiesOnly));
    }

    @Test
    void supplierEntriesTakeDefaultOrAllLinkmen() {
        // These rows carry no recipientype; relatedfield supplier is enough. "all" expands the
        // supplier into both linkmen and "default" into one, in row order then linkman order.
        List<DynamicObject> entry = List.of(row("sendingmode", "To", "relatedfield", "supplier", "contactsrange", "all"),
                row("sendingmode", "CC", "relatedfield", "supplier", "contactsrange", "default"));

        List<Recipient> recipients = service.getRecipients(FORM, BILL_ID, entry);

        assertEquals(List.of("To:王五:wangwu@example.com", "To:赵六:zhaoliu@example.com", "CC:王五:wangwu@example.com"),
                recipients.stream().map(r -> r.getModel() + ":" + r.getContacts() + ":" + r.getEmail()).collect(Collectors.toList()));
    }

    @Test
    void findsTheBillsRecipientsOfOneKind() {
        // bos_user finds the creator first, then the operator's linked user 2.
        assertEquals(List.of("zhangsan@example.com", "lisi@example.com"), emails(service.getRecipientByBdType(FORM, BILL_ID, "bos_user")));
        assertEquals(List.of("wangwu@example.com"), emails(service.getRecipientByBdType(FORM, BILL_ID, "bd_supplier")));
    }

    private static List<String> emails(List<Recipient> recipients) {
        return recipients.stream().map(Recipient::getEmail).collect(Collectors.toList());
    }

    @Test
    void rendersTextAgainstTheBillInTheGivenLanguage() {
        LocaleString remark = new LocaleString("备注");
        remark.put("en_US", "Remark");
        BusinessDataServiceHelper.loadSingleFromCache(BILL_ID, FORM).set("remark", remark);

        // {supplier.name} follows the base data record; {remark} takes the en_US value of the
        // locale string; an unknown field renders as empty text.
        assertEquals("DMS-0001/华东供应商/Remark/", service.parseTplContent(BILL_ID, FORM, "en_US", "{billno}/{supplier.name}/{remark}/{nosuchfield}"));
        assertEquals("", service.parseTplContent(BILL_ID, FORM, "zh_CN", ""));
    }

    @Test
    void printsTheBillInEachAskedTypeWithTheMatchedTemplate() {
        SendEmailInfo info = callerInfo("主题", "正文");
        // Each comma-separated type gives its own printout, and with no print template id the
        // form's registered one is used.
        info.setFileType("pdf,xls");
        assertTrue(service.sendEmail(info).isSuccess());
        assertEquals(List.of("dms_demo_bill.pdf", "dms_demo_bill.xls"), attachmentNames());

        OUTBOX.clear();
        SendEmailInfo unknownTemplate = callerInfo("主题", "正文");
        unknownTemplate.setFileType("pdf");
        // An unknown print template fails the send with this message prefix before anything
        // reaches the message center.
        unknownTemplate.setPrintTplId("no_such_print");
        OperationResult result = service.sendEmail(unknownTemplate);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().startsWith("生成套打模版失败："), result.getMessage());
        assertTrue(OUTBOX.isEmpty());
    }

    @Test
    void attachesTheBillsFilesOncePerUrlSkippingUnreadableOnes() {
        // A tempfile URL is read from the temp file cache instead of the attachment file service.
        String tempUrl = "http://localhost/tempfile/download.do?configKey=dms&id=7";
        CacheFactory.getCommonCacheFactory().getTempFileCache().put(tempUrl, new byte[] { 1, 2 });
        AttachmentServiceHelper.putAttachments(FORM, BILL_ID, "attachmentpanel", List.of(
                Map.of("name", "quote.txt", "url", SendEmailExample.fileUrl("/dms/quote.txt")),
                Map.of("name", "quote-copy.txt", "url", SendEmailExample.fileUrl("/dms/quote.txt")),
                Map.of("name", "lost.txt", "url", SendEmailExample.fileUrl("/dms/lost.txt")),
                Map.of("name", "temp.bin", "url", tempUrl)));

        List<Map<String, Object>> files = service.getBillAttachmentInfo(FORM, BILL_ID);
        // A null second argument starts the attachment from the bill's files alone.
        MessageAttachment attachment = service.fullMsgAttachmentFiles(files, null);

        // The second entry with quote.txt's URL is dropped and lost.txt, whose path holds no file,
        // is skipped. That leaves three files, with the field file contract.txt after the panel
        // files.
        assertEquals(List.of("quote.txt", "temp.bin", "contract.txt"), attachment.getAttachmentNames());
        assertEquals(3, attachment.getAttachments().size());
    }

    @Test
    void refusesTooLongBodiesAndTooLargeAttachments() {
        // A body of 10001 characters is refused.
        assertRefused("邮件内容过长，请精简内容后重试。", service.sendEmail(callerInfo("主题", "长".repeat(10001))));

        SendEmailInfo large = callerInfo("主题", "正文");
        // 5 * 1024 * 1024 + 1 gives 5242881 bytes, one byte over 5 MiB, and that is refused.
        large.setAttachment(new MessageAttachment(List.of("big.bin"), List.of(new byte[5 * 1024 * 1024 + 1])));
        assertRefused("附件大小不能超过5M。", service.sendEmail(large));
    }

    @Test
    void messageCentersRefusalIsTheAnswerAndTheHookRunsAfterSuccessOnly() {
        List<Object> updated = new ArrayList<>();
        // The override records each bill id the hook receives, so the test can see when the hook
        // runs.
        EmailDomainService subclass = new EmailDomainService() {
            @Override
            protected boolean updateSendEmailFile(String formNumber, Object billId) {
                return updated.add(billId);
            }
        };
        SendEmailInfo bad = callerInfo("主题", "正文");
        bad.setRecipients(List.of(recipient("To", "not-an-address")));
        // The message center's own error text becomes the result's message, and the hook does not
        // run.
        assertRefused("邮箱地址无效：not-an-address", subclass.sendEmail(bad));
        assertTrue(updated.isEmpty());

        assertTrue(subclass.sendEmail(callerInfo("主题", "正文")).isSuccess());
        // After a successful send, the hook runs once with the bill's id.
        assertEquals(List.of(BILL_ID), updated);
    }
}
