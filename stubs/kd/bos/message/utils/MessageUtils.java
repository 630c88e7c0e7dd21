/* Stand-in for the host platform API: message limits: attachments over 5 MB together, a body over 10000 characters. */
package kd.bos.message.utils;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

public class MessageUtils {
    public static final int CONTENT_LIMIT = 10000;

    public static boolean isAttachmentBeyondLimit(List<byte[]> attachments) {
        return attachments.stream().mapToLong(a -> a.length).sum() > 5L * 1024 * 1024;
    }

    public static boolean isMessageContentBeyondLimit(ILocaleString content) {
        String text = content.getLocaleValue();
        return text != null && text.length() > CONTENT_LIMIT;
    }
}
