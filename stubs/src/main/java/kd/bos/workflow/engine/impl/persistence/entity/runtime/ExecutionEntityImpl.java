/* Stand-in for the host platform's API (not the platform itself): only what this project calls. */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.api.AgentExecution;

public class ExecutionEntityImpl implements AgentExecution {

    private final String businessKey;
    private final String entityNumber;
    private final String billNo;
    private final Long creatorId;
    private final Long processInstanceId;
    private final Long processDefinitionId;

    public ExecutionEntityImpl(String businessKey, String entityNumber, String billNo, Long creatorId,
                               Long processInstanceId, Long processDefinitionId) {
        this.businessKey = businessKey;
        this.entityNumber = entityNumber;
        this.billNo = billNo;
        this.creatorId = creatorId;
        this.processInstanceId = processInstanceId;
        this.processDefinitionId = processDefinitionId;
    }

    @Override
    public String getBusinessKey() {
        return businessKey;
    }

    @Override
    public String getEntityNumber() {
        return entityNumber;
    }

    public String getBillNo() {
        return billNo;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    @Override
    public Long getProcessInstanceId() {
        return processInstanceId;
    }

    @Override
    public Long getProcessDefinitionId() {
        return processDefinitionId;
    }
}
