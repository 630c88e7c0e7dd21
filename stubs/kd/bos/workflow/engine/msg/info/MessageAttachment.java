/* Stand-in for the host platform API: a message's files, names and bytes in two lists. */
package kd.bos.workflow.engine.msg.info;

import java.util.List;

public class MessageAttachment {
    private final List<String> attachmentNames;
    private final List<byte[]> attachments;

    public MessageAttachment(List<String> attachmentNames, List<byte[]> attachments) {
        this.attachmentNames = attachmentNames;
        this.attachments = attachments;
    }

    public List<String> getAttachmentNames() {
        return attachmentNames;
    }

    public List<byte[]> getAttachments() {
        return attachments;
    }
}
