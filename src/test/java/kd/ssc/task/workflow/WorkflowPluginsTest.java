/*
 * Exercises three workflow hooks against in-memory stubs: the audit bonus plugin, the cancel
 * listener and the terminate listener. Each test seeds bills and tasks through ORM and
 * Fixture.task, then registers a handler for a remote service. The list that registration returns
 * records the arguments of each call, and the test reads it after firing the hook. ORM tables and
 * registered services are static and shared, so setUp resets them. The helpers build the workflow
 * event, switch on auto-deletion per centre, echo deleted ids and print the recorded calls in a
 * fixed order.
 */
package kd.ssc.task.workflow;

import static kd.bos.ext.ssc.Fixture.BILL;
import static kd.bos.ext.ssc.Fixture.service;
import static kd.bos.ext.ssc.Fixture.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.ext.ssc.Fixture;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.ssc.task.workflow.listener.TaskCancelListener;
import kd.ssc.task.workflow.listener.WFTerminateDeleteTaskListener;

public class WorkflowPluginsTest {

    @Before
    public void setUp() {
        // ORM keeps its tables in static maps that outlive a test, so the fixture is reset before
        // the two bills are inserted. Bill 1002 has auditor 0, which the first test treats as no
        // auditor.
        Fixture.reset();
        ORM.insert(BILL, "id", 1001L, "billno", "B1001", "auditor", 8L);
        ORM.insert(BILL, "id", 1002L, "billno", "B1002", "auditor", 0L);
    }

    /**
     * Builds the event the hooks receive: the bill id, entity BILL, bill number "B" plus the id,
     * then 7, which the first test reads back as creatorId, then the process instance and
     * definition ids that the terminate tests vary.
     */
    private static ExecutionEntityImpl execution(String billId, long processInstanceId, long processDefinitionId) {
        return new ExecutionEntityImpl(billId, BILL, "B" + billId, 7L, processInstanceId, processDefinitionId);
    }

