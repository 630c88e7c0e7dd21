/* Stand-in for the host platform API: the first stored record matching every filter, as a row of the listed fields. */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObject queryOne(String entityName, String fields, QFilter[] filters) {
        return BusinessDataServiceHelper.STORE.getOrDefault(entityName, Map.of()).values().stream()
                .filter(r -> Arrays.stream(filters).allMatch(f -> f.test(r))).findFirst().map(r -> {
                    DynamicObject row = new DynamicObject(entityName);
                    for (String field : fields.split(",")) {
                        row.set(field.trim(), QFilter.idOf(r.get(field.trim())));
                    }
                    return row;
                }).orElse(null);
    }
}
