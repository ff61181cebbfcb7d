/*
 * Stand-in for the platform's cross-app service call: invokes a method by name on a service
 * registered in this host. The one registered is the tda app's system parameter service.
 */
package kd.bos.servicehelper;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;
import kd.bos.host.SysParamService;

public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        SERVICES.put("tda/tadSysParamService", new SysParamService());
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object service = SERVICES.get(appId + "/" + serviceName);
        if (service == null) {
            throw new KDException("service not found: " + appId + "/" + serviceName);
        }
        try {
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(service, params);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new KDException(e.getMessage(), e);
        }
        throw new KDException("method not found: " + serviceName + "." + methodName);
    }
}
