/*
 * Tests TaskApproveIDIHelper against services registered per test. The serialized control service
 * reads each bill from the cache by key and answers from a map keyed by bill id. The stored-result
 * service answers by task id, and the manual-check service answers per task. Each test starts from
 * Fixture.reset with bills 1001 and 1002 and tasks 51 and 52. outcome() folds each failure map
 * into one string of msgType, controlStatus and msg for comparison.
 */
package kd.bos.ext.ssc.helper;

import static kd.bos.ext.ssc.Fixture.BILL;
import static kd.bos.ext.ssc.Fixture.service;
import static kd.bos.ext.ssc.Fixture.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang3.StringUtils;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppMetadataCache;
import kd.bos.ext.ssc.Fixture;
import kd.bos.ext.ssc.enums.IDITaskTypeEnum;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaskApproveIDIHelperTest {

    /** The bills each serialized control call read from the cache, and the keys it was given. */
    private final List<JSONObject> billsRead = new ArrayList<>();
    private final List<String> keysGiven = new ArrayList<>();

    @Before
    public void setUp() {
        Fixture.reset();
        ORM.insert(BILL, "id", 1001L, "billno", "B1001");
        ORM.insert(BILL, "id", 1002L, "billno", "B1002");
        // Task 51 is for bill 1001 with billno B1001, and task 52 is for bill 1002 with B1002.
        task(51L, 1001L);
        task(52L, 1002L);
    }

    private static String result(String status, String controlStatus) {
        // Single-quoted JSON, which fastjson parses. Title T and items a and b are why the
        // failures read T：a，b.
        return "{'status':'" + status + "','controlStatus':'" + controlStatus + "','title':'T','content':['a','b']}";
    }

    /** The serialized control service: reads each bill from the cache and answers with its bill's result. */
    @SuppressWarnings("unchecked")
    private List<Object[]> serialService(Map<Long, String> resultByBillId) {
        return service("data", "idi", "IDISchemaService", (method, args) -> {
            // The options in args[1] name the gzipped keys under needDecompressCacheKey; a missing
            // entry means none.
            Collection<String> gzipKeys = (Collection<String>) ((Map<String, Object>) args[1])
                .getOrDefault("needDecompressCacheKey", Collections.emptySet());
            List<String> results = new ArrayList<>();
            for (String key : (List<String>) args[0]) {
                keysGiven.add(key);
                byte[] bytes = Base64.getDecoder().decode(CacheFactory.getCommonCacheFactory()
                    .getDistributeSessionlessCache("ssc-task").get(key));
                JSONObject bill = JSON.parseObject(new String(gzipKeys.contains(key) ? gunzip(bytes) : bytes,
                    java.nio.charset.StandardCharsets.UTF_8));
                billsRead.add(bill);
                // A bill id with no entry yields a null result, which the tests expect to pass.
                results.add(resultByBillId.get(bill.getLong("id")));
            }
            // Tests call this more than once and expect the latest registration under the same
            // name to answer.
            return results;
        });
    }

    private static byte[] gunzip(byte[] bytes) {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            // Copies until read returns no more bytes.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<Long, String> results(Object... billIdsAndResults) {
        Map<Long, String> results = new HashMap<>();
        for (int i = 0; i < billIdsAndResults.length; i += 2) {
            // Even positions must hold Long bill ids; any other type fails the cast.
            results.put((Long) billIdsAndResults[i], (String) billIdsAndResults[i + 1]);
        }
        return results;
    }

    /** The stored-result service, answering by task id. */
    private static List<Object[]> storedService(Object... taskIdsAndResults) {
        Map<Long, Object> answer = new HashMap<>();
        // Parsed up front, so the helper receives objects rather than JSON text.
        results(taskIdsAndResults).forEach((taskId, json) -> answer.put(taskId, JSON.parseObject(json)));
        // The whole map is returned whatever ids are asked for, so an id without an entry, such as
        // 53, simply gets no result.
        return service("data", "idi", "IDISchemaResultQueryService", (method, args) -> answer);
    }

    private static DynamicObjectCollection tasks() {
        // The same query HostExample uses, ordered by id.
        return QueryServiceHelper.query("task_task", "id,billtype,tasktypeid,billnumber,billid,billno", null, "id asc");
    }

    /** "pass", or the failure as msgType/controlStatus/msg. */
    @SuppressWarnings("unchecked")
    private static String outcome(Map<String, Object> failure) {
        if (failure == null) {
            return "pass";
        }
        // Every failure the helper returns is expected to carry code SSC_2007.
        assertEquals("SSC_2007", failure.get("code"));
        Map<String, Object> data = (Map<String, Object>) failure.get("data");
        // A failure without msgType or data shows null in that place, for example null/null/单据不存在。
        // for a missing bill.
        return failure.get("msgType") + "/" + (data == null ? null : data.get("controlStatus")) + "/" + failure.get("msg");
    }

    private static final String SERVICE_ERROR = "“智能数据洞察单据控制”执行异常，请联系管理员。";
    private static final String MANUAL_ERROR = "“智能数据洞察手工确认校验”执行异常，请联系管理员。";

    @Test
    public void smartAuditSendsItsParametersAndOnlyLogsAFailure() {
        List<Object[]> calls = service("data", "idi", "IDISmartAuditService", (method, args) -> new HashMap<>());
        // false is passed last so the test can see it arrive as executePreAudit, while auto is
        // still true.
        TaskApproveIDIHelper.executeSmartAudit(BILL, 1001L, "ssc", 51L, Arrays.asList("S1", "S2"), false);
        JSONObject param = JSON.parseObject((String) calls.get(0)[0]);
        assertEquals(BILL, param.getString("entityNumber"));
        assertEquals(1001L, (long) param.getLong("billId"));
        assertEquals(51L, (long) param.getLong("taskId"));
        assertEquals("ssc", param.getString("taskType"));
        assertEquals(Arrays.asList("S1", "S2"), param.getJSONArray("schemaNumbers"));
        assertFalse(param.getBoolean("executePreAudit"));
        assertTrue(param.getBoolean("auto"));
        // There is no assertion after this: the second call finishing without an exception is the
        // check.
        service("data", "idi", "IDISmartAuditService", (method, args) -> {
            throw new IllegalStateException("down");
        });
        TaskApproveIDIHelper.executeSmartAudit(BILL, 1001L, "ssc", 51L, Collections.singletonList("S1"), true);
    }

    @Test
    public void billControlSendsTheSerializedBillThroughTheCache() {
        serialService(results(1001L, result("succeed", "force")));
        // A succeeded force result blocks with ERROR.
        assertEquals("ERROR/force/T：a，b", outcome(TaskApproveIDIHelper.checkIDIBillControl(BILL, "1001", 11L, 31L, "false")));
        // The key is idi_billcontrol_, then the trace id, then index 0 for the first bill.
        assertEquals(Collections.singletonList("idi_billcontrol_trace-1_0"), keysGiven);
        assertEquals("B1001", billsRead.get(0).getString("billno"));
        // The cache entry is gone once the call returns.
        assertNull(CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ssc-task").get(keysGiven.get(0)));
        // Bill 1002 has no mapped result and passes.
        assertEquals("pass", outcome(TaskApproveIDIHelper.checkIDIBillControl(BILL, "1002", 11L, 31L, "false")));
    }

    @Test
    public void singleBillResultRules() {
        serialService(results(1001L, result("failed", "confirm"), 1002L, result("succeed", "nocontrol")));
        // A failed confirm result still pops up.
        assertEquals("POP/confirm/T：a，b", outcome(TaskApproveIDIHelper.checkIDIBillControl(BILL, "1001", 11L, 31L, "false")));
        // The text true as the last argument lets the same confirm result pass.
        assertEquals("pass", outcome(TaskApproveIDIHelper.checkIDIBillControl(BILL, "1001", 11L, 31L, "true")));
        assertEquals("pass", outcome(TaskApproveIDIHelper.checkIDIBillControl(BILL, "1002", 11L, 31L, "false")));
        // Bill 9 does not exist, so the failure has no msgType and no data.
        assertEquals("null/null/单据不存在。", outcome(TaskApproveIDIHelper.checkIDIBillControl(BILL, "9", 11L, 31L, "false")));
        // a bill past 20 MB reaches the service gzipped, named in needDecompressCacheKey
        ORM.insert(BILL, "id", 1003L, "billno", "B1003", "memo", StringUtils.repeat('x', 20971520));
        serialService(results(1003L, result("succeed", "force")));
        assertEquals("ERROR/force/T：a，b", outcome(TaskApproveIDIHelper.checkIDIBillControl(BILL, "1003", 11L, 31L, "false")));
        // The whole 20971520-character memo arrives after gunzip, so nothing is cut off.
        assertEquals(20971520, billsRead.get(billsRead.size() - 1).getString("memo").length());
        serialService(results());
        // No result at all for the bill passes.
        assertEquals("pass", outcome(TaskApproveIDIHelper.checkIDIBillControl(BILL, "1001", 11L, 31L, "false")));
        service("data", "idi", "IDISchemaService", (method, args) -> {
            throw new IllegalStateException("down");
        });
        // A throwing service fails the single-bill check with SERVICE_ERROR and no msgType.
        assertEquals("null/null/" + SERVICE_ERROR, outcome(TaskApproveIDIHelper.checkIDIBillControl(BILL, "1001", 11L, 31L, "false")));
        // with the schema disabled there is no control and no call
        ((DynamicObjectCollection) ORM.table("task_taskbill_child").get(0).get("datainsightschema"))
            .get(0).getDynamicObject("FBasedataId").set("enable", "0");
        assertEquals("pass", outcome(TaskApproveIDIHelper.checkIDIBillControl(BILL, "1001", 11L, 31L, "false")));
        // V2 passes as well, although no stored-result service is registered in this test.
        assertEquals("pass", outcome(TaskApproveIDIHelper.checkIDIBillControlV2(11L, 31L, 51L)));
    }

    @Test
    public void storedResultDecidesForTheTask() {
        List<Object[]> calls = storedService(51L, result("succeed", "force"), 52L, result("running", "confirm"));
        // The stored-result service receives the single task id inside a list.
        assertEquals("ERROR/force/T：a，b", outcome(TaskApproveIDIHelper.checkIDIBillControlV2(11L, 31L, 51L)));
        assertEquals(Collections.singletonList(51L), calls.get(0)[0]);
        // A running result with confirm still pops up.
        assertEquals("POP/confirm/T：a，b", outcome(TaskApproveIDIHelper.checkIDIBillControlV2(11L, 31L, 52L)));
        // Task 53 has no stored result, so it passes.
        assertEquals("pass", outcome(TaskApproveIDIHelper.checkIDIBillControlV2(11L, 31L, 53L)));
    }

    @Test
    public void batchListsForceAndConfirmBills() {
        serialService(results(1001L, result("succeed", "force"), 1002L, result("succeed", "confirm")));
        // Force and confirm bills are listed by billno in one message, and the presence of a force
        // bill makes it ERROR/force.
        assertEquals("ERROR/force/存在严格控制不通过单据1个：[B1001]；存在提醒确认检查项不通过单据1个：[B1002]，请检查。",
            outcome(TaskApproveIDIHelper.checkIDIBillControlByBatch(tasks())));
        // One key per task, indexed 0 and 1 in task order.
        assertEquals(Arrays.asList("idi_billcontrol_trace-1_0", "idi_billcontrol_trace-1_1"), keysGiven);
        assertEquals("B1002", billsRead.get(1).getString("billno"));
        assertNull(CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ssc-task").get(keysGiven.get(1)));
    }

    @Test
    public void batchResultRules() {
        // a force bill leaves the confirm list: task 53 names bill number B1001 for bill 1002
        task(53L, 1002L, "billno", "B1001");
        serialService(results(1001L, result("succeed", "force"), 1002L, result("succeed", "confirm")));
        assertEquals("ERROR/force/存在严格控制不通过单据1个：[B1001]；存在提醒确认检查项不通过单据1个：[B1002]，请检查。",
            outcome(TaskApproveIDIHelper.checkIDIBillControlByBatch(tasks())));
        serialService(results(1001L, result("failed", "force"), 1002L, result("succeed", "confirm")));
        // A failed force counts as confirm. B1001 is named once, although both task 51 and task 53
        // carry it, which makes 2 bills with B1002.
        assertEquals("POP/confirm/存在提醒确认检查项不通过单据2个：[B1002][B1001]，请检查。",
            outcome(TaskApproveIDIHelper.checkIDIBillControlByBatch(tasks())));
        storedService(51L, result("succeed", "confirm"), 52L, result("running", "force"), 53L, result("succeed", "nocontrol"));
        // Task 51's confirm lists B1001. Task 52's running force and task 53's nocontrol add
        // nothing, so one bill is listed under POP.
        assertEquals("POP/confirm/存在提醒确认检查项不通过单据1个：[B1001]，请检查。",
            outcome(TaskApproveIDIHelper.checkIDIBillControlByBatchV2(tasks())));
        service("data", "idi", "IDISchemaService", (method, args) -> {
            throw new IllegalStateException("down");
        });
        // In a batch a throwing service becomes a force error, unlike the single-bill check, where
        // msgType is null.
        assertEquals("ERROR/force/" + SERVICE_ERROR, outcome(TaskApproveIDIHelper.checkIDIBillControlByBatch(tasks())));
        ORM.table("task_task").clear();
        // An empty task list passes.
        assertEquals("pass", outcome(TaskApproveIDIHelper.checkIDIBillControlByBatch(tasks())));
        task(51L, 9L);
        // A task whose bill 9 does not exist makes the batch pop up the missing-bill message.
        assertEquals("POP/confirm/单据不存在。", outcome(TaskApproveIDIHelper.checkIDIBillControlByBatch(tasks())));
    }

    @Test
    public void batchOfTwentyTasksIsRefusedAndNineteenPass() {
        // Tasks 53 to 69, together with 51 and 52, make 19.
        for (long id = 53L; id < 70L; id++) {
            task(id, 1001L);
        }
        List<Object[]> serial = serialService(results());
        List<Object[]> stored = storedService();
        assertEquals("pass", outcome(TaskApproveIDIHelper.checkIDIBillControlByBatch(tasks())));
        // All 19 tasks go out in one call.
        assertEquals(19, ((List<?>) serial.get(0)[0]).size());
        assertEquals("pass", outcome(TaskApproveIDIHelper.checkIDIBillControlByBatchV2(tasks())));
        assertEquals(19, ((List<?>) stored.get(0)[0]).size());
        // Task 70 makes 20, which both batch checks refuse before calling anything, so each
        // service still has one recorded call.
        task(70L, 1001L);
        String refused = "ERROR/force/选择的任务需要“智能数据洞察单据控制”，请选择20条任务以下处理。";
        assertEquals(refused, outcome(TaskApproveIDIHelper.checkIDIBillControlByBatch(tasks())));
        assertEquals(refused, outcome(TaskApproveIDIHelper.checkIDIBillControlByBatchV2(tasks())));
        assertEquals(1, serial.size());
        assertEquals(1, stored.size());
    }

    /**
     * taskIdsAndResults holds triples of task id text, success and errorMsg. The top-level
     * errorMsg, refused, is what a top-level failure shows.
     */
    private static List<Object[]> manualService(Object success, Object... taskIdsAndResults) {
        Map<String, Object> taskResults = new HashMap<>();
        for (int i = 0; i < taskIdsAndResults.length; i += 3) {
            Map<String, Object> taskResult = new HashMap<>();
            taskResult.put("success", taskIdsAndResults[i + 1]);
            taskResult.put("errorMsg", taskIdsAndResults[i + 2]);
            taskResults.put((String) taskIdsAndResults[i], taskResult);
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("success", success);
        answer.put("errorMsg", "refused");
        answer.put("taskResults", taskResults);
        return service("data", "idi", "IDISchemaResultManualCheckService", (method, args) -> answer);
    }

    @Test
    public void manualConfirmOfOneTask() {
        List<Object[]> calls = manualService(true, "51", "true", null);
        assertEquals("pass", outcome(TaskApproveIDIHelper.checkIDIManualConfirm(51L, "audit")));
        // The arguments are task type ssc, the task ids as text, and operationType wrapped in a
        // map.
        assertEquals(IDITaskTypeEnum.SSC.getValue(), calls.get(0)[0]);
        assertEquals(Collections.singletonList("51"), calls.get(0)[1]);
        assertEquals(Collections.singletonMap("operationType", "audit"), calls.get(0)[2]);
    }

    @Test
    public void manualConfirmRules() {
        // Top-level success may be the text true; task 51's false brings back its own errorMsg.
        manualService("true", "51", false, "not confirmed");
        assertEquals("ERROR/null/not confirmed", outcome(TaskApproveIDIHelper.checkIDIManualConfirm(51L, "audit")));
        manualService(false);
        // A top-level false shows the top-level errorMsg.
        assertEquals("ERROR/null/refused", outcome(TaskApproveIDIHelper.checkIDIManualConfirm(51L, "audit")));
        service("data", "idi", "IDISchemaResultManualCheckService", (method, args) -> null);
        // A null answer gives MANUAL_ERROR.
        assertEquals("ERROR/null/" + MANUAL_ERROR, outcome(TaskApproveIDIHelper.checkIDIManualConfirm(51L, "audit")));
        List<Object[]> calls = manualService(false);
        // sscmanual as the text false turns off both the single and the batch check, and the
        // service is never called.
        Fixture.idiParam("sscmanual", "false");
        assertEquals("pass", outcome(TaskApproveIDIHelper.checkIDIManualConfirm(51L, "audit")));
        assertEquals("pass", outcome(TaskApproveIDIHelper.checkIDIManualConfirmByBatch(tasks(), "audit")));
        assertTrue(calls.isEmpty());
    }

    @Test
    public void manualConfirmOfABatchListsFailedBills() {
        List<Object[]> calls = manualService(true, "51", false, "x", "52", "true", null);
        // Only task 51 fails, so only its bill number is listed.
        assertEquals("ERROR/null/存在“智能数据洞察手工确认校验”不通过单据1个：[B1001]",
            outcome(TaskApproveIDIHelper.checkIDIManualConfirmByBatch(tasks(), "audit")));
        // Task ids are sent as text, in task order.
        assertEquals(Arrays.asList("51", "52"), calls.get(0)[1]);
        // Tasks 53 to 70, with 51 and 52, make 20, which is refused without a second call.
        for (long id = 53L; id < 71L; id++) {
            task(id, 1001L);
        }
        assertEquals("ERROR/null/选择的任务需要“智能数据洞察手工确认”，请选择20条任务以下处理。",
            outcome(TaskApproveIDIHelper.checkIDIManualConfirmByBatch(tasks(), "audit")));
        assertEquals(1, calls.size());
    }

    @Test
    public void idiParameterIsTrueOnlyForBooleanTrueOrTrueText() {
        assertTrue(TaskApproveIDIHelper.getIDIBooleanParam("sscmanual"));
        Fixture.idiParam("sscmanual", "true");
        // The exact text true counts as true, like Boolean true.
        assertTrue(TaskApproveIDIHelper.getIDIBooleanParam("sscmanual"));
        Fixture.idiParam("sscmanual", "TRUE");
        // The check is case-sensitive: TRUE gives false, and so does a missing key.
        assertFalse(TaskApproveIDIHelper.getIDIBooleanParam("sscmanual"));
        assertFalse(TaskApproveIDIHelper.getIDIBooleanParam("absent"));
        // Without an idi app there is no parameter set, and every flag reads false.
        AppMetadataCache.put("idi", null);
        assertNull(TaskApproveIDIHelper.getAppParamByIDI());
        assertFalse(TaskApproveIDIHelper.getIDIBooleanParam("sscmanual"));
    }
}
