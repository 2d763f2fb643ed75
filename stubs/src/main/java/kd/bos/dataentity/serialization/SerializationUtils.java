/* Stand-in for the host platform's API (not the platform itself): only what this project calls. */
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

/** Hands on to fastjson. */
public class SerializationUtils {

    public static byte[] toByte(Object obj) {
        return JSON.toJSONBytes(obj);
    }

    @SuppressWarnings("rawtypes")
    public static List fromJsonStringToList(String json, Class<?> cls) {
        return JSON.parseArray(json, cls);
    }

    public static <T> T fromJsonString(String json, Class<T> cls) {
        return JSON.parseObject(json, cls);
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }
}
