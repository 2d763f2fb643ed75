/* Stand-in for the host platform's API (not the platform itself): only what this project calls. */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An in-memory cache; an entry is gone once its timeout, in seconds, has passed. */
public class DistributeSessionlessCache {

    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

    public void put(String key, String value, int timeoutSeconds) {
        entries.put(key, new Object[] {value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    public String get(String key) {
        Object[] entry = entries.get(key);
        if (entry == null || (Long) entry[1] <= System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return (String) entry[0];
    }

    public void remove(String key) {
        entries.remove(key);
    }
}
