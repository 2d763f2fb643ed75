/* Stand-in for the host platform's API (not the platform itself): only what this project calls. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
