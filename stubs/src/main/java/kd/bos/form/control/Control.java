/* Stand-in for the host platform's API (not the platform itself): only what this project calls. */
package kd.bos.form.control;

public class Control {

    private final String key;

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
