/* Stand-in for the host platform's API (not the platform itself): only what this project calls. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty, IFieldHandle {

    private final String name;
    private final boolean workflowModifiable;

    public FieldProp(String name, boolean workflowModifiable) {
        this.name = name;
        this.workflowModifiable = workflowModifiable;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isWorkflowModifiable() {
        return workflowModifiable;
    }
}
