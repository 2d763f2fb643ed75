/* Stand-in for the host platform's API (not the platform itself): only what this project calls. */
package kd.bos.dataentity.utils;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
