/*
 * Replacement for the treasury base module's operation plug-in base: the fields to load, the
 * operation's variables, and the two steps the host calls.
 */
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;

public abstract class AbstractTmcBizOppService {
    private Map<String, String> operationVariable = new HashMap<>();

    /** The fields the host loads into the records; plug-ins add theirs to this list. */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public Map<String, String> getOperationVariable() {
        return operationVariable;
    }

    public void setOperationVariable(Map<String, String> operationVariable) {
        this.operationVariable = operationVariable;
    }

    public abstract void process(DynamicObject[] dataEntities) throws KDException;

    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
    }
}
