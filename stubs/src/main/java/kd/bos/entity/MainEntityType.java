/* Stand-in for the host platform's API (not the platform itself): only what this project calls. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name, IDataEntityProperty... properties) {
        super(name, properties);
    }
}
