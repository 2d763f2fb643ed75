/* Stand-in for the host platform's API (not the platform itself): only what this project calls. */
package kd.bos.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Calls the service that the caller registered under cloud/app/service. */
public class DispatchServiceHelper {

    /** A remote service: answers a method call with its arguments. */
    public interface BizService {
        Object invoke(String methodName, Object[] args);
    }

    private static final Map<String, BizService> SERVICES = new ConcurrentHashMap<>();

    /** Stand-in: makes a service reachable. */
    public static void register(String cloudId, String appId, String serviceName, BizService service) {
        SERVICES.put(cloudId + "/" + appId + "/" + serviceName, service);
    }

    /** Stand-in: makes every service unreachable. */
    public static void clear() {
        SERVICES.clear();
    }

    /**
     * Looks the service up only in this process's register and throws IllegalStateException when
     * none was registered, unlike the platform, which dispatches the call to the remote service.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... paras) {
        BizService service = SERVICES.get(cloudId + "/" + appId + "/" + serviceName);
        if (service == null) {
            throw new IllegalStateException("service unreachable: " + cloudId + "/" + appId + "/" + serviceName);
        }
        return service.invoke(methodName, paras);
    }
}
