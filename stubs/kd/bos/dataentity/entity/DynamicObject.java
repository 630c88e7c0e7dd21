/* Stand-in for the host platform API: a record of named values; "id" holds its primary key. */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(String entityName) {
        this.type = new DynamicObjectType(entityName);
    }

    /** Fills a value; returns this record so that records can be built in one expression. */
    public DynamicObject set(String name, Object value) {
        values.put(name, value);
        return this;
    }

    /** The host also shows a base-data field's id under "field_id". */
    public Object get(String name) {
        Object value = values.get(name);
        if (value == null && name.endsWith("_id")
                && values.get(name.substring(0, name.length() - 3)) instanceof DynamicObject base) {
            return base.getPkValue();
        }
        return value;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : value instanceof Number n ? n.longValue() : Long.parseLong(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value != null && Boolean.parseBoolean(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.computeIfAbsent(name, k -> new DynamicObjectCollection());
    }

    public ILocaleString getLocaleString(String name) {
        return (ILocaleString) get(name);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public String toString() {
        return type.getName() + new TreeMap<>(values);
    }
}
