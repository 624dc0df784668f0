// Stand-in for the base-data module's service locator: maps each service interface to its implementation.
package kd.fi.bd.business;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.fi.bd.business.service.AccountQueryServiceImpl;
import kd.fi.bd.business.service.AccountReciVersionServiceImpl;
import kd.fi.bd.interfaces.service.IAccountQueryService;
import kd.fi.bd.interfaces.service.IAccountReciVersionService;

public class BDGLServiceFactory {

    private static final Map<Class<?>, Supplier<?>> REGISTRY = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>();

    static {
        REGISTRY.put(IAccountReciVersionService.class, AccountReciVersionServiceImpl::new);
        REGISTRY.put(IAccountQueryService.class, AccountQueryServiceImpl::new);
    }

    /** The (shared) implementation of the service interface. */
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceClass) {
        Supplier<?> supplier = REGISTRY.get(serviceClass);
        if (supplier == null) {
            throw new IllegalArgumentException("no base-data service registered for " + serviceClass.getName());
        }
        return (T) INSTANCES.computeIfAbsent(serviceClass, k -> supplier.get());
    }
}
