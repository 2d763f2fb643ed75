/* Stand-in for the host platform's API (not the platform itself): only what this project calls. */
package kd.bos.util;

public class StringUtils extends org.apache.commons.lang3.StringUtils {

    public static boolean isNumberString(String str) {
        return isNumeric(str);
    }
}
