/* Stand-in for the host platform API: equality filters joined by "and", tested against a record. */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String field, String cp, Object value) {
        and(field, cp, value);
    }

    public QFilter and(String field, String cp, Object value) {
        if (!"=".equals(cp)) {
            throw new UnsupportedOperationException(cp);
        }
        conditions.add(new Object[] { field, value });
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    /** A base-data field compares by its record's id, any other value by its text. */
    public boolean test(DynamicObject record) {
        return conditions.stream().allMatch(c -> String.valueOf(c[1]).equals(String.valueOf(idOf(record.get((String) c[0])))));
    }

    public static Object idOf(Object value) {
        return value instanceof DynamicObject d ? d.getPkValue() : value;
    }
}
