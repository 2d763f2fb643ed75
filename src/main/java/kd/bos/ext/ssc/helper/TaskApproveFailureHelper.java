/*
 * Builds the map a blocked task operation returns. Each overload fills the keys of the one before
 * it and adds one more: code and msg, then msgType, then data. Every call returns a new HashMap,
 * and null arguments are stored as null values.
 */
package kd.bos.ext.ssc.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.ext.ssc.enums.MsgTypeEnum;

/**
 * 任务操作校验失败结果辅助类，结果不为空代表操作被拦截
 */
public class TaskApproveFailureHelper {

    public static Map<String, Object> getFailureResult(String code, String msg) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("code", code);
        result.put("msg", msg);
        return result;
    }

    public static Map<String, Object> getFailureResult(String code, String msg, MsgTypeEnum msgType) {
        Map<String, Object> result = getFailureResult(code, msg);
        result.put("msgType", msgType);
        return result;
    }

    public static Map<String, Object> getFailureResult(String code, String msg, MsgTypeEnum msgType, Map<String, Object> data) {
        Map<String, Object> result = getFailureResult(code, msg, msgType);
        result.put("data", data);
        return result;
    }
}
