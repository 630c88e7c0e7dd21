/*
 * Turns printed bills into mail attachments. getMessageAttachment prints the bills of a PrintParam
 * with its template through the print service in the given type ("pdf" or "xls") and gives a
 * MessageAttachment holding that one file, named after the entity with the type as extension.
 * Its lists can be added to, so further files can join the printout.
 */
package kd.bos.dms.business.mail;

import java.util.ArrayList;
import java.util.List;

import kd.bos.print.PrintService;
import kd.bos.workflow.engine.msg.info.MessageAttachment;

public class MailHelper {
    public static MessageAttachment getMessageAttachment(PrintParam printParam, String fileType) {
        byte[] bytes = PrintService.print(printParam.getAppNumber(), printParam.getEntityNumber(), printParam.getTplId(), printParam.getPkIds(), fileType);
        List<String> names = new ArrayList<>(List.of(printParam.getEntityNumber() + "." + fileType));
        List<byte[]> files = new ArrayList<>();
        files.add(bytes);
        return new MessageAttachment(names, files);
    }
}
