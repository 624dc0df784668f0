// Stand-in for the platform's operation service: runs "save"/"delete" on an entity, and custom operations through the operation plug-in that the entity's metadata names for the operation key.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {

    /** A custom operation: does its work on the given objects and reports the outcome. */
    public interface OperationHandler {
        OperationResult execute(String entity, DynamicObject[] dataEntities, OperateOption option);
    }

    /** A new instance of the plug-in class named for the operation in entities.meta, or null. */
    private static OperationHandler handler(String entity, String operationKey) {
        String plugin = EntityMetadataCache.getOperationPlugin(entity, operationKey);
        try {
            return plugin == null ? null : (OperationHandler) Class.forName(plugin).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("operation plug-in " + plugin + " cannot be created", e);
        }
    }

    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] dataEntities,
            OperateOption option) {
        OperationHandler handler = handler(entity, operationKey);
        OperationResult result = new OperationResult();
        try {
            if (handler != null) {
                return handler.execute(entity, dataEntities, option == null ? OperateOption.create() : option);
            }
            if ("save".equals(operationKey)) {
                SaveServiceHelper.save(dataEntities);
            } else if ("delete".equals(operationKey)) {
                Object[] pks = Arrays.stream(dataEntities).map(DynamicObject::getPkValue).toArray();
                if (pks.length > 0) {
                    DeleteServiceHelper.delete(entity, new QFilter[] {new QFilter("id", "in", Arrays.asList(pks))});
                }
            } else {
                result.setSuccess(false);
                result.setMessage("operation '" + operationKey + "' of " + entity + " is not registered");
                return result;
            }
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /** The operation on the stored objects with these primary keys. */
    public static OperationResult executeOperate(String operationKey, String entity, Object[] pkIds, OperateOption option) {
        if ("delete".equals(operationKey) && EntityMetadataCache.getOperationPlugin(entity, operationKey) == null) {
            OperationResult result = new OperationResult();
            try {
                if (pkIds.length > 0) {
                    DeleteServiceHelper.delete(entity, new QFilter[] {new QFilter("id", "in", Arrays.asList(pkIds))});
                }
            } catch (RuntimeException e) {
                result.setSuccess(false);
                result.setMessage(e.getMessage());
            }
            return result;
        }
        DynamicObject[] objs = BusinessDataServiceHelper.load(pkIds, EntityMetadataCache.getDataEntityType(entity));
        return executeOperate(operationKey, entity, objs, option);
    }
}
