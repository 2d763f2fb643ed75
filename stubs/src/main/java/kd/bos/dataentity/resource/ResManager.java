/* Stand-in for the host platform's API (not the platform itself): only what this project calls. */
package kd.bos.dataentity.resource;

/** Returns the given text; the host would look it up by key in the project's resources. */
public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
