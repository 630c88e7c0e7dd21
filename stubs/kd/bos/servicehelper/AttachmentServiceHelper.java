/* Stand-in for the host platform API: the files of a bill's attachment panels, as maps with name, url and more. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttachmentServiceHelper {
    private static final Map<String, List<Map<String, Object>>> PANELS = new HashMap<>();

    public static void putAttachments(String formId, Object billId, String panelKey, List<Map<String, Object>> attachments) {
        PANELS.put(formId + "/" + billId + "/" + panelKey, attachments);
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object billId, String panelKey, boolean withTempFiles) {
        return new ArrayList<>(PANELS.getOrDefault(formId + "/" + billId + "/" + panelKey, List.of()));
    }
}
