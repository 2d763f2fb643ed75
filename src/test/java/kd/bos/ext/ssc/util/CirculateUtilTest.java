/*
 * Checks the circulation check for a shared-service task. It returns canCirculate, wfTaskId and
 * msg, and refuses when the task is missing, comes from a quality sample library or has no
 * assignid. For a workflow task of category SSCApprove it reads the circulate flag from the
 * control JSON; other categories ask the extension service registered for the centre's business
 * type. History tasks read the finished workflow task from wf_hitaskinst, and active tasks read
 * the running one.
 */
package kd.bos.ext.ssc.util;

import static kd.bos.ext.ssc.Fixture.service;
import static kd.bos.ext.ssc.Fixture.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.ext.ssc.Fixture;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.task.TaskInfo;

public class CirculateUtilTest {

    /**
     * Collects every call made to the stubbed extension service, whose first argument is the
     * workflow task id as a string.
     */
    private List<Object[]> extensionCalls;

    @Before
    public void setUp() {
        Fixture.reset();
        // the extension service of centres of type 1 allows workflow task 171 only
        ORM.insert("ssc_bizextservice", "bizextcase", ORM.build("c", "number", "004"), "sscbusinesstype", "1", "enable", "1",
            "servicename", "ExtService", "methodname", "canCirculate", "cloudid", ORM.build("d", "number", "SSC"),
            "appid", ORM.build("a", "number", "task"));
        // The stub answers true only for workflow task 171.
        extensionCalls = service("ssc", "task", "ExtService", (method, args) -> "171".equals(args[0]));
        WorkflowServiceHelper.putTask(new TaskInfo(151L, "SSCApprove", "{\"circulate\":\"true\"}"));
        WorkflowServiceHelper.putTask(new TaskInfo(152L, "SSCApprove", "{\"circulate\":\"false\"}"));
    }

    private static String check(long taskId, String entityName) {
        Map<String, Object> result = CirculateUtil.checkTaskAndCirculateParam(taskId, entityName);
        // A missing wfTaskId prints as null, and an empty msg leaves a trailing slash.
        return result.get("canCirculate") + "/" + result.get("wfTaskId") + "/" + result.get("msg");
    }

    @Test
    public void taskMayBeCirculatedWhenItsApprovalNodeAllowsIt() {
        // The returned wfTaskId of 151 shows the fixture links task 51 to workflow task 151, whose
        // control allows circulation.
        task(51L, 1001L);
        assertEquals("true/151/", check(51L, "task_task"));
        assertTrue(CirculateUtil.getWfSscTaskNodeCirculateParam(151L, false));
        assertTrue(CirculateUtil.getCirculateParamByMicroService("1", 171L));
        assertEquals("171", extensionCalls.get(0)[0]);
    }

    @Test
    public void circulationRules() {
        // Before any task row exists, the check reports that the task cannot be found.
        assertEquals("false/null/所选任务不存在，请刷新任务列表。", check(51L, "task_task"));
        // A task drawn from a quality sample library is refused before any workflow lookup.
        task(53L, 1001L, "qualitysamplelibrary", 5L);
        assertEquals("false/null/请选择审单任务进行传阅。", check(53L, "task_task"));
        // An empty assignid leaves no workflow task to read, so the check refuses with the
        // node-configuration message.
        task(54L, 1001L, "assignid", "");
        assertEquals("false/null/请选择工作流节点配置了允许传阅的非质检任务进行传阅。", check(54L, "task_task"));
        // Task 52 points at workflow task 152, whose control sets circulate to false.
        task(52L, 1001L);
        assertEquals("false/152/当前共享审批节点未开启允许传阅，请联系管理员。", check(52L, "task_task"));
        assertFalse(CirculateUtil.getWfSscTaskNodeCirculateParam(152L, false));
        // a node of another category asks the extension service of the centre's type
        WorkflowServiceHelper.putTask(new TaskInfo(171L, "AuditTask", "{}"));
        WorkflowServiceHelper.putTask(new TaskInfo(172L, "AuditTask", "{}"));
        task(71L, 1001L);
        task(72L, 1001L);
        assertEquals("true/171/", check(71L, "task_task"));
        assertEquals("false/172/当前共享审批节点未开启允许传阅，请联系管理员。", check(72L, "task_task"));
        // Once centre 61 has business type 3, no extension service matches, so task 171 is
        // refused. The call count stays at 2, from tasks 71 and 72 earlier, showing the service is
        // not called.
        ORM.insert("ssc_dutymanage", "sscorg", 61L, "sscbusinesstype", "3");
        assertEquals("false/171/当前共享审批节点未开启允许传阅，请联系管理员。", check(71L, "task_task"));
        assertEquals(2, extensionCalls.size());
    }

    @Test
    public void historyTaskReadsTheFinishedWorkflowTask() {
        // The history task points at finished workflow task 161 through assignid.
        ORM.insert("task_taskhistory", "id", 61L, "assignid", "161", "sscid", 61L, "qualitysamplelibrary", 0L);
        ORM.insert("wf_hitaskinst", "id", 161L, "category", "SSCApprove", "control", "{\"circulate\":\"true\"}");
        ORM.insert("wf_hitaskinst", "id", 162L, "category", "SSCApprove", "control", "{\"circulate\":\"false\"}");
        assertEquals("true/161/", check(61L, "task_taskhistory"));
        assertTrue(CirculateUtil.getWfSscTaskNodeCirculateParam(161L, true));
        assertFalse(CirculateUtil.getWfSscTaskNodeCirculateParam(162L, true));
        // the finished workflow task is only read for history tasks
        assertFalse(CirculateUtil.getWfSscTaskNodeCirculateParam(161L, false));
        // As an active task with the same assignid, the running task table is read, where 161 does
        // not exist, so circulation is refused.
        task(61L, 1001L, "assignid", "161");
        assertEquals("false/161/当前共享审批节点未开启允许传阅，请联系管理员。", check(61L, "task_task"));
    }
}
