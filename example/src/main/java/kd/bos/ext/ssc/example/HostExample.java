/*
 * Runs the shared-service extension code end to end and prints what each piece produces, with no
 * assertions. seed stores bills, task rows, a work calendar, withdrawal reasons, workflow tasks
 * and parameters. registerServices answers each remote service by computing from those rows or
 * from what it is sent. openBill runs both bill-attribute form plug-ins on a built control tree,
 * callHelpers calls each helper once, and fireWorkflowPlugins runs the workflow plug-ins. Every
 * step reads or changes the same static tables, cache and request context, so the order of calls
 * in main matters.
 */
package kd.bos.ext.ssc.example;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataWriter;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.ext.ssc.helper.TaskApproveIDIHelper;
import kd.bos.ext.ssc.plugin.BillAttributeControlFormPlugin;
import kd.bos.ext.ssc.plugin.BillAttributeControlV2FormPlugin;
import kd.bos.ext.ssc.pojo.SimpleJob;
import kd.bos.ext.ssc.util.BillAttributeModifyLockUtil;
import kd.bos.ext.ssc.util.CalWorkDateUtil;
import kd.bos.ext.ssc.util.CirculateUtil;
import kd.bos.ext.ssc.util.WithdrawalSelectorUtil;
import kd.bos.ext.ssc.util.WorkCalendarTaskUtil;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.ssc.task.workflow.AuditBonusStrategyPlugin;
import kd.ssc.task.workflow.listener.TaskCancelListener;
import kd.ssc.task.workflow.listener.WFTerminateDeleteTaskListener;

/**
 * Example, not part of the product: it does the host platform's part on the stand-in in stubs/.
 * It puts a little data into the stand-in, registers small remote services that compute their
 * answers from what they receive, opens a bill with each form plug-in, fires the workflow
 * plug-ins and calls each helper once, printing what comes out.
 */
public class HostExample {

    /**
     * Entity number of the demo bill. It is the table of the seeded bills, the billnumber of both
     * task rows and the bind bill of task bill 11, so lookups by any of these reach the same rows.
     */
    private static final String BILL = "ssc_demobill";

    /**
     * openBill and callHelpers read task rows 51 and 52, so fireWorkflowPlugins must run last: the
     * registered ITaskService deletes the task_task rows it is asked about.
     */
    public static void main(String[] args) throws Exception {
        // Set before any logger is created, because the simple logger reads this property once;
        // warn keeps library log lines out of the printed results.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn");
        seed();
        registerServices();
        openBill(new BillAttributeControlFormPlugin());
        openBill(new BillAttributeControlV2FormPlugin());
        callHelpers();
        fireWorkflowPlugins();
    }

