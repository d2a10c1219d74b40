package kd.bos.nocode.servicehelper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.nocode.mservice.ApiInvokeImpl;
import kd.bos.nocode.mservice.NoCodeDefValueCalculatorServiceImpl;

/**
 * Hands out the module's services by name, a new instance a call (the implementations keep per-call state).
 */
public class ServiceFactory {
    private static final Map<String, Supplier<Object>> SERVICES = new HashMap<>();

    static {
        SERVICES.put("NoCodeDefValueCalculatorService", NoCodeDefValueCalculatorServiceImpl::new);
        SERVICES.put("NoCodeExternalApiService", ApiInvokeImpl::new);
    }

    public static Object getService(String name) {
        Supplier<Object> service = SERVICES.get(name);
        return service == null ? null : service.get();
    }
}
