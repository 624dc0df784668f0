/*
 * Hands out one shared instance per service interface. The static block fills SERVICES with
 * interface-to-implementation classes. getService looks in INSTANCES first, and otherwise creates
 * the implementation through its no-argument constructor and stores it. Concurrent first calls may
 * each build an instance, but putIfAbsent keeps only the first one stored and every caller returns
 * that one.
 */
package kd.fi.gl.business;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.fi.gl.business.service.cf.CashFlowFlexServiceImpl;
import kd.fi.gl.business.service.dap.DAPServiceImpl;
import kd.fi.gl.business.service.reciprocal.ReciprocalServiceImpl;
import kd.fi.gl.business.service.voucher.VoucherQueryServiceImpl;
import kd.fi.gl.business.service.reciprocal.baldeduct.FifoSimulateServiceImpl;
import kd.fi.gl.business.service.reciprocal.realtime.FifoRealTimeWriteOffServiceImpl;
import kd.fi.gl.interfaces.service.cf.ICashFlowFlexService;
import kd.fi.gl.interfaces.service.dap.IDAPService;
import kd.fi.gl.interfaces.service.reciprocal.IFifoRealTimeWriteOffService;
import kd.fi.gl.interfaces.service.reciprocal.IFifoSimulateService;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.interfaces.service.voucher.IVoucherQueryService;

/**
 * The module's service registry: joins each service interface to its implementation, one
 * instance per interface, created at first use.
 */
public class GLServiceFactory {

    /**
     * Written only in the static block; getService only reads it afterwards.
     */
    private static final Map<Class<?>, Class<?>> SERVICES = new HashMap<>(8);

    /**
     * Holds the created instances; concurrent so parallel getService calls can read and insert.
     */
    private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>(8);

    static {
        SERVICES.put(IReciprocalService.class, ReciprocalServiceImpl.class);
        SERVICES.put(IVoucherQueryService.class, VoucherQueryServiceImpl.class);
        SERVICES.put(ICashFlowFlexService.class, CashFlowFlexServiceImpl.class);
        SERVICES.put(IDAPService.class, DAPServiceImpl.class);
        SERVICES.put(IFifoSimulateService.class, FifoSimulateServiceImpl.class);
        SERVICES.put(IFifoRealTimeWriteOffService.class, FifoRealTimeWriteOffServiceImpl.class);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceClass) {
        Object service = INSTANCES.get(serviceClass);
        if (service == null) {
            Class<?> implClass = SERVICES.get(serviceClass);
            // An interface never put into SERVICES fails here with IllegalArgumentException
            // instead of returning null.
            if (implClass == null) {
                throw new IllegalArgumentException("No service registered for " + serviceClass.getName());
            }
            try {
                // Needs an accessible no-argument constructor; a missing or throwing one surfaces
                // as IllegalStateException wrapping the reflective error.
                service = implClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create service " + implClass.getName(), e);
            }
            // If another thread stored an instance first, that one wins and the instance just
            // built is dropped, so all callers share one object.
            Object existing = INSTANCES.putIfAbsent(serviceClass, service);
            service = existing == null ? service : existing;
        }
        return (T) service;
    }
}
