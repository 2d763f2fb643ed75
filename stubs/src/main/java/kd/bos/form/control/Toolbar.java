/* Stand-in for the host platform's API (not the platform itself): only what this project calls. */
package kd.bos.form.control;

import kd.bos.form.container.Container;

/** A toolbar; its items are plain controls. */
public class Toolbar extends Container {

    public Toolbar(String key, Control... items) {
        super(key, items);
    }
}
