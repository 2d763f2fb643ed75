/* Stand-in for the host platform's API (not the platform itself): only what this project calls. */
package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {

    private static final Map<AppParam, Map<String, Object>> PARAMS = new ConcurrentHashMap<>();

    /** Stand-in: sets an app parameter's value. */
    public static void setAppParameter(AppParam appParam, String key, Object value) {
        PARAMS.computeIfAbsent(appParam, p -> new ConcurrentHashMap<>()).put(key, value);
    }

    public static Object loadAppParameterFromCache(AppParam appParam, String key) {
        Map<String, Object> values = PARAMS.get(appParam);
        return values == null ? null : values.get(key);
    }
}