    @Test
    public void auditorIsCreditedOnlyWhenFound() {
        // the credit service names the bill's auditor, or none
        List<Object[]> calls = service("fi", "fircm", "ICreditService", (method, args) -> {
            // Only the lookup method answers. Any other call still returns null but is recorded,
            // which is why a credited bill makes two calls.
            if (!"getCreditArgAppObj".equals(method)) {
                return null;
            }
            long auditor = BusinessDataServiceHelper.loadSingle(args[1], (String) args[0]).getLong("auditor");
            // Bill 1001 yields 8. Bill 1002 yields null, and the plugin then sends nothing more,
            // so the count goes from 2 to 3 with the lookup alone.
            return auditor == 0L ? null : auditor;
        });
        IWorkflowPlugin plugin = new AuditBonusStrategyPlugin();
        plugin.notify(execution("1001", 1L, 91L));
        assertEquals(2, calls.size());
        // The second recorded call carries the credit as a JSON string in its first argument.
        // fastjson reads small whole numbers back as Integer, so the ids are compared with int
        // literals.
        Map<?, ?> dto = JSON.parseObject((String) calls.get(1)[0], Map.class);
        assertEquals(8, dto.get("userId"));
        assertEquals("1001", dto.get("billId"));
        assertEquals(BILL, dto.get("billNumber"));
        assertEquals("B1001", dto.get("billNo"));
        assertEquals(7, dto.get("creatorId"));
        plugin.notify(execution("1002", 1L, 91L));
        assertEquals(3, calls.size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void cancelledWorkflowTaskDeletesItsSharedTasks() {
        // Tasks 51 and 52 share assignment 151, while 53 belongs to 153 and must not be touched.
        // Task 52's handler has id 0.
        task(51L, 1001L, "assignid", "151");
        task(52L, 1001L, "assignid", "151", "personid", ORM.build("u", "id", 0L));
        task(53L, 1001L, "assignid", "153");
        // The reply is an empty map with no success flag, and the first cancel does not throw, so
        // such a reply counts as success.
        List<Object[]> calls = service("ssc", "task", "ITaskService", (method, args) -> new HashMap<>());
        TaskCancelListener listener = new TaskCancelListener();
        listener.afterCancelTask(new AgentTask(151L, "node"), "cancel", new HashMap<>());
        // The only call's first argument is a map whose "list" holds one entry per task to delete.
        // Tasks seeded without an sscid report centre 61.
        List<Map<String, Object>> list = (List<Map<String, Object>>) ((Map<String, Object>) calls.get(0)[0]).get("list");
        // a task with no handler reports the current user
        assertEquals("[{currentPersonId=9, deleteFrom=taskCancelListener, sscId=61, taskId=51}, "
            + "{currentPersonId=7, deleteFrom=taskCancelListener, sscId=61, taskId=52}]", list.toString());
        // No task carries assignment 159, so no call is made and the count stays at 1.
        listener.afterCancelTask(new AgentTask(159L, "node"), "cancel", new HashMap<>());
        assertEquals(1, calls.size());

        // A reply whose success is "false" makes the listener throw KDBizException carrying the
        // msg found inside the JSON array under "msg".
        Map<String, Object> refused = new HashMap<>();
        refused.put("success", "false");
        refused.put("msg", "[{\"msg\":\"任务已被处理\"}]");
        // Registering again replaces the handler for later calls. The new list of calls is not
        // needed here.
        service("ssc", "task", "ITaskService", (method, args) -> refused);
        assertRaises("任务已被处理", listener);
        // Any exception from the service surfaces as the fixed message below, not as the original
        // exception.
        service("ssc", "task", "ITaskService", (method, args) -> {
            throw new IllegalStateException("down");
        });
        assertRaises("共享任务删除失败，请联系系统管理员。", listener);
    }

    /**
     * Cancels assignment 151 again and requires a KDBizException with exactly this message. fail()
     * throws AssertionError, which this catch does not take, so a listener that returns normally
     * fails the test.
     */
    private static void assertRaises(String message, TaskCancelListener listener) {
        try {
            listener.afterCancelTask(new AgentTask(151L, "node"), "cancel", new HashMap<>());
            fail();
        } catch (KDBizException e) {
            assertEquals(message, e.getMessage());
        }
    }

    private static void autoDelete(String appId, long sscId) {
        // The flag is keyed by an AppParam whose equality covers all four fields. It therefore
        // applies only to this app, view type "12", this centre and book 0.
        SystemParamServiceHelper.setAppParameter(new AppParam(appId, "12", sscId, 0L), "autodeletetask", true);
    }

    private static List<Object[]> deleteService() {
        // The handler echoes the ids in args[1] as a Long array. args[0] is the centre, as the
        // expected output shows.
        return service("ssc", "task", "ITaskService", (method, args) -> ((List<?>) args[1]).toArray(new Long[0]));
    }

    private static String deletions(List<Object[]> calls) {
        // Each call prints as [centre, [ids]], for example [61, [51]]. Sorting makes the result
        // independent of the order in which centres are handled.
        return calls.stream().map(Arrays::toString).sorted().reduce("", String::concat);
    }

    @Test
    public void terminatedWorkflowDeletesUnfinishedTasksPerCentre() {
        // Definition 91 contains an SSCApprove element. The next test shows that a definition with
        // only UserTask deletes nothing.
        WorkflowServiceHelper.putProcElements(91L, Arrays.asList(new WFFlowElement("UserTask"), new WFFlowElement("SSCApprove")));
        autoDelete("83bfebc8000020ac", 61L);
        autoDelete("83bfebc8000020ac", 62L);
        // Expected outcome: 51 in centre 61 and 52 in centre 62 are removed. Task 53 with pool
        // type "2", task 54 whose task type has qualityjudge "1", and task 55 on bill 1002 all
        // stay.
        task(51L, 1001L);
        task(52L, 1001L, "sscid", ORM.build("o", "id", 62L));
        task(53L, 1001L, "pooltype", "2");
        task(54L, 1001L, "tasktypeid", ORM.build("t", "id", 32L, "qualityjudge", "1"));
        task(55L, 1002L);
        List<Object[]> calls = deleteService();
        new WFTerminateDeleteTaskListener().notify(execution("1001", 1L, 91L));
        // One call per centre, each listing only that centre's tasks.
        assertEquals("[61, [51]][62, [52]]", deletions(calls));
    }

    @Test
    public void terminateListenerFilters() {
        WorkflowServiceHelper.putProcElements(91L, Collections.singletonList(new WFFlowElement("SSCApprove")));
        WorkflowServiceHelper.putProcElements(92L, Collections.singletonList(new WFFlowElement("UserTask")));
        autoDelete("83bfebc8000020ac", 61L);
        autoDelete("40A+670S4LST", 64L);
        // Centre 64's flag is set under the other app id, paired with this duty row giving it
        // business type "3". Task 53 in centre 64 is still deleted.
        ORM.insert("ssc_dutymanage", "sscorg", 64L, "sscbusinesstype", "3");
        // Bill type 12 binds an entity numbered other_bill rather than BILL, which keeps task 56.
        ORM.insert("task_taskbill", "id", 12L, "bindbill", ORM.build("b", "number", "other_bill"));
        task(51L, 1001L);
        task(52L, 1001L, "sscid", ORM.build("o", "id", 63L));
        task(53L, 1001L, "sscid", ORM.build("o", "id", 64L));
        task(54L, 1001L, "sscid", ORM.build("o", "id", 64L), "tasktypeid", ORM.build("t", "id", 33L, "qualityjudge", "4"));
        task(56L, 1001L, "billtype", ORM.build("b", "id", 12L));
        List<Object[]> calls = deleteService();
        // Definition 92 lacks SSCApprove and instance id 0 is not acted on, so neither of these
        // two calls deletes anything.
        new WFTerminateDeleteTaskListener().notify(execution("1001", 1L, 92L));
        new WFTerminateDeleteTaskListener().notify(execution("1001", 0L, 91L));
        assertTrue(calls.isEmpty());
        // centre 63 has the parameter off, 64 is an HR centre whose handling task 54 is kept,
        // and task 56's bill type binds another entity
        new WFTerminateDeleteTaskListener().notify(execution("1001", 1L, 91L));
        assertEquals("[61, [51]][64, [53]]", deletions(calls));
    }
}
