// Stand-in for the platform's remote service dispatcher: calls a method by name on a service registered in-process (the event-accounting relation query fi/ai DapQueryDataService is built in).
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        // the event-accounting app's relation query, answered from the relation table (entity ai_billtovch_relation)
        SERVICES.put("fi/ai/DapQueryDataService", new DapQueryDataService());
    }

    /** Invokes methodName with args on the registered service; throws KDBizException when none is registered. */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        Object service = SERVICES.get(cloudId + "/" + appId + "/" + serviceName);
        if (service == null) {
            throw new KDBizException("service not available: " + cloudId + "/" + appId + "/" + serviceName);
        }
        Object[] a = args == null ? new Object[0] : args;
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == a.length && accepts(m.getParameterTypes(), a)) {
                try {
                    return m.invoke(service, a);
                } catch (InvocationTargetException e) {
                    Throwable t = e.getCause();
                    throw t instanceof RuntimeException ? (RuntimeException) t : new KDBizException(t, BosErrorCode.systemError);
                } catch (IllegalAccessException e) {
                    throw new KDBizException(e, BosErrorCode.systemError);
                }
            }
        }
        throw new KDBizException("no method " + methodName + " on service " + serviceName);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        if (c == long.class) {
            return Long.class;
        }
        if (c == int.class) {
            return Integer.class;
        }
        if (c == boolean.class) {
            return Boolean.class;
        }
        return c == double.class ? Double.class : Object.class;
    }

    /** The event-accounting app's DapQueryDataService: bill-to-voucher relations read from ai_billtovch_relation. */
    public static class DapQueryDataService {
        public kd.bos.ext.fi.ai.v2.fah.dto.BillToVchRelationDto getBillToVchRelationDtoByVchIDSet(java.util.Set<Long> vchIds) {
            return relations(new kd.bos.orm.query.QFilter("voucherid", "in", vchIds));
        }

        public kd.bos.ext.fi.ai.v2.fah.dto.BillToVchRelationDto getBillToVchReDtoByBillTypeAndIds(String billType, java.util.Set<Long> billIds) {
            return relations(new kd.bos.orm.query.QFilter("billtype", "=", billType), new kd.bos.orm.query.QFilter("billid", "in", billIds));
        }

        public kd.bos.ext.fi.ai.v2.fah.dto.BillToVchRelationDto getBillToVchReDtoByBillTypeVchIDSet(String billType, java.util.Set<Long> vchIds) {
            return relations(new kd.bos.orm.query.QFilter("billtype", "=", billType), new kd.bos.orm.query.QFilter("voucherid", "in", vchIds));
        }

        private static kd.bos.ext.fi.ai.v2.fah.dto.BillToVchRelationDto relations(kd.bos.orm.query.QFilter... filters) {
            kd.bos.ext.fi.ai.v2.fah.dto.BillToVchRelationDto dto = new kd.bos.ext.fi.ai.v2.fah.dto.BillToVchRelationDto();
            for (kd.bos.dataentity.entity.DynamicObject row : QueryServiceHelper.query("ai_billtovch_relation",
                    "billtype,billid,voucherid", filters, "billid,voucherid")) {
                dto.addRelation(row.getString("billtype"), row.getLong("billid"), row.getLong("voucherid"));
            }
            return dto;
        }
    }
}
