/* Stand-in for the host platform's API (not the platform itself): only what this project calls. */
package kd.bos.form.cardentry;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

public class CardEntry extends Container {

    public CardEntry(String key, Control... items) {
        super(key, items);
    }
}
