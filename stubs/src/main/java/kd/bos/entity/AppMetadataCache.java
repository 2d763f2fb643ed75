/* Stand-in for the host platform's API (not the platform itself): only what this project calls. */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppMetadataCache {

    private static final Map<String, AppInfo> APPS = new ConcurrentHashMap<>();

    /** Stand-in: installs an app under its number, or removes it when appInfo is null. */
    public static void put(String appNumber, AppInfo appInfo) {
        if (appInfo == null) {
            APPS.remove(appNumber);
        } else {
            APPS.put(appNumber, appInfo);
        }
    }

    public static AppInfo getAppInfo(String appNumber) {
        return APPS.get(appNumber);
    }
}
