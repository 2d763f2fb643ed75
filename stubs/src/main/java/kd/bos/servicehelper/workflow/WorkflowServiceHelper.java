/* Stand-in for the host platform's API (not the platform itself): only what this project calls. */
package kd.bos.servicehelper.workflow;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.task.TaskInfo;

public class WorkflowServiceHelper {

    private static final Map<Long, TaskInfo> TASKS = new ConcurrentHashMap<>();
    private static final Map<Long, List<WFFlowElement>> ELEMENTS = new ConcurrentHashMap<>();

    /** Stand-in: a live workflow task. */
    public static void putTask(TaskInfo task) {
        TASKS.put(task.getId(), task);
    }

    /** Stand-in: the elements of a process definition. */
    public static void putProcElements(Long procDefId, List<WFFlowElement> elements) {
        ELEMENTS.put(procDefId, elements);
    }

    public static TaskInfo findTaskById(Long taskId) {
        return TASKS.get(taskId);
    }

    public static List<WFFlowElement> getProcElementsByProcDefId(Long procDefId) {
        return ELEMENTS.get(procDefId);
    }
}
