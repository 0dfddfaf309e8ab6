/*
 * Replacement for the treasury base module's mutex helper: in-memory locks keyed by entity, mutex
 * name and record id.
 */
package kd.tmc.fbp.common.helper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;

public class MutexServiceHelper {
    private static final Set<String> held = new HashSet<>();

    /** Grants each id not already held; the map says for each id whether it was granted. */
    public static synchronized Map<String, Boolean> batchRequest(List<String> ids, String entityName, String mutexName) {
        Map<String, Boolean> request = new LinkedHashMap<>();
        for (String id : ids) {
            request.put(id, held.add(entityName + "|" + mutexName + "|" + id));
        }
        return request;
    }

    /** The granted ids; each record refused a lock adds an error. */
    public static List<String> getRequestResultList(DynamicObject[] dataEntities, List<OperateErrorInfo> errors, Map<String, Boolean> request) {
        for (DynamicObject dataEntity : dataEntities) {
            if (!request.getOrDefault(String.valueOf(dataEntity.getPkValue()), false)) {
                errors.add(new OperateErrorInfo(dataEntity.getPkValue(), "record " + dataEntity.getPkValue() + " is locked by another operation"));
            }
        }
        return request.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toList());
    }

    public static synchronized void batchRelease(List<String> ids, String entityName, String mutexName) {
        ids.forEach(id -> held.remove(entityName + "|" + mutexName + "|" + id));
    }
}