    private static void seed() {
        // The form plug-ins resolve their config entries against this type: remark as a header
        // field and amount inside entry entryentity, addressed as entryentity.amount.
        EntityMetadataCache.register(new MainEntityType(BILL, new FieldProp("remark", true),
            new EntryProp("entryentity", new DynamicObjectType("entryentity", new FieldProp("amount", false)))));
        // Bill 1001 totals 20000, which control() rates force. Its auditor 8 is what the credit
        // service returns, and idiconfirmed false makes the manual-check service fail its task.
        ORM.insert(BILL, "id", 1001L, "billno", "BILL-001", "totalamount", 20000, "auditor", 8L, "idiconfirmed", false,
            "entryentity", new DynamicObjectCollection(ORM.build("entryentity", "amount", 20000)));
        // Bill 1002 totals 5000, which is rated confirm. Auditor 0 makes the credit service answer
        // null, and idiconfirmed true passes the manual check. It has no entry rows.
        ORM.insert(BILL, "id", 1002L, "billno", "BILL-002", "totalamount", 5000, "auditor", 0L, "idiconfirmed", true);
        // An enabled data-insight schema numbered IDI-01. It is reached only through child 21
        // below.
        DynamicObject schema = ORM.build("idi_schema", "id", 41L, "number", "IDI-01", "enable", "1");
        // Child 21 turns on data-insight control for task type 31 and carries the schema in the
        // FBasedataId field of a multi-base-data entry.
        ORM.insert("task_taskbill_child", "id", 21L, "tasktype", 31L, "datainsightctrl", true,
            "datainsightschema", new DynamicObjectCollection(ORM.build("mulbasedata", "FBasedataId", schema)));
        // Task bill 11 reaches child 21 through its entry's childpkid and is bound to the demo
        // bill by number.
        ORM.insert("task_taskbill", "id", 11L, "entryentity", new DynamicObjectCollection(ORM.build("entry", "childpkid", 21L)),
            "bindbill", ORM.build("bos_entityobject", "number", BILL));
        // The task type and org 61 are shared by both task rows. Org 61 is also the centre of the
        // work calendar, the duty row and the autodeletetask parameter.
        DynamicObject taskType = ORM.build("task_tasktype", "id", 31L, "qualityjudge", "0");
        DynamicObject ssc = ORM.build("bos_org", "id", 61L);
        // Task 51 is for bill 1001 and has assignid 71, the workflow task that putTask stores
        // below. TaskCancelListener is fired on that id.
        ORM.insert("task_task", "id", 51L, "billtype", ORM.build("task_taskbill", "id", 11L), "tasktypeid", taskType,
            "sscid", ssc, "billnumber", BILL, "billid", "1001", "billlongid", 1001L, "billno", "BILL-001",
            "assignid", "71", "pooltype", "1", "qualitysamplelibrary", 0L, "personid", ORM.build("bos_user", "id", 0L));
        // Task 52 is for bill 1002 and has person 9. Its assignid 72 names a workflow task that is
        // never stored.
        ORM.insert("task_task", "id", 52L, "billtype", ORM.build("task_taskbill", "id", 11L), "tasktypeid", taskType,
            "sscid", ssc, "billnumber", BILL, "billid", "1002", "billlongid", 1002L, "billno", "BILL-002",
            "assignid", "72", "pooltype", "1", "qualitysamplelibrary", 0L, "personid", ORM.build("bos_user", "id", 9L));
        // Work calendar of centre 61 with user group and user 0. The tag is JSON in the
        // DailyWorkPeriod shape: on day 15 the hhmm periods are 900 to 1200 and 1330 to 1800.
        ORM.insert("ssc_userworkperiod", "id", 1L, "sscid", 61L, "usergroup", 0L, "user", 0L, "monthofyear", 202612L,
            "monthlyworkperiod_tag", "[{\"day\":15,\"workPeriods\":[{\"start\":900,\"end\":1200},{\"start\":1330,\"end\":1800}]}]");
        // Two withdrawal reasons. The two link rows below enable both for bill type 11 and task
        // type 31, so the selector finds ids 81 and 82.
        ORM.insert("task_withdrawal", "id", 81L, "name", "缺少发票");
        ORM.insert("task_withdrawal", "id", 82L, "name", "金额不符");
        ORM.insert("task_withdrawal_re", "billtypeid", 11L, "tasktypeid", 31L, "enable", "1", "withdrawalid", 81L);
        ORM.insert("task_withdrawal_re", "billtypeid", 11L, "tasktypeid", 31L, "enable", "1", "withdrawalid", 82L);
        // Gives centre 61 business type "1", the type under which the extension-service row below
        // is enabled.
        ORM.insert("ssc_dutymanage", "sscorg", 61L, "sscbusinesstype", "1");
        // Extension case 004 for business type "1" names method canCirculate of
        // CirculateExtService, which registerServices answers.
        ORM.insert("ssc_bizextservice", "bizextcase", ORM.build("ssc_bizextcase", "number", "004"), "sscbusinesstype", "1",
            "enable", "1", "servicename", "CirculateExtService", "methodname", "canCirculate",
            "cloudid", ORM.build("bos_cloud", "number", "SSC"), "appid", ORM.build("bos_app", "number", "task"));
        // Workflow task 71 at node SSCApprove. Its node setting holds circulate as the text true.
        WorkflowServiceHelper.putTask(new TaskInfo(71L, "SSCApprove", "{\"circulate\":\"true\"}"));
        // Process 91 has the single element SSCApprove. fireWorkflowPlugins passes 91 as the last
        // ExecutionEntityImpl argument.
        WorkflowServiceHelper.putProcElements(91L, Collections.singletonList(new WFFlowElement("SSCApprove")));
        // The idi app resolves to app id IDIAPPID. With root org 100000 below, that pair is the
        // key under which sscmanual is set true, the same pattern Fixture uses.
        AppMetadataCache.put("idi", new AppInfo("IDIAPPID"));
        OrgUnitServiceHelper.setRootOrgId(100000L);
        SystemParamServiceHelper.setAppParameter(new AppParam("IDIAPPID", "10", 100000L, 0L), "sscmanual", true);
        // Sets autodeletetask for org 61, the centre of both tasks, before
        // WFTerminateDeleteTaskListener runs.
        SystemParamServiceHelper.setAppParameter(new AppParam("83bfebc8000020ac", "12", 61L, 0L), "autodeletetask", true);
        // Trace id trace-example becomes part of the cache keys of the serialized control call, as
        // the test's key idi_billcontrol_trace-1_0 shows for trace-1.
        RequestContext.set(new RequestContext("trace-example", 7L));
    }

