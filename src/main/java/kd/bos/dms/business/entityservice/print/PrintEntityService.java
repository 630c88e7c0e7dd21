/*
 * Builds print-file attachments for one business record and picks a default print template when
 * none is given. getPrintAttach fills a PrintParam from the entity's form config. If the template
 * id is empty, it falls back to getDefaultPrintTplId. It then asks MailHelper for PDF and/or XLS
 * output, merges the two and reports the total byte size on an observe record.
 * getDefaultPrintTplId sets list-view parameters on the shared matcher field, resets it, runs it
 * and takes the first matched job's template id, so every call on one instance reuses that
 * matcher.
 */
package kd.bos.dms.business.entityservice.print;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dms.business.mail.MailHelper;
import kd.bos.dms.business.mail.PrintParam;
import kd.bos.form.FormMetadataCache;
import kd.bos.government.observe.ObserveRecord;
import kd.bos.government.observe.ObserveReporter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.PrintJob;
import kd.bos.print.matchtpl.TplMatcherParam;
import kd.bos.print.matchtpl.TplMatcherResult;
import kd.bos.print.matchtpl.TplMatcherUtil;
import kd.bos.print.matchtpl.ViewType;
import kd.bos.util.CollectionUtils;
import kd.bos.workflow.engine.msg.info.MessageAttachment;

public class PrintEntityService {
    private static final Log logger = LogFactory.getLog(PrintEntityService.class);
    /**
     * Shared by all calls on this instance, and getDefaultPrintTplId replaces its parameters
     * before every run.
     */
    TplMatcherUtil tplMatcherUtil = new TplMatcherUtil(null);

    public MessageAttachment getPrintAttach(String pentityNumber, Object pkId, String printFormat, String printTplId) {
        // Null inputs become empty label values, so the label map never holds null.
        String formNumber = pentityNumber != null ? pentityNumber : "";
        String fileType = printFormat != null ? printFormat : "";
        String printTplIdLabel = printTplId != null ? printTplId : "";
        Map<String, String> labels = new HashMap<>(4);
        labels.put("formNumber", formNumber);
        labels.put("fileType", fileType);
        labels.put("printTplId", printTplIdLabel);
        try (ObserveRecord record = ObserveReporter.startRecord("dms", formNumber, "bos_dms_print_attach", null, labels)) {
            if (record != null) {
                record.setCostThreshold(5000L);
            }
            logger.info("[bos_dms_print_attach] startRecord() invoked, formNumber={}, labels={}", formNumber, labels);
            PrintParam printParam = new PrintParam();
            printParam.setPkIds(Collections.singletonList(pkId));
            // The entity's business app number comes from its form config and is needed by both
            // printing and template matching.
            String appNumber = FormMetadataCache.getFormConfig(pentityNumber).getBizAppNumber();
            printParam.setAppNumber(appNumber);
            printParam.setEntityNumber(pentityNumber);
            // A null or empty template id triggers default matching. If nothing matches, null is
            // returned, and the try block still closes the record.
            if (StringUtils.isEmpty(printTplId)) {
                printTplId = getDefaultPrintTplId(pentityNumber, pkId);
                if (StringUtils.isEmpty(printTplId)) return null;
            }
            printParam.setTplId(printTplId);
            MessageAttachment messageAttachment = null;
            // printFormat is matched by substring, so "pdf,xls" yields both formats, while a value
            // containing neither leaves the result null.
            if (printFormat != null && printFormat.contains("pdf")) {
                messageAttachment = MailHelper.getMessageAttachment(printParam, "pdf");
            }
            if (printFormat != null && printFormat.contains("xls")) {
                MessageAttachment xlsAttachment = MailHelper.getMessageAttachment(printParam, "xls");
                // When both formats are produced, the XLS bytes and names are appended to the PDF
                // attachment's lists in the same order, so each name stays at the index of its
                // bytes.
                if (messageAttachment == null) {
                    messageAttachment = xlsAttachment;
                } else {
                    messageAttachment.getAttachments().addAll(xlsAttachment.getAttachments());
                    messageAttachment.getAttachmentNames().addAll(xlsAttachment.getAttachmentNames());
                }
            }
            if (messageAttachment != null && messageAttachment.getAttachments() != null) {
                // Null entries are skipped in the sum. For example, files of 1200 and 800 bytes
                // give 2000, which is stored as the attachSize label and the record's data count.
                long totalSize = 0;
                for (byte[] attach : messageAttachment.getAttachments()) {
                    if (attach != null) {
                        totalSize += attach.length;
                    }
                }
                labels.put("attachSize", String.valueOf(totalSize));
                if (record != null) {
                    record.setDataCount(totalSize);
                }
            }
            return messageAttachment;
        }
    }

    public String getDefaultPrintTplId(String pentityNumber, Object pkId) {
        // Matching covers only this record, viewed as a list, within the entity's app.
        TplMatcherParam tplMatcherParam = new TplMatcherParam();
        tplMatcherParam.setEntityId(pentityNumber);
        tplMatcherParam.setPkIds(Collections.singletonList(pkId));
        tplMatcherParam.setViewType(ViewType.LIST);
        String appNumber = FormMetadataCache.getFormConfig(pentityNumber).getBizAppNumber();
        tplMatcherParam.setAppId(appNumber);
        tplMatcherUtil.setParam(tplMatcherParam);
        // The matcher instance is shared, so the new parameters are set and reset is called before
        // each run.
        tplMatcherUtil.reset();
        TplMatcherResult tplMatcherResult = tplMatcherUtil.runTplMatcher();
        List<PrintJob> matchPrintJob = tplMatcherResult.getMatchPrintJob();
        // Only the first matched print job counts. A null or empty match list returns null, and
        // getPrintAttach then produces no attachment.
        if (CollectionUtils.isNotEmpty(matchPrintJob)) {
            return (String) matchPrintJob.get(0).getTemplateId();
        }
        return null;
    }
}
