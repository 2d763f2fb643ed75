/* Stand-in for the host platform's API (not the platform itself): only what this project calls. */
package kd.bos.data;

import java.util.Arrays;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataWriter {

    public static void delete(DynamicObjectType type, Object[] pks) {
        ORM.table(type.getName()).removeIf(new QFilter("id", "in", Arrays.asList(pks))::test);
    }
}
