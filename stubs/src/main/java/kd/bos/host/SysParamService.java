/*
 * Stand-in for the tda app's system parameter service: answers the parameters that the host set,
 * false for a parameter never set.
 */
package kd.bos.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SysParamService {

    private static final Map<String, Object> PARAMS = new ConcurrentHashMap<>();

    public static void setParam(String name, Object value) {
        PARAMS.put(name, value);
    }

    public Object getSysParamValue(String name) {
        return PARAMS.getOrDefault(name, Boolean.FALSE);
    }
}
