/* Stand-in for the host platform's API (not the platform itself): only what this project calls. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Arrays;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;

    public DynamicObjectCollection(DynamicObject... items) {
        super(Arrays.asList(items));
    }
}
