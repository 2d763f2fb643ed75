/* Stand-in for the host platform's API (not the platform itself): only what this project calls. */
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private final String entryKey;

    /** entryKey is null for a header field. */
    public FieldEdit(String key, String entryKey) {
        super(key);
        this.entryKey = entryKey;
    }

    public String getEntryKey() {
        return entryKey;
    }
}
