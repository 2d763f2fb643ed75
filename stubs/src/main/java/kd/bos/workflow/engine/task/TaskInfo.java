/* Stand-in for the host platform's API (not the platform itself): only what this project calls. */
package kd.bos.workflow.engine.task;

public class TaskInfo {

    private final Long id;
    private final String category;
    private final String control;

    public TaskInfo(Long id, String category, String control) {
        this.id = id;
        this.category = category;
        this.control = control;
    }

    public Long getId() {
        return id;
    }

    public String getCategory() {
        return category;
    }

    public String getControl() {
        return control;
    }
}
