/*
 * Stand-in for the platform's database: an in-memory table per entity. Only save writes to it, and
 * every load reads copies, so a changed record reaches the store only when it is saved.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DataStore {
    private static final Map<String, Map<Long, DynamicObject>> tables = new HashMap<>();
    private static long nextId = 1;

    /** Copies of the records that match all filters, holding only the fields named (all when null) and the id. */
    public static synchronized List<DynamicObject> find(String entityName, Collection<String> fields, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject stored : tables.getOrDefault(entityName, Collections.emptyMap()).values()) {
            if (filters == null || Arrays.stream(filters).allMatch(f -> f.test(stored))) {
                DynamicObject copy = new DynamicObject(entityName);
                stored.getValues().forEach((k, v) -> {
                    if (fields == null || fields.contains(k) || "id".equals(k)) {
                        copy.set(k, v);
                    }
                });
                found.add(copy);
            }
        }
        return found;
    }

    /** Gives new records an id, then writes the fields each object carries into its stored record. */
    public static synchronized void save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            if (obj.getLong("id") == 0L) {
                obj.set("id", nextId++);
            }
            tables.computeIfAbsent(obj.getEntityName(), k -> new LinkedHashMap<>())
                    .computeIfAbsent(obj.getLong("id"), k -> new DynamicObject(obj.getEntityName()))
                    .getValues().putAll(obj.getValues());
        }
    }
}
