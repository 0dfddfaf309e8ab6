/*
 * Stand-in for the platform's dynamic object: one record of an entity, its fields by name. A
 * reference field holds either the referenced record or just its id; "<field>_id" reads the id.
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject extends DataEntityBase {
    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public Object get(String name) {
        if (name.endsWith("_id") && !values.containsKey(name)) {
            DynamicObject ref = getDynamicObject(name.substring(0, name.length() - 3));
            return ref == null ? null : ref.getPkValue();
        }
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    /** The referenced record; a field holding only an id gives a record carrying that id. */
    public DynamicObject getDynamicObject(String name) {
        Object value = values.get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        DynamicObject ref = new DynamicObject(null);
        ref.set("id", value);
        return ref;
    }

    @Override
    public String toString() {
        return entityName + values;
    }
}
