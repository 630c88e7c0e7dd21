/*
 * Plays the host platform's part on the stand-in host: fills it with one bill form, the base data
 * and the bill it points at, the bill's files, an email channel, a default email template and a
 * print template, sets the current user, then sends the bill's email with EmailDomainService and
 * prints the result. The stand-in message center prints the mail it received.
 */
package kd.bos.dms.example;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dms.business.domainservice.msg.EmailDomainService;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.print.PrintService;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

public class SendEmailExample {
    /**
     * The form number that main, fillHost and the test all use; the test imports it together with
     * BILL_ID.
     */
    public static final String FORM = "dms_demo_bill";
    public static final long BILL_ID = 100L;

    public static void main(String[] args) {
        fillHost();
        // No template id is passed, so sendEmail picks the default template, which is the
        // msg_template_email record saved with isdefault true below, and main prints the result it
        // returns.
        System.out.println(new EmailDomainService().sendEmail(FORM, BILL_ID));
    }

    public static void fillHost() {
        // The control map goes from control key to control type; getAttachmentPanels keeps the
        // keys whose type is "attachmentpanel", so this form yields the single panel
        // "attachmentpanel", and the billno text control is skipped.
        FormMetadataCache.putFormConfig(FORM, new FormConfig("dms", FORM, Map.of("attachmentpanel", "attachmentpanel", "billno", "text")));
        // Of the four base data fields, only "attachments" points at bd_attachment, so
        // getAttachmentFiles returns just that field's name.
        MetadataServiceHelper.register(new MainEntityType(FORM, new BasedataProp("creator", "创建人", "bos_user"),
                new BasedataProp("operator", "业务员", "bd_operator"), new BasedataProp("supplier", "供应商", "bd_supplier"),
                new BasedataProp("attachments", "附件", "bd_attachment")));

        DynamicObject creator = save("bos_user", 1L, "name", "张三", "email", "zhangsan@example.com");
        DynamicObject user = save("bos_user", 2L, "name", "李四", "email", "lisi@example.com");
        // The operator links to user 2 through operatorid, so user 2 counts as one of the bill's
        // bos_user recipients, and a sender taken from the operator field resolves to this user.
        DynamicObject operator = save("bd_operator", 11L, "operatorname", "李四", "operatorid", user);
        DynamicObject supplier = save("bd_supplier", 21L, "name", "华东供应商");
        // Only the first linkman is the default, so a "default" contacts range picks one address
        // and "all" picks both.
        supplier.getDynamicObjectCollection("entry_linkman").addAll(List.of(
                row("contactperson", "王五", "email", "wangwu@example.com", "isdefault_linkman", true),
                row("contactperson", "赵六", "email", "zhaoliu@example.com", "isdefault_linkman", false)));

        // The template's {billno}, {amount} and {supplier.name} placeholders render from these
        // values; the BigDecimal keeps two decimals, so the amount renders as 1250.00.
        DynamicObject bill = save(FORM, BILL_ID, "billno", "DMS-0001", "amount", new BigDecimal("1250.00"),
                "creator", creator, "operator", operator, "supplier", supplier);
        putFile("/dms/contract.txt", "合同正文");
        putFile("/dms/quote.txt", "报价单");
        // contract.txt reaches the bill through the attachments field as a row whose fbasedataid
        // is the attachment record, while quote.txt is put on the attachment panel; the mail lists
        // the panel file before the field file.
        bill.getDynamicObjectCollection("attachments").add(row("fbasedataid",
                row("name", "contract.txt", "url", fileUrl("/dms/contract.txt"), "size", 12)));
        AttachmentServiceHelper.putAttachments(FORM, BILL_ID, "attachmentpanel",
                List.of(Map.of("name", "quote.txt", "url", fileUrl("/dms/quote.txt"))));

        save("msg_channel_email", 41L, "number", "email_dms", "fromaccount", "noreply@example.com", "fromusername", "单据通知");
        // The filetype "pdf,bill" asks for a PDF printout plus the bill's own files, so the
        // default send carries the printout, quote.txt and contract.txt.
        DynamicObject template = save("msg_template_email", 51L, "msgentity", FORM, "isdefault", true, "msgchannel", "email_dms",
                "filetype", "pdf,bill", "msgtemplate", new LocaleString("{\"title\":\"单据 {billno} 已审核\",\"content\":\"金额 {amount}，供应商 {supplier.name}\"}"));
        // The three rows cover the three recipient kinds: a fixed To address, a CC taken from the
        // creator field, and a BCC made of the supplier's default linkman.
        template.getDynamicObjectCollection("recipiententry").addAll(List.of(
                row("sendingmode", "To", "recipientype", "customize", "recipientcontacts", "财务", "recipientemail", "finance@example.com"),
                row("sendingmode", "CC", "recipientype", "bos_user", "relatedfield", "creator"),
                row("sendingmode", "BCC", "recipientype", "bd_supplier", "relatedfield", "supplier", "contactsrange", "default")));
        // Without this registration the form has no print template, and the PDF printout asked for
        // by filetype cannot be made.
        PrintService.registerTemplate(FORM, "dms_bill_print");

        // User 1 has no template parameter of their own, so the form's default template applies.
        RequestContext.get().setCurrUserId(1L);
    }

    /** Stores a record of the entity under the id, with the given names and values. */
    public static DynamicObject save(String entity, Object id, Object... values) {
        // set returns the record, so the id is added in the same expression.
        DynamicObject record = record(entity, values).set("id", id);
        BusinessDataServiceHelper.save(record);
        return record;
    }

    public static DynamicObject row(Object... values) {
        return record("row", values);
    }

    private static DynamicObject record(String entity, Object... values) {
        DynamicObject record = new DynamicObject(entity);
        // values alternate name and value. An odd count makes values[i + 1] throw
        // ArrayIndexOutOfBoundsException, and a name that is not a String throws
        // ClassCastException.
        for (int i = 0; i < values.length; i += 2) {
            record.set((String) values[i], values[i + 1]);
        }
        return record;
    }

    public static void putFile(String path, String text) {
        // The text is stored as UTF-8 bytes under the path that fileUrl puts into the download
        // link.
        FileServiceFactory.getAttachmentFileService().put(path, text.getBytes(StandardCharsets.UTF_8));
    }

    public static String fileUrl(String path) {
        // The path is appended without encoding, as the value of the path query parameter.
        return "http://localhost/attachment/download.do?path=" + path;
    }
}
