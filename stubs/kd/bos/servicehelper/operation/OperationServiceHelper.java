/*
 * Stand-in for the platform's operation run. It creates the plug-in bound to the entity and
 * operation in opplugins.properties, hands it the option's variables and the records with the given
 * ids, holding the fields of its selector, and calls process then afterProcess. A plug-in that
 * throws gives an unsuccessful result carrying the exception's message.
 */
package kd.bos.servicehelper.operation;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Properties;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class OperationServiceHelper {
    private static final Properties plugins = new Properties();

    static {
        try (InputStream in = OperationServiceHelper.class.getResourceAsStream("/opplugins.properties")) {
            plugins.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        String className = plugins.getProperty(entityNumber + "." + operationKey);
        if (className == null) {
            throw new KDException("no plug-in is bound to " + entityNumber + "." + operationKey);
        }
        try {
            return executeOperate((AbstractTmcBizOppService) Class.forName(className).newInstance(), entityNumber, ids, option);
        } catch (ReflectiveOperationException e) {
            throw new KDException(e.toString());
        }
    }

    public static OperationResult executeOperate(AbstractTmcBizOppService plugin, String entityNumber, Object[] ids, OperateOption option) {
        plugin.setOperationVariable(option.getVariables());
        DynamicObject[] dataEntities = Arrays.stream(ids)
                .flatMap(id -> DataStore.find(entityNumber, plugin.getSelector(), new QFilter[]{new QFilter("id", "=", id)}).stream())
                .toArray(DynamicObject[]::new);
        // Unlike the platform, this stub runs no operation validators before process; only a
        // thrown exception makes the result unsuccessful.
        try {
            plugin.process(dataEntities);
            plugin.afterProcess(dataEntities);
            return new OperationResult(null);
        } catch (RuntimeException e) {
            ValidateResult validateResult = new ValidateResult();
            validateResult.getAllErrorInfo().add(new OperateErrorInfo(null, e.getMessage()));
            ValidateResultCollection validateResults = new ValidateResultCollection(e.getMessage());
            validateResults.getValidateErrors().add(validateResult);
            return new OperationResult(validateResults);
        }
    }
}
