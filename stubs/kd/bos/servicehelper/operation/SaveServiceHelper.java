/*
 * Stand-in for the platform's save helper, writing to the in-memory store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

public class SaveServiceHelper {
    public static void save(DynamicObject[] dataEntities) {
        DataStore.save(dataEntities);
    }
}