    /** The data-insight rule of this example: over 10000 is force, over 1000 confirm. */
    private static Map<String, Object> control(DynamicObject bill) {
        long amount = bill.getLong("totalamount");
        // Both bounds are strict. Bill 1001 at 20000 gives force, bill 1002 at 5000 gives confirm,
        // exactly 10000 gives confirm and exactly 1000 gives nocontrol.
        String controlStatus = amount > 10000 ? "force" : amount > 1000 ? "confirm" : "nocontrol";
        Map<String, Object> result = new HashMap<>();
        result.put("status", "succeed");
        result.put("controlStatus", controlStatus);
        result.put("title", "金额检查");
        // A one-item content list. The tests show the helpers joining the title and the items into
        // a message such as T：a，b.
        result.put("content", Collections.singletonList(bill.getString("billno") + " 金额 " + amount));
        return result;
    }

    /**
     * Resolves a task id to its bill: the task row supplies billid and billnumber, and the bill is
     * loaded by those two values.
     */
    private static DynamicObject billOfTask(Object taskId) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "task_task");
        return BusinessDataServiceHelper.loadSingle(task.getString("billid"), task.getString("billnumber"));
    }

    /**
     * Undoes how a bill is delivered to the control service. The ssc-task cache holds Base64 text
     * under the key, and it is gunzipped only when the caller lists that key as compressed.
     */
    private static byte[] readCached(String key, boolean gzip) throws IOException {
        byte[] bytes = Base64.getDecoder().decode(CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("ssc-task").get(key));
        try (InputStream in = gzip ? new GZIPInputStream(new ByteArrayInputStream(bytes)) : new ByteArrayInputStream(bytes)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8192-byte chunks until read returns no more bytes; the try block closes
            // the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Each service lambda receives the method name and the argument array. The casts fix the
     * argument shapes the helpers are expected to send, and a different shape fails with
     * ClassCastException inside the call.
     */
    @SuppressWarnings("unchecked")
    private static void registerServices() {
        DispatchServiceHelper.register("data", "idi", "IDISmartAuditService", (method, args) -> {
            System.out.println("  smart audit received " + args[0]);
            // Parses the JSON parameter text and answers only with its billId, so the printout
            // shows what was received.
            return Collections.singletonMap("accepted", JSON.parseObject((String) args[0]).getLong("billId"));
        });
        DispatchServiceHelper.register("data", "idi", "IDISchemaService", (method, args) -> {
            // args[0] lists cache keys, and args[1] is an options map whose needDecompressCacheKey
            // names the gzipped keys. A missing entry means no key is gzipped.
            Map<String, Object> ext = (Map<String, Object>) args[1];
            Collection<String> gzipKeys = (Collection<String>) ext.getOrDefault("needDecompressCacheKey", Collections.emptySet());
            List<String> results = new ArrayList<>();
            for (String key : (List<String>) args[0]) {
                try {
                    DynamicObject bill = ORM.build(BILL);
                    // Each sent field is set onto an empty demo bill, so control() rates what was
                    // sent, not the stored row.
                    JSON.parseObject(new String(readCached(key, gzipKeys.contains(key)), "UTF-8")).forEach(bill::set);
                    results.add(JSON.toJSONString(control(bill)));
                } catch (IOException e) {
                    // A failed read surfaces as an unchecked exception out of the service call.
                    throw new IllegalStateException(e);
                }
            }
            // One JSON result string per key, in key order.
            return results;
        });
        DispatchServiceHelper.register("data", "idi", "IDISchemaResultQueryService", (method, args) -> {
            // The answer is keyed by the same id objects it was given in args[0], and each value
            // is control() of that task's bill.
            Map<Long, Object> results = new HashMap<>();
            ((List<Long>) args[0]).forEach(taskId -> results.put(taskId, control(billOfTask(taskId))));
            return results;
        });
        DispatchServiceHelper.register("data", "idi", "IDISchemaResultManualCheckService", (method, args) -> {
            // Keeps task ids in the order they were sent.
            Map<String, Object> taskResults = new LinkedHashMap<>();
            for (String taskId : (List<String>) args[1]) {
                // Task 51's bill 1001 is unconfirmed and fails with a message; task 52's bill 1002
                // passes.
                boolean confirmed = billOfTask(taskId).getBoolean("idiconfirmed");
                Map<String, Object> taskResult = new HashMap<>();
                taskResult.put("success", confirmed);
                taskResult.put("errorMsg", confirmed ? null : "任务" + taskId + "的检查结果未手工确认");
                taskResults.put(taskId, taskResult);
            }
            Map<String, Object> result = new HashMap<>();
            // Top-level success is the text true. The tests expect both this text and Boolean true
            // to be accepted.
            result.put("success", "true");
            result.put("taskResults", taskResults);
            return result;
        });
        DispatchServiceHelper.register("fi", "fircm", "ICreditService", (method, args) -> {
            // args[0] is an entity number and args[1] a bill id. The answer is the bill's auditor,
            // 8 for bill 1001, or null when the auditor is 0, as for bill 1002. Any other method
            // is only printed.
            if ("getCreditArgAppObj".equals(method)) {
                long auditor = BusinessDataServiceHelper.loadSingle(args[1], (String) args[0]).getLong("auditor");
                return auditor == 0L ? null : auditor;
            }
            System.out.println("  credit service received " + args[0]);
            return null;
        });
        DispatchServiceHelper.register("ssc", "task", "ITaskService", (method, args) -> {
            System.out.println("  task service " + method + " received " + JSON.toJSONString(args));
            // taskDeleteByTaskId carries its tasks as maps under args[0].list, each with taskId.
            // Every other method carries plain task ids in args[1].
            if ("taskDeleteByTaskId".equals(method)) {
                List<Map<String, Object>> list = (List<Map<String, Object>>) ((Map<String, Object>) args[0]).get("list");
                BusinessDataWriter.delete(ORM.create().getDataEntityType("task_task"),
                    list.stream().map(task -> task.get("taskId")).toArray());
                return Collections.singletonMap("success", "true");
            }
            Long[] taskIds = ((List<Long>) args[1]).toArray(new Long[0]);
            // Both branches delete the named task_task rows, which is why the later tasks left
            // printouts shrink.
            BusinessDataWriter.delete(ORM.create().getDataEntityType("task_task"), taskIds);
            return taskIds;
        });
        // Answers whether a workflow task with the id in args[0] exists. For 71, stored in seed,
        // it is true.
        DispatchServiceHelper.register("ssc", "task", "CirculateExtService",
            (method, args) -> WorkflowServiceHelper.findTaskById(Long.valueOf((String) args[0])) != null);
    }

    /**
     * Shows the bill in edit status for task 51 in pool 1 with a control config. It then runs the
     * plug-in and prints each control's visibility, enablement and metadata, followed by every
     * client call the view recorded.
     */
    private static void openBill(AbstractFormPlugin plugin) {
        System.out.println(plugin.getClass().getSimpleName() + " on " + BILL + " in edit status, pool 1:");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setCustomParam("taskID", "51");
        showParameter.setCustomParam("pooltype", "1");
        // Entry fields are addressed as entry.field and toolbar items as toolbar.item. remark and
        // entryentity.amount are editable, tbmain is read-only, its bar_submit is hidden, and
        // lbl_tip is read-only.
        showParameter.setCustomParam("ssc_billAttributeConfig", "["
            + "{\"ctrlapnumber\":\"remark\",\"ctrlaptype\":\"field\",\"hide\":false,\"modify\":true},"
            + "{\"ctrlapnumber\":\"entryentity.amount\",\"ctrlaptype\":\"field\",\"hide\":false,\"modify\":true},"
            + "{\"ctrlapnumber\":\"tbmain\",\"ctrlaptype\":\"AdvConToolbarAp\",\"hide\":false,\"modify\":false},"
            + "{\"ctrlapnumber\":\"tbmain.bar_submit\",\"ctrlaptype\":\"BarItemAp\",\"hide\":true,\"modify\":false},"
            + "{\"ctrlapnumber\":\"lbl_tip\",\"ctrlaptype\":\"labelorimage\",\"hide\":false,\"modify\":false}]");
        // tbother, bar_save, pagepanel and titlepanelflex have no config entry, so their printed
        // state shows what the plug-in does to controls it was not told about.
        Container root = new Container("root", new FieldEdit("remark", null),
            new Container("entryentity", new FieldEdit("amount", "entryentity")),
            new Toolbar("tbmain", new Control("bar_save"), new Control("bar_submit")), new Toolbar("tbother"),
            new Label("lbl_tip"), new Container("pagepanel"), new Container("titlepanelflex"));
        BillView view = new BillView(showParameter, root, EntityMetadataCache.getDataEntityType(BILL));
        plugin.setView(view);
        // initialize runs before afterBindData, the order in which the plug-in's view would call
        // them.
        plugin.initialize();
        plugin.afterBindData(null);
        for (String key : Arrays.asList("remark", "amount", "tbmain", "bar_save", "bar_submit", "tbother", "lbl_tip",
            "pagepanel", "titlepanelflex")) {
            System.out.println("  " + key + ": visible=" + view.getVisible(key) + ", enabled=" + view.getEnable(key)
                + ", metadata=" + view.getControlMetadata(key));
        }
        view.getClientCalls().forEach(call -> System.out.println("  client call " + JSON.toJSONString(call)));
    }

    private static void print(String label, Object result) {
        // Strings are printed as they are so they are not quoted; anything else is printed as
        // JSON.
        System.out.println(label + ": " + (result instanceof String ? result : JSON.toJSONString(result)));
    }

    private static void callHelpers() throws Exception {
        List<String> fields = Arrays.asList("remark", "entryentity.amount");
        // Asks which of remark and entryentity.amount the workflow locks for editing on the demo
        // bill.
        print("locked fields", BillAttributeModifyLockUtil.getWfModifyLockedFields(BILL, fields));
        print("entryentity.amount modifiable", BillAttributeModifyLockUtil.isWfModifyEnabled(BILL, "entryentity.amount"));
        System.out.println("smart audit:");
        // The final true goes out as executePreAudit; the test checks the same mapping with false.
        TaskApproveIDIHelper.executeSmartAudit(BILL, 1001L, "ssc", 51L, Collections.singletonList("IDI-01"), true);
        // The last argument is the text false. The test shows that with the text true a confirm
        // result passes.
        print("control of bill 1001", TaskApproveIDIHelper.checkIDIBillControl(BILL, "1001", 11L, 31L, "false"));
        // The V2 check asks the stored-result service for task 52, whose bill 1002 rates confirm.
        print("control of task 52", TaskApproveIDIHelper.checkIDIBillControlV2(11L, 31L, 52L));
        // Ordered by id, so the batches see task 51 before task 52.
        DynamicObjectCollection tasks = QueryServiceHelper.query("task_task",
            "id,billtype,tasktypeid,billnumber,billid,billno", null, "id asc");
        print("control of a batch", TaskApproveIDIHelper.checkIDIBillControlByBatch(tasks));
        print("control of a batch by results", TaskApproveIDIHelper.checkIDIBillControlByBatchV2(tasks));
        // Task 52's bill is confirmed, so the single check passes, while the batch fails on task
        // 51.
        print("manual confirm of task 52", TaskApproveIDIHelper.checkIDIManualConfirm(52L, "audit"));
        print("manual confirm of a batch", TaskApproveIDIHelper.checkIDIManualConfirmByBatch(tasks, "audit"));
        print("sscmanual", TaskApproveIDIHelper.getIDIBooleanParam("sscmanual"));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // The seeded day's periods overlap the 10:00 to 15:00 window from 10:00 to 12:00 and from
        // 13:30 to 15:00, that is 120 plus 90 minutes. The calendar is built for the month that
        // contains the window.
        print("working minutes 2026-12-15 10:00 to 15:00", CalWorkDateUtil.getInstance(61L,
            format.parse("2026-12-01 00:00"), format.parse("2026-12-31 00:00"), "ssc")
            .calWorkTime(new SimpleJob(61L, 0L, 0L), format.parse("2026-12-15 10:00"), format.parse("2026-12-15 15:00")));
        // Both values are hhmm times, so 900 to 1100 spans two hours.
        print("minutes 900 to 1100", WorkCalendarTaskUtil.getMinutes("900", "1100"));
        print("months 2026-11-20 to 2027-01-05", WorkCalendarTaskUtil.getMonthOfYear(format.parse("2026-11-20 00:00"), format.parse("2027-01-05 00:00")));
        print("circulate task 51", CirculateUtil.checkTaskAndCirculateParam(51L, "task_task"));
        print("node circulate of workflow task 71", CirculateUtil.getWfSscTaskNodeCirculateParam(71L, false));
        print("extension service for workflow task 71", CirculateUtil.getCirculateParamByMicroService("1", 71L));
        WithdrawalSelectorUtil withdrawal = new WithdrawalSelectorUtil();
        // Copied and sorted so the printout and the saves below always use 81 then 82.
        List<Long> reasons = new ArrayList<>(withdrawal.getWithdrawalIdBybilltypeAndTasktype(11L, 31L));
        Collections.sort(reasons);
        print("withdrawal reasons of bill type 11, task type 31", reasons);
        // Links task 51 to both reasons, writes its unpass description, then deletes the links,
        // printing after each step.
        withdrawal.saveTaskWithdrawalUnpass(reasons, 51L);
        print("saved links", QueryServiceHelper.query("task_withdrawal_unpass", "taskid,withdrawal", null));
        withdrawal.saveTaskUnpass(reasons, 51L);
        print("task 51 unpassreasondesc", BusinessDataServiceHelper.loadSingle(51L, "task_task").getString("unpassreasondesc"));
        withdrawal.deleteTaskWithdrawalUnpassById(51L);
        print("links after delete", QueryServiceHelper.query("task_withdrawal_unpass", "taskid,withdrawal", null));
    }

    private static void fireWorkflowPlugins() {
        System.out.println("AuditBonusStrategyPlugin.notify on BILL-001:");
        // Bill 1001 has auditor 8, so the credit service has a user to return here.
        new AuditBonusStrategyPlugin().notify(new ExecutionEntityImpl("1001", BILL, "BILL-001", 7L, 1L, 91L));
        System.out.println("TaskCancelListener.afterCancelTask on workflow task 71:");
        // Workflow task 71 is task 51's assignid, so any delete request for it reaches
        // ITaskService.
        new TaskCancelListener().afterCancelTask(new AgentTask(71L, "SSCApprove"), "cancel", new HashMap<>());
        print("  tasks left", QueryServiceHelper.query("task_task", "id,billno", null));
        System.out.println("WFTerminateDeleteTaskListener.notify on BILL-002:");
        // Bill 1002 is task 52's bill. autodeletetask was set for its centre 61.
        new WFTerminateDeleteTaskListener().notify(new ExecutionEntityImpl("1002", BILL, "BILL-002", 7L, 2L, 91L));
        print("  tasks left", QueryServiceHelper.query("task_task", "id,billno", null));
    }
}
