/* Stand-in for the host platform's API (not the platform itself): only what this project calls. */
package kd.bos.workflow.api;

public interface AgentExecution {

    String getBusinessKey();

    String getEntityNumber();

    Long getProcessInstanceId();

    Long getProcessDefinitionId();
}
