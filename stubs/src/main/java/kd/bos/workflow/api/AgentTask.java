/* Stand-in for the host platform's API (not the platform itself): only what this project calls. */
package kd.bos.workflow.api;

public class AgentTask {

    private final Long id;
    private final String taskDefinitionKey;

    public AgentTask(Long id, String taskDefinitionKey) {
        this.id = id;
        this.taskDefinitionKey = taskDefinitionKey;
    }

    public Long getId() {
        return id;
    }

    public String getTaskDefinitionKey() {
        return taskDefinitionKey;
    }
}
