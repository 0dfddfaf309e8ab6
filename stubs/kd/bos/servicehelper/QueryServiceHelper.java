/*
 * Stand-in for the platform's query helper, reading the in-memory store.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static List<DynamicObject> query(String entityName, String selectFields, QFilter[] filters) {
        return DataStore.find(entityName, Arrays.asList(selectFields.split(",")), filters);
    }

    /**
     * This stub ignores orderBys; the platform sorts the keys by it.
     */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        return DataStore.find(entityName, null, filters).stream().limit(top).map(DynamicObject::getPkValue).collect(Collectors.toList());
    }
}
