/* Stand-in for the host platform's API (not the platform itself): only what this project calls. */
package kd.bos.entity.datamodel;

import kd.bos.entity.MainEntityType;

public interface IDataModel {
    MainEntityType getDataEntityType();
}
