/* Stand-in for the host platform's API (not the platform itself): only what this project calls. */
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);
}
