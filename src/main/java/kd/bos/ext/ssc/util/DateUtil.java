/*
 * Date formatting helper.
 */
package kd.bos.ext.ssc.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtil {

    public static String format(Date date, String pattern) {
        // Builds a new SimpleDateFormat on every call because that class is not thread-safe, so no
        // instance is shared.
        return new SimpleDateFormat(pattern).format(date);
    }
}
