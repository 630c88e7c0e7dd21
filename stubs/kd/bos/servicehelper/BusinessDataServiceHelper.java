/* Stand-in for the host platform API: the in-memory store of records by entity and primary key (matched by its text). */
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class BusinessDataServiceHelper {
    static final Map<String, Map<String, DynamicObject>> STORE = new HashMap<>();

    public static void save(DynamicObject record) {
        STORE.computeIfAbsent(record.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                .put(String.valueOf(record.getPkValue()), record);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return STORE.getOrDefault(entityName, Map.of()).get(String.valueOf(pk));
    }
}
