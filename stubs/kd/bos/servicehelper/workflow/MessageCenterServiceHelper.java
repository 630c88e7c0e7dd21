/* Stand-in for the host platform API: the message center; sends through the channel that the notify type
 * names, keeps and prints each mail it sends, and refuses an address without "@". */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageAttachment;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * In this stub a message fails when any parameter value, each cast to a list, has an entry without
 * "@"; other messages are added to OUTBOX and printed, and success is true only when none failed.
 */
public class MessageCenterServiceHelper {
    public static final List<MessageInfo> OUTBOX = new ArrayList<>();

    public static Map<String, Object> batchSendMessages(List<MessageInfo> messages) {
        Map<MessageInfo, String> failMsgs = new HashMap<>();
        for (MessageInfo message : messages) {
            Map<String, Object> params = message.getParams();
            String bad = params.values().stream().flatMap(v -> ((List<?>) v).stream()).map(String::valueOf)
                    .filter(a -> !a.contains("@")).findFirst().orElse(null);
            if (bad != null) {
                failMsgs.put(message, "邮箱地址无效：" + bad);
                continue;
            }
            OUTBOX.add(message);
            DynamicObject channel = QueryServiceHelper.queryOne("msg_channel_email", "fromaccount",
                    new QFilter("number", "=", message.getNotifyType()).toArray());
            StringBuilder mail = new StringBuilder("From: " + message.getMessageSenderName().getLocaleValue()
                    + " <" + (channel == null ? "" : channel.getString("fromaccount")) + ">"
                    + "\nTo: " + params.get("email") + "\nCC: " + params.getOrDefault("emailCR", List.of())
                    + "\nBCC: " + params.getOrDefault("emailSR", List.of())
                    + "\nSubject: " + message.getMessageTitle().getLocaleValue()
                    + "\nBody: " + message.getMessageContent().getLocaleValue() + "\nAttachments:");
            MessageAttachment attachment = message.getAttachment();
            for (int i = 0; attachment != null && i < attachment.getAttachments().size(); i++) {
                mail.append(' ').append(attachment.getAttachmentNames().get(i))
                        .append(" (").append(attachment.getAttachments().get(i).length).append(" bytes)");
            }
            System.out.println(mail);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", failMsgs.isEmpty());
        result.put("data", Map.of("failMsgs", failMsgs));
        return result;
    }
}
