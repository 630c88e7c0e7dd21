/* Stand-in for the host platform API: the print service; it holds the print templates of each entity
 * and, as a plain stand-in of the renderer, prints a bill's fields as text in a file of the type. */
package kd.bos.print;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PrintService {
    private static final Map<String, Set<String>> TEMPLATES = new HashMap<>();

    public static void registerTemplate(String entityNumber, String templateId) {
        TEMPLATES.computeIfAbsent(entityNumber, k -> new LinkedHashSet<>()).add(templateId);
    }

    public static Set<String> getTemplates(String entityNumber) {
        return TEMPLATES.getOrDefault(entityNumber, Set.of());
    }

    public static byte[] print(String appId, String entityNumber, String templateId, List<Object> pkIds, String fileType) {
        if (!getTemplates(entityNumber).contains(templateId)) {
            throw new IllegalArgumentException("no print template " + templateId + " for " + entityNumber);
        }
        StringBuilder out = new StringBuilder(fileType + " " + appId + "/" + entityNumber + " template " + templateId + "\n");
        for (Object pkId : pkIds) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(pkId, entityNumber);
            out.append(bill).append('\n');
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }
}
