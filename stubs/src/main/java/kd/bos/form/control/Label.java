/* Stand-in for the host platform's API (not the platform itself): only what this project calls. */
package kd.bos.form.control;

public class Label extends Control {

    public Label(String key) {
        super(key);
    }
}
