/*
 * Replacement for the treasury base module's data helper over the platform's store: the first
 * matching record or null.
 */
package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

/**
 * Each lookup calls DataStore.find and returns the first record or null; the cache variants query
 * the same way.
 */
public class TmcDataServiceHelper {
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return first(entityName, Arrays.asList(selectProperties.split(",")), filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return first(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }

    private static DynamicObject first(String entityName, Collection<String> fields, QFilter[] filters) {
        List<DynamicObject> found = DataStore.find(entityName, fields, filters);
        return found.isEmpty() ? null : found.get(0);
    }
}
