/* Stand-in for the host platform's API (not the platform itself): only what this project calls. */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Loads copies of the stored objects, with all their properties. */
public class BusinessDataServiceHelper {

    /**
     * selectProperties is ignored and every property is copied, unlike the platform, which loads
     * only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return ORM.table(entityName).stream().filter(obj -> QFilter.testAll(obj, filters))
            .map(DynamicObject::copy).toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject[] found = load(entityName, null, new QFilter("id", "=", pk).toArray());
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }
}
