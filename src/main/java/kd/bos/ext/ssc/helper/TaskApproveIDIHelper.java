package kd.bos.ext.ssc.helper;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.ext.ssc.enums.IDITaskTypeEnum;
import kd.bos.ext.ssc.enums.MsgTypeEnum;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 任务中心操作取数辅助类，IDI帮助类
 */
public class TaskApproveIDIHelper {

    private static final Log log = LogFactory.getLog(TaskApproveIDIHelper.class);

    /**
     * Created lazily by getRedisCache; volatile so that a thread which skips the lock in the
     * double-checked pattern sees a fully built instance once another thread has assigned it.
     */
    private static volatile DistributeSessionlessCache redisCache;

    /**
     * 需要压缩的字节数临界值,20*1024*1024
     */
    private static final int COMPRESS_SIZE_LIMIT = 20971520;

    /**
     * 批量操作允许的任务数上限（不含）
     */
    private static final int BATCH_COUNT = 20;

    /**
     * Double-checked locking on the class object: the outer null test avoids taking the lock on
     * every call, and the inner one stops two threads that both saw null from each fetching the
     * "ssc-task" cache. Every serial-style check puts and removes its bill payloads through this
     * single instance.
     */
    private static DistributeSessionlessCache getRedisCache() {
        if (redisCache == null) {
            synchronized (TaskApproveIDIHelper.class) {
                if (redisCache == null) {
                    redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ssc-task");
                }
            }
        }
        return redisCache;
    }

    /**
     * 启用中对象智能审核（数据洞察）
     *
     * @param entityNumber 审核单据的实体编码
     * @param billId 当前单据ID
     * @param taskType 任务类型
     * @param taskId 任务id
     * @param schemaNumbers  方案编码集合
     * @param executePreAudit 是否先平台预审
     */
    public static void executeSmartAudit(String entityNumber, Long billId, String taskType, Long taskId, List<String> schemaNumbers, boolean executePreAudit) {

        // Every failure, whether building the JSON, the remote call or the cast of its result, is
        // caught and only logged, so the caller gets no signal whether the audit ran; the returned
        // map is likewise only written to the log.
        try {
            // Capacity 8 matches the eight entries put below. The whole map is sent as one JSON
            // string, with auto always true and needAiAttachmentResult always requested, while
            // executePreAudit and the schema numbers come from the caller.
            Map<String, Object> paramMap = new HashMap<>(8);
            paramMap.put("entityNumber", entityNumber);
            paramMap.put("billId", billId);
            paramMap.put("schemaNumbers", schemaNumbers);
            paramMap.put("taskType", taskType);
            paramMap.put("taskId", taskId);
            paramMap.put("auto", true);
            paramMap.put("executePreAudit", executePreAudit);
            paramMap.put("needAiAttachmentResult", Boolean.TRUE);
            String param = JSON.toJSONString(paramMap);
            log.info("TaskApproveIDIHelper.executeSmartAudit param: {}", param);
            // 后台智能审核服务
            @SuppressWarnings("unchecked")
            Map<String, Object> result = (Map<String, Object>)DispatchServiceHelper.invokeBizService("data", "idi", "IDISmartAuditService",
                "executeSmartAudit", new Object[]{param});
            log.info("TaskApproveIDIHelper.executeSmartAudit result: {}", JSON.toJSONString(result));
        } catch (Exception e) {
            log.error("TaskApproveIDIHelper.executeSmartAudit error, entityNumber = {}, billId = {}, taskId = {}",
                entityNumber, billId, taskId, e);
        }
    }

    /**
     * IDI：通过序列化方式，调用 IDI 服务，判断智能数据洞察单据控制结果
     * @param billTypeKey 单据类型编码
     * @param billId 单据id
     * @param billTypeId 单据类型id
     * @param taskTypeId 任务类型id
     * @param ignoreIdIConfirm 忽略数据洞察确认结果
     * @return 不为空代表控制结果不通过
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> checkIDIBillControl(String billTypeKey, String billId, Long billTypeId, Long taskTypeId, String ignoreIdIConfirm) {

        try {
            log.info("checkIDIBillControl start, billTypeKey={}, billId={}, billTypeId={}, taskTypeId={}",
                billTypeKey, billId, billTypeId, taskTypeId);
            // 判断模板是否启用，如果未启用，直接返回
            List<String> idiSchemaList = getIdiSchemaListIfEnabled(billTypeId, taskTypeId);
            // Only the emptiness of the schema list is used here; the schema numbers themselves
            // are not sent to the service. Checking configuration first means a disabled bill type
            // costs no bill load and no cache write.
            if (CollectionUtils.isEmpty(idiSchemaList)) {
                log.info("checkIDIBillControl: idiSchemaList is empty");
                return null;
            }

            // 查询单据数据
            DynamicObject billData = TaskApproveHelper.getSourceBillData(billTypeKey, billId);
            // A missing bill blocks through the two-argument getFailureResult overload, unlike
            // checkIDIBillControlByBatch, which reports the same case as a confirm-style pop-up.
            if (billData == null) {
                log.error("TaskApproveIDIHelper.checkIDIBillControl: billData is null");
                String msg = ResManager.loadKDString("单据不存在。", "TaskApproveIDIHelper_0", "bos-ext-ssc");
                return TaskApproveFailureHelper.getFailureResult("SSC_2007", msg);
            }
            // Any exception from serialization, compression or the cache put is not handled
            // locally and falls to the outer catch, which returns the generic failure rather than
            // a pass.
            byte[] billBytes = SerializationUtils.toByte(billData);
            // redis缓存中key
            RequestContext ctx = RequestContext.get();
            // The trace id ties the cache key to the current request; when there is no request
            // context the current epoch milliseconds are used instead.
            String traceId = ctx != null ? ctx.getTraceId() : String.valueOf(System.currentTimeMillis());
            // The suffix _0 matches the first index produced by the batch builder, so with trace
            // id abc the key is idi_billcontrol_abc_0.
            String cacheKey = "idi_billcontrol_" + traceId + "_0";
            // 是否需要解压，例如单据序列化后超过最大限制
            boolean needDecompress = false;
            // 单个对象超过20M时进行压缩
            if (billBytes.length >= COMPRESS_SIZE_LIMIT) {
                // Boundary example: a bill of exactly 20971520 bytes is compressed, while one of
                // 20971519 bytes is only Base64-encoded.
                needDecompress = true;
                byte[] compressed = compressBillBytes(billBytes);
                if (compressed != null) {
                    String compressedBase64 = Base64.getEncoder().encodeToString(compressed);
                    // The cache put takes a timeout argument of 60; in the normal path the finally
                    // block after the service call removes the entry sooner.
                    getRedisCache().put(cacheKey, compressedBase64, 60);
                } else {
                    String base64Data = Base64.getEncoder().encodeToString(billBytes);
                    getRedisCache().put(cacheKey, base64Data, 60);
                    // 未得到压缩结果时直接使用原始base64串，不解压
                    needDecompress = false;
                }
            } else {
                // 未超过20M时，直接base64后放入缓存
                String base64Data = Base64.getEncoder().encodeToString(billBytes);
                getRedisCache().put(cacheKey, base64Data, 60);
            }

            // 调用 IDI 接口
            List<String> cacheKeyList = new ArrayList<>();
            // The service receives only keys, never the bill itself, so the put above must finish
            // before the remote call.
            cacheKeyList.add(cacheKey);
            // Capacity 2 since at most the decompress marker is added.
            Map<String, Object> extParamMap = new HashMap<>(2);
            // 仅在需要解压时放入
            if (needDecompress) {
                // Only compressed keys are listed under needDecompressCacheKey, marking for the
                // service which cached strings hold GZIP data; when nothing was compressed an
                // empty map is sent.
                Set<String> needDecompressCacheKeySet = new HashSet<>();
                needDecompressCacheKeySet.add(cacheKey);
                extParamMap.put("needDecompressCacheKey", needDecompressCacheKeySet);
            }
            // Stays null if the service returns null, which the emptiness check after the finally
            // block treats as a pass.
            List<String> result = null;
            try {
                log.info("TaskApproveIDIHelper.checkIDIBillControl param: cacheKeyList = {}, extParamMap = {}",
                    JSON.toJSONString(cacheKeyList), JSON.toJSONString(extParamMap));
                // The service returns a list of JSON strings for the key list; since one key was
                // sent, only element 0 is read below.
                result = (List<String>)DispatchServiceHelper.invokeBizService("data", "idi", "IDISchemaService",
                    "batchBillControlBySerial", new Object[] {
                        cacheKeyList, extParamMap
                    });
                log.info("TaskApproveIDIHelper.checkIDIBillControl result: cacheKeyList = {}, result = {}",
                    JSON.toJSONString(cacheKeyList), JSON.toJSONString(result));
            } catch (Exception e) {
                // A failing remote call blocks with the generic failure instead of passing, so a
                // service outage stops the approval.
                log.error("TaskApproveIDIHelper.checkIDIBillControl", e);
                String msg = ResManager.loadKDString("“智能数据洞察单据控制”执行异常，请联系管理员。", "TaskApproveIDIHelper_5", "bos-ext-ssc");
                return TaskApproveFailureHelper.getFailureResult("SSC_2007", msg);
            } finally {
                // Runs after success, after a thrown call and after the return inside catch, so in
                // each of these paths the staged bill data is removed right away rather than left
                // until its timeout.
                if (!CollectionUtils.isEmpty(cacheKeyList)) {
                    for (String cacheKeyItem : cacheKeyList) {
                        getRedisCache().remove(cacheKeyItem);
                    }
                }
            }

            // No result list, or an empty first string, means the service gave no verdict, which
            // is treated as a pass.
            if (CollectionUtils.isEmpty(result)) {
                return null;
            }
            // 解析返回结果
            String resultJson = result.get(0);
            if (StringUtils.isEmpty(resultJson)) {
                return null;
            }
            // The parsed map goes through the same rules as in the V2 check, but with the caller's
            // ignoreIdIConfirm flag so that a confirm-level hit can be waived.
            Map<String, Object> resultMap = JSON.parseObject(resultJson, Map.class);
            return parseIDIBillControlResult(resultMap, ignoreIdIConfirm);
        } catch (Exception e) {
            log.error("TaskApproveIDIHelper.checkIDIBillControl", e);
            String msg = ResManager.loadKDString("“智能数据洞察单据控制”执行异常，请联系管理员。", "TaskApproveIDIHelper_5", "bos-ext-ssc");
            return TaskApproveFailureHelper.getFailureResult("SSC_2007", msg);
        }
    }

    /**
     * IDI：通过查询服务缓存压缩结果的方式， 调用 IDI 服务，判断智能数据洞察单据控制结果
     * @param billTypeId 单据类型id
     * @param taskTypeId 任务类型id
     * @param taskId 任务id
     * @return 不为空代表控制结果不通过
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> checkIDIBillControlV2(Long billTypeId, Long taskTypeId, Long taskId) {
        // No bill data is loaded or cached here; the service is asked only for a result it already
        // holds under the task id. Two layers of catch turn any failure into the generic failure
        // map.
        try {
            log.info("checkIDIBillControlV2 start, billTypeId = {}, taskTypeId = {}, taskId = {}",
                billTypeId, taskTypeId, taskId);
            // Id为空或者为0时不做控制
            if (taskId == null || taskId == 0) {
                // A null or zero task id skips control entirely, before any configuration query.
                return null;
            }
            // 判断模板是否启用，如果未启用，直接返回
            List<String> idiSchemaList = getIdiSchemaListIfEnabled(billTypeId, taskTypeId);
            if (CollectionUtils.isEmpty(idiSchemaList)) {
                log.info("checkIDIBillControlV2: idiSchemaList is empty");
                return null;
            }

            // 调用 IDI 接口
            List<Long> taskIdList = Collections.singletonList(taskId);
            // Capacity 8 for a single flag; needAiAttachmentResult is requested just as in
            // executeSmartAudit.
            Map<String, Object> extParamMap = new HashMap<>(8);
            extParamMap.put("needAiAttachmentResult", Boolean.TRUE);
            // Keyed by task id, so the lookup below uses the same Long value that was placed in
            // taskIdList.
            Map<Long, Object> result = null;
            Map<String, Object> opResultMap = null;
            try {
                log.info("TaskApproveIDIHelper.checkIDIBillControlV2 param: taskIdList = {}, extParamMap = {}",
                        JSON.toJSONString(taskIdList), JSON.toJSONString(extParamMap));
                result = (Map<Long, Object>)DispatchServiceHelper.invokeBizService("data",
                        "idi", "IDISchemaResultQueryService", "queryBillControlResult", new Object[] {
                        taskIdList, extParamMap
                });
                log.info("TaskApproveIDIHelper.checkIDIBillControlV2 result: result = {}",
                        JSON.toJSONString(result));
                if (result == null) {
                    return null;
                }
                // If the returned map has no entry for taskId, opResultMap stays null and
                // parseIDIBillControlResult treats it as a pass; a value that is not a Map fails
                // the cast and the catch below returns the generic failure.
                opResultMap = (Map<String, Object>)result.get(taskId);
            } catch (Exception e) {
                log.error("TaskApproveIDIHelper.checkIDIBillControlV2", e);
                String msg = ResManager.loadKDString("“智能数据洞察单据控制”执行异常，请联系管理员。", "TaskApproveIDIHelper_5", "bos-ext-ssc");
                return TaskApproveFailureHelper.getFailureResult("SSC_2007", msg);
            }
            // ignoreIdIConfirm is fixed to "false", so here a confirm-level result always blocks
            // with a pop-up.
            return parseIDIBillControlResult(opResultMap, "false");
        } catch (Exception e) {
            log.error("TaskApproveIDIHelper.checkIDIBillControlV2", e);
            String msg = ResManager.loadKDString("“智能数据洞察单据控制”执行异常，请联系管理员。", "TaskApproveIDIHelper_5", "bos-ext-ssc");
            return TaskApproveFailureHelper.getFailureResult("SSC_2007", msg);
        }
    }

    /**
     * 解析智能数据洞察单据控制结果
     *
     * @param resultMap  结果
     * @param ignoreIdIConfirm 忽略数据洞察确认标记
     * @return 不为空代表控制结果不通过
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> parseIDIBillControlResult(Map<String, Object> resultMap, String ignoreIdIConfirm) {
        // Blocks only when all hold: status is succeed, failed or running; controlStatus is
        // present and not nocontrol; title is non-empty and content is a non-empty list. Every
        // other combination, including a null map, passes.
        log.info("TaskApproveIDIHelper.parseIDIBillControlResult result: {}", JSON.toJSONString(resultMap));
        if (resultMap == null) {
            return null;
        }
        String status = (String)resultMap.get("status");
        // Any other status, including a missing one, passes.
        if (!"succeed".equals(status) && !"failed".equals(status) && !"running".equals(status)) {
            // 其他状态时视为执行成功，本次不做其他处理
            return null;
        }
        // Read as String; a value of another type throws ClassCastException, which reaches the
        // calling method's catch and becomes the generic failure.
        String controlStatus = (String)resultMap.get("controlStatus");
        // controlStatus 不存在时或者 为 nocontrol 不控制时，视为不拦截
        if (StringUtils.isEmpty(controlStatus) || "nocontrol".equals(controlStatus)) {
            return null;
        }
        String title = (String) resultMap.get("title");
        // content must be a list; a value of another type throws here and ends in the caller's
        // generic failure, while a missing or empty list means a pass.
        List<String> content = (List<String>) resultMap.get("content");
        if (StringUtils.isEmpty(title) || content == null || content.isEmpty()) {
            return null;
        }
        // Example: title T with content [a, b] gives T：a，b, joined with full-width separators.
        String msg = title + "：" + String.join("，", content);
        Map<String, Object> data = new HashMap<>();
        // data carries controlStatus so the caller can tell a strict result from a confirm result.
        data.put("controlStatus", controlStatus);
        // 对于严格控制，不区分是否需要确认提醒
        if ("force".equals(controlStatus)) {
            return TaskApproveFailureHelper.getFailureResult("SSC_2007", msg, MsgTypeEnum.ERROR, data);
        } else if ("confirm".equals(controlStatus) && !"true".equals(ignoreIdIConfirm)) {
            // 确认提醒时如果需要忽略数据洞察确认则不需要拦截，否则需拦截
            return TaskApproveFailureHelper.getFailureResult("SSC_2007", msg, MsgTypeEnum.POP, data);
        }
        // Reached for confirm when the ignore flag is exactly "true" (the comparison is
        // case-sensitive, so "True" still blocks) and for any controlStatus other than force or
        // confirm.
        return null;
    }

    /**
     * IDI：通过序列化方式，批量调用 IDI 服务，判断智能数据洞察单据控制结果
     *
     * @param taskObjs 任务数据
     * @return 不为空代表控制结果不通过
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> checkIDIBillControlByBatch(DynamicObjectCollection taskObjs) {

        // Apart from a missing bill, which yields a confirm pop-up, every failure here, including
        // an outage of the service, returns a force map with ERROR type.
        try {
            if (CollectionUtils.isEmpty(taskObjs)) {
                return null;
            }

            // 取第一个任务来判断模板是否启用
            DynamicObject firstTask = taskObjs.get(0);
            // Only the first task's bill type and task type decide whether control is enabled; the
            // rest of the batch is not checked separately and is treated as sharing that
            // configuration.
            Long billTypeId = firstTask.getLong("billtype");
            Long taskTypeId = firstTask.getLong("tasktypeid");
            List<String> idiSchemaList = getIdiSchemaListIfEnabled(billTypeId, taskTypeId);
            if (CollectionUtils.isEmpty(idiSchemaList)) {
                log.info("TaskApproveIDIHelper.checkIDIBillControlByBatch: idiSchemaList is empty");
                return null;
            }

            // Checked after the enablement test, so batches of any size pass when control is off.
            // Example: 19 tasks proceed, while 20 are refused with the limit 20 filled into the
            // message.
            if (taskObjs.size() >= BATCH_COUNT) {
                String msg = String.format(ResManager.loadKDString("选择的任务需要“智能数据洞察单据控制”，请选择%1$s条任务以下处理。",
                    "TaskApproveIDIHelper_7", "bos-ext-ssc"), BATCH_COUNT);
                Map<String, Object> data = new HashMap<>();
                data.put("controlStatus", "force");
                return TaskApproveFailureHelper.getFailureResult("SSC_2007", msg, MsgTypeEnum.ERROR, data);
            }

            // cacheKeyList and billNoList grow together in the loop, so position i in the
            // service's result list is matched back to bill number i.
            List<String> cacheKeyList = new ArrayList<>();
            List<String> billNoList = new ArrayList<>();
            // 需要解压缩的暂存
            Set<String> needDecompressCacheKeySet = new HashSet<>();
            // redis缓存中key
            RequestContext ctx = RequestContext.get();
            String traceId = ctx != null ? ctx.getTraceId() : String.valueOf(System.currentTimeMillis());
            // index gives each bill its own key within the trace: with trace id abc the keys are
            // idi_billcontrol_abc_0, idi_billcontrol_abc_1 and so on, in the order of taskObjs.
            int index = 0;
            for (DynamicObject task : taskObjs) {
                String billTypeKey = task.getString("billnumber");
                String billId = task.getString("billid");
                // 出错提示使用的
                String billNo = task.getString("billNo");
                // 查询单据原始数据
                DynamicObject billData = TaskApproveHelper.getSourceBillData(billTypeKey, billId);
                // One missing bill stops the whole batch at once with a confirm-type pop-up; no
                // service call is made for the bills already staged.
                if (billData == null) {
                    log.error("TaskApproveIDIHelper.checkIDIBillControlByBatch: billData is null");
                    String msg = ResManager.loadKDString("单据不存在。", "TaskApproveIDIHelper_0", "bos-ext-ssc");
                    Map<String, Object> data = new HashMap<>();
                    data.put("controlStatus", "confirm");
                    return TaskApproveFailureHelper.getFailureResult("SSC_2007", msg, MsgTypeEnum.POP, data);
                }
                byte[] billBytes = SerializationUtils.toByte(billData);
                // Each task reads billnumber as the entity key and billid as the bill id, the same
                // pair that checkIDIBillControl takes as parameters.
                String cacheKey = "idi_billcontrol_" + traceId + "_" + index;
                // 单个对象超过20M时进行压缩
                boolean needDecompress = false;
                if (billBytes.length >= COMPRESS_SIZE_LIMIT) {
                    needDecompress = true;
                    byte[] compressed = compressBillBytes(billBytes);
                    if (compressed != null) {
                        String compressedBase64 = Base64.getEncoder().encodeToString(compressed);
                        getRedisCache().put(cacheKey, compressedBase64, 60);
                    } else {
                        String base64Data = Base64.getEncoder().encodeToString(billBytes);
                        getRedisCache().put(cacheKey, base64Data, 60);
                        // 未得到压缩结果时直接使用原始base64串，不解压
                        needDecompress = false;
                    }
                } else {
                    // 未超过20M时，直接base64后放入缓存
                    String base64Data = Base64.getEncoder().encodeToString(billBytes);
                    getRedisCache().put(cacheKey, base64Data, 60);
                }
                // 仅在需要解压时放入
                if (needDecompress) {
                    needDecompressCacheKeySet.add(cacheKey);
                }
                cacheKeyList.add(cacheKey);
                billNoList.add(billNo);
                index++;
            }
            if (cacheKeyList.isEmpty()) {
                return null;
            }

            // 调用 IDI 接口
            Map<String, Object> extParamMap = new HashMap<>(2);
            // 仅在存在需要解压的缓存时放入
            if (!needDecompressCacheKeySet.isEmpty()) {
                // One marker set covers the whole batch, listing only the keys whose payload was
                // compressed.
                extParamMap.put("needDecompressCacheKey", needDecompressCacheKeySet);
            }
            // Stays null if the service returns null, which parseIDIBatchResult treats as a pass.
            List<String> result = null;
            try {
                result = (List<String>)DispatchServiceHelper.invokeBizService("data", "idi", "IDISchemaService",
                    "batchBillControlBySerial", new Object[]{cacheKeyList, extParamMap});
            } catch (Exception e) {
                log.error("TaskApproveIDIHelper.checkIDIBillControlByBatch", e);
                String msg = ResManager.loadKDString("“智能数据洞察单据控制”执行异常，请联系管理员。", "TaskApproveIDIHelper_5", "bos-ext-ssc");
                Map<String, Object> data = new HashMap<>();
                data.put("controlStatus", "force");
                return TaskApproveFailureHelper.getFailureResult("SSC_2007", msg, MsgTypeEnum.ERROR, data);
            } finally {
                // Removes every staged key whether the call returned or threw.
                for (String key : cacheKeyList) {
                    getRedisCache().remove(key);
                }
            }
            return parseIDIBatchResult(result, billNoList);
        } catch (Exception e) {
            log.error("TaskApproveIDIHelper.checkIDIBillControlByBatch", e);
            String msg = ResManager.loadKDString("“智能数据洞察单据控制”执行异常，请联系管理员。", "TaskApproveIDIHelper_5", "bos-ext-ssc");
            Map<String, Object> data = new HashMap<>();
            data.put("controlStatus", "force");
            return TaskApproveFailureHelper.getFailureResult("SSC_2007", msg, MsgTypeEnum.ERROR, data);
        }
    }

    /**
     * IDI：通过查询服务缓存压缩结果的方式， 批量调用 IDI 服务，判断智能数据洞察单据控制结果
     *
     * @param taskObjs 任务数据
     * @return 不为空代表控制结果不通过
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> checkIDIBillControlByBatchV2(DynamicObjectCollection taskObjs) {
        // Unlike checkIDIBillControlByBatch, a failing remote call here returns the two-argument
        // default failure rather than a force map with ERROR type, and no bill is loaded.
        try {
            if (CollectionUtils.isEmpty(taskObjs)) {
                return null;
            }

            // 取第一个任务来判断模板是否启用
            DynamicObject firstTask = taskObjs.get(0);
            // As in the serial batch, only the first task's bill type and task type decide whether
            // control is enabled.
            Long billTypeId = firstTask.getLong("billtype");
            Long taskTypeId = firstTask.getLong("tasktypeid");
            List<String> idiSchemaList = getIdiSchemaListIfEnabled(billTypeId, taskTypeId);
            if (CollectionUtils.isEmpty(idiSchemaList)) {
                log.info("checkIDIBillControlByBatchV2: idiSchemaList is empty");
                return null;
            }

            // 判断任务数量是否超过最大限制
            if (taskObjs.size() >= BATCH_COUNT) {
                // Same limit as the serial batch: 19 tasks pass, 20 or more are refused with a
                // force ERROR.
                String msg = String.format(ResManager.loadKDString("选择的任务需要“智能数据洞察单据控制”，请选择%1$s条任务以下处理。",
                        "TaskApproveIDIHelper_7", "bos-ext-ssc"), BATCH_COUNT);
                Map<String, Object> data = new HashMap<>();
                data.put("controlStatus", "force");
                return TaskApproveFailureHelper.getFailureResult("SSC_2007", msg,
                        MsgTypeEnum.ERROR, data);
            }

            // Id集合
            List<Long> taskIdList = new ArrayList<>(8);
            // 单据编号集合
            Map<Long, String> billNoMap = new HashMap<>(8);
            // A duplicated task id appears twice in taskIdList but keeps one billNoMap entry,
            // whose bill number is the last one seen.
            for (DynamicObject task : taskObjs) {
                Long taskId = task.getLong("id");
                String billNo = task.getString("billNo");
                taskIdList.add(taskId);
                billNoMap.put(taskId, billNo);
            }

            // 调用 IDI 接口
            Map<String, Object> extParamMap = new HashMap<>(8);
            extParamMap.put("needAiAttachmentResult", Boolean.TRUE);
            Map<Long, Object> result = null;
            try {
                log.info("TaskApproveIDIHelper.checkIDIBillControlByBatchV2 param: taskIdList = {}, extParamMap = {}",
                        JSON.toJSONString(taskIdList), JSON.toJSONString(extParamMap));
                // The reply is a map from task id to that task's result map, which
                // parseIDIBatchResultV2 matches to bills by key.
                result = (Map<Long, Object>)DispatchServiceHelper.invokeBizService("data",
                        "idi", "IDISchemaResultQueryService", "queryBillControlResult", new Object[] {
                                taskIdList, extParamMap
                        });
                log.info("TaskApproveIDIHelper.checkIDIBillControlByBatchV2 result: result = {}",
                        JSON.toJSONString(result));
                // 如果没有操作结果则跳过
                if (result == null) {
                    return null;
                }
            } catch (Exception e) {
                log.error("TaskApproveIDIHelper.checkIDIBillControlByBatchV2", e);
                String msg = ResManager.loadKDString("“智能数据洞察单据控制”执行异常，请联系管理员。", "TaskApproveIDIHelper_5", "bos-ext-ssc");
                return TaskApproveFailureHelper.getFailureResult("SSC_2007", msg);
            }
            return parseIDIBatchResultV2(result, billNoMap);
        } catch (Exception e) {
            log.error("TaskApproveIDIHelper.checkIDIBillControlByBatchV2", e);
            String msg = ResManager.loadKDString("“智能数据洞察单据控制”执行异常，请联系管理员。", "TaskApproveIDIHelper_5", "bos-ext-ssc");
            return TaskApproveFailureHelper.getFailureResult("SSC_2007", msg);
        }
    }

    /**
     * 解析批量智能数据洞察单据控制结果
     *
     * @param resultList  结果
     * @param billNoList 单据编号
     * @return 不为空代表控制结果不通过
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> parseIDIBatchResult(List<String> resultList, List<String> billNoList) {
        // Results are matched to bills purely by list position, so the service's list must follow
        // the order of cacheKeyList.
        log.info("TaskApproveIDIHelper.parseIDIBatchResult resultList: {}", JSON.toJSONString(resultList));
        // A null or empty result list passes.
        if (CollectionUtils.isEmpty(resultList)) {
            return null;
        }
        if (resultList.size() != billNoList.size()) {
            log.info("TaskApproveIDIHelper.parseIDIBatchResult: resultList.size({}) != billNoList.size({})",
                resultList.size(), billNoList.size());
        }
        // 有序set，校验不通过的单据编号
        Set<String> forceBillNos = new LinkedHashSet<>();
        // LinkedHashSet keeps first-seen order for the message and collapses repeated bill numbers
        // into one entry.
        Set<String> confirmBillNos = new LinkedHashSet<>();
        // Unlike parseIDIBillControlResult, only status succeed counts here; failed or running
        // results pass.
        for (int i = 0; i < resultList.size(); i++) {
            String resultJson = resultList.get(i);
            if (StringUtils.isEmpty(resultJson)) {
                continue;
            }
            Map<String, Object> resultMap;
            try {
                // A malformed entry is logged and skipped, so it counts as a pass for that bill
                // rather than failing the batch.
                resultMap = JSON.parseObject(resultJson, Map.class);
            } catch (Exception e) {
                log.info("TaskApproveIDIHelper.parseIDIBatchResult JSON parse failed, index: " + i, e);
                // 只打印日志，继续解析下一条结果
                continue;
            }
            // status 非 succeed 时本次不做其他处理
            String status = (String)resultMap.get("status");
            if (!"succeed".equals(status)) {
                continue;
            }
            // controlStatus 不存在时或者 为 nocontrol 不控制时，视为不拦截
            String controlStatus = (String)resultMap.get("controlStatus");
            if (StringUtils.isEmpty(controlStatus) || "nocontrol".equals(controlStatus)) {
                continue;
            }
            // A size mismatch was only logged above; a result whose index lies beyond the bill
            // list gets an empty bill number, shown as [] in the message.
            String billNo = i < billNoList.size() ? billNoList.get(i) : "";
            if ("force".equals(controlStatus)) {
                forceBillNos.add(billNo);
            } else if ("confirm".equals(controlStatus)) {
                confirmBillNos.add(billNo);
            }
        }
        // 已列入严格控制的单据不再列入提醒确认
        confirmBillNos.removeAll(forceBillNos);
        // 未发现需要控制的结果，直接返回即可
        if (forceBillNos.isEmpty() && confirmBillNos.isEmpty()) {
            // Example after the removal above: force for A and confirm for A and B leave force {A}
            // and confirm {B}, so A is listed once, under the stricter group.
            return null;
        }
        // 拼接异常提示信息
        StringBuilder msgBuilder = new StringBuilder();
        // 存在严格控制不通过，提示信息格式为：存在严格控制不通过单据N个：[xxx][xxx]，请检查。
        if (!forceBillNos.isEmpty()) {
            String forceBillNoStr = buildSubjectStr(forceBillNos);
            // Counts come from set sizes, so a repeated bill number is counted once.
            String forcePart = String.format(ResManager.loadKDString("存在严格控制不通过单据%1$s个：%2$s",
                "TaskApproveIDIHelper_2", "bos-ext-ssc"),
                forceBillNos.size(), forceBillNoStr);
            msgBuilder.append(forcePart);
        }
        // 两者都存在时增加分号分隔
        if (!forceBillNos.isEmpty() && !confirmBillNos.isEmpty()) {
            msgBuilder.append("；");
        }
        // 存在确认检查项结果不通过，提示信息格式为：存在提醒确认检查项不通过单据N个：[xxx][xxx]，请检查。
        if (!confirmBillNos.isEmpty()) {
            String confirmBillNoStr = buildSubjectStr(confirmBillNos);
            String confirmPart = String.format(ResManager.loadKDString("存在提醒确认检查项不通过单据%1$s个：%2$s",
                "TaskApproveIDIHelper_3", "bos-ext-ssc"),
                confirmBillNos.size(), confirmBillNoStr);
            msgBuilder.append(confirmPart);
        }
        // Example with force bill A and confirm bill B: the strict part with 1 and [A], a
        // full-width semicolon, the confirm part with 1 and [B], then a full-width comma and the
        // check prompt.
        msgBuilder.append("，").append(ResManager.loadKDString("请检查。", "TaskApproveIDIHelper_4", "bos-ext-ssc"));
        String msg = msgBuilder.toString();
        Map<String, Object> data = new HashMap<>();
        // Any strict hit makes the whole batch an ERROR with controlStatus force, even when
        // confirm hits exist; a confirm-only batch gets a POP with controlStatus confirm.
        if (!forceBillNos.isEmpty()) {
            data.put("controlStatus", "force");
            return TaskApproveFailureHelper.getFailureResult("SSC_2007", msg, MsgTypeEnum.ERROR,
                data);
        } else {
            data.put("controlStatus", "confirm");
            return TaskApproveFailureHelper.getFailureResult("SSC_2007", msg, MsgTypeEnum.POP, data);
        }
    }

    /**
     * 解析批量智能数据洞察单据控制结果(MAP)
     *
     * @param result  结果
     * @param billNoMap 任务id 单据编号
     * @return 不为空代表控制结果不通过
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> parseIDIBatchResultV2(Map<Long, Object> result, Map<Long, String> billNoMap) {
        // Same classification and message as parseIDIBatchResult, but results are matched to bills
        // by task-id key instead of position, so the order and count of entries in the returned
        // map do not matter.
        log.info("TaskApproveIDIHelper.parseIDIBatchResultV2 : result = {} , billNoMap = {}", JSON.toJSONString(result),
                JSON.toJSONString(billNoMap));
        // A null or empty map passes.
        if (CollectionUtils.isEmpty(result)) {
            return null;
        }
        // 有序set，校验不通过的单据编号
        Set<String> forceBillNos = new LinkedHashSet<>();
        // Ordered sets as in parseIDIBatchResult, giving first-seen order in the message and one
        // entry per bill number.
        Set<String> confirmBillNos = new LinkedHashSet<>();
        Iterator<Map.Entry<Long, Object>> iterator = result.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Object> next = iterator.next();
            Long taskId = next.getKey();
            Map<String, Object> resultMap;
            // A value that is not a Map fails the cast inside this try and is skipped; a null
            // value passes the cast and throws at the get below, which ends in the caller's
            // generic failure.
            try {
                resultMap = (Map<String, Object>)next.getValue();
            } catch (Exception e) {
                log.info("TaskApproveIDIHelper.parseIDIBatchResultV2 JSON parse failed, taskId = {} ", taskId, e);
                // 只打印日志，继续解析下一条结果
                continue;
            }
            // status 非 succeed 时本次不做其他处理
            String status = (String)resultMap.get("status");
            // As in parseIDIBatchResult, only status succeed counts; failed or running results
            // pass.
            if (!"succeed".equals(status)) {
                continue;
            }
            // controlStatus 不存在时或者 为 nocontrol 不控制时，视为不拦截
            String controlStatus = (String)resultMap.get("controlStatus");
            if (StringUtils.isEmpty(controlStatus) || "nocontrol".equals(controlStatus)) {
                continue;
            }
            // A task id missing from billNoMap gives an empty bill number, shown as [] in the
            // message.
            String billNo = billNoMap.get(taskId) != null ? billNoMap.get(taskId) : "";
            if ("force".equals(controlStatus)) {
                forceBillNos.add(billNo);
            } else if ("confirm".equals(controlStatus)) {
                confirmBillNos.add(billNo);
            }
        }
        // 已列入严格控制的单据不再列入提醒确认
        confirmBillNos.removeAll(forceBillNos);
        // 未发现需要控制的结果，直接返回即可
        if (forceBillNos.isEmpty() && confirmBillNos.isEmpty()) {
            return null;
        }
        // 拼接异常提示信息
        StringBuilder msgBuilder = new StringBuilder();
        // 存在严格控制不通过，提示信息格式为：存在严格控制不通过单据N个：[xxx][xxx]，请检查。
        if (!forceBillNos.isEmpty()) {
            String forceBillNoStr = buildSubjectStr(forceBillNos);
            String forcePart = String.format(ResManager.loadKDString("存在严格控制不通过单据%1$s个：%2$s",
                            "TaskApproveIDIHelper_2", "bos-ext-ssc"),
                    forceBillNos.size(), forceBillNoStr);
            msgBuilder.append(forcePart);
        }
        // 两者都存在时增加分号分隔
        if (!forceBillNos.isEmpty() && !confirmBillNos.isEmpty()) {
            msgBuilder.append("；");
        }
        // 存在确认检查项结果不通过，提示信息格式为：存在提醒确认检查项不通过单据N个：[xxx][xxx]，请检查。
        if (!confirmBillNos.isEmpty()) {
            String confirmBillNoStr = buildSubjectStr(confirmBillNos);
            String confirmPart = String.format(ResManager.loadKDString("存在提醒确认检查项不通过单据%1$s个：%2$s",
                            "TaskApproveIDIHelper_3", "bos-ext-ssc"),
                    confirmBillNos.size(), confirmBillNoStr);
            msgBuilder.append(confirmPart);
        }
        msgBuilder.append("，").append(ResManager.loadKDString("请检查。", "TaskApproveIDIHelper_4", "bos-ext-ssc"));
        String msg = msgBuilder.toString();
        Map<String, Object> data = new HashMap<>();
        if (!forceBillNos.isEmpty()) {
            data.put("controlStatus", "force");
            return TaskApproveFailureHelper.getFailureResult("SSC_2007", msg, MsgTypeEnum.ERROR,
                    data);
        } else {
            data.put("controlStatus", "confirm");
            return TaskApproveFailureHelper.getFailureResult("SSC_2007", msg, MsgTypeEnum.POP, data);
        }
    }

    /**
     * 构建[xxx][xxx][xxx]格式的字符串
     *
     * @param billNos 单据编号
     * @return 拼接后的字符串
     */
    private static String buildSubjectStr(Set<String> billNos) {
        // Example: a set holding A then B gives [A][B]; an empty set gives an empty string. Order
        // follows the set's iteration, which is insertion order for the LinkedHashSets passed in
        // this class.
        StringBuilder sb = new StringBuilder();
        for (String billNo : billNos) {
            sb.append("[").append(billNo).append("]");
        }
        return sb.toString();
    }

    /**
     * 使用GZIP算法进行压缩
     *
     * @param data 待压缩数据
     * @return 压缩后的字节数组
     */
    private static byte[] compressBillBytes(byte[] data) throws IOException {
        // Null or empty input yields null; the callers only pass arrays of at least 20971520
        // bytes.
        if (data == null || data.length == 0) {
            return null;
        }
        // The output buffer starts at the input length and grows as needed. finish writes the GZIP
        // trailer before toByteArray copies the buffer, and try-with-resources closes both streams
        // afterwards.
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
            GZIPOutputStream gzip = new GZIPOutputStream(bos)) {
            gzip.write(data);
            gzip.finish();
            return bos.toByteArray();
        }
    }

    /**
     * 判断模板是否启用，如果未启用，直接返回
     *
     * @param billTypeId 单据类型id
     * @param taskTypeId 任务类型id
     * @return 已启用的模板
     */
    private static List<String> getIdiSchemaListIfEnabled(Long billTypeId, Long taskTypeId) {
        // Always returns a non-null, modifiable list, empty when either id is null, no matching
        // child row exists, its datainsightctrl flag is off, or no linked schema is enabled.
        List<String> schemaList = new ArrayList<>(8);
        if (taskTypeId != null && billTypeId != null) {
            // billTypeId is passed as the task-bill id, and both Longs are unboxed to long, which
            // cannot throw here because of the null check above.
            DynamicObject taskBillChildDo = getTaskBillChildDo(billTypeId, taskTypeId, "id,datainsightschema,datainsightctrl");
            if (taskBillChildDo == null || !taskBillChildDo.getBoolean("datainsightctrl")) {
                return schemaList;
            }
            Long childpkid = taskBillChildDo.getLong("id");
            QFilter filter = new QFilter("id", "=", childpkid);
            // Drops child rows with no linked schema; the query then yields rows per linked
            // schema, each with that schema's number and enable flag.
            QFilter filter1 = QFilter.isNotNull("datainsightschema.FBasedataId");
            DynamicObjectCollection dataInsightSchemaConf =
                QueryServiceHelper.query("task_taskbill_child", "datainsightschema.FBasedataId.number as " +
                    "datainsightschemanumber, datainsightschema.FBasedataId.enable as enable", new QFilter[] { filter, filter1 });
            if (CollectionUtils.isEmpty(dataInsightSchemaConf)) {
                return schemaList;
            }
            for (DynamicObject dataInsightSchema : dataInsightSchemaConf) {
                // Only enabled schemas are collected, so a child whose linked schemas are all
                // disabled yields an empty list and thereby turns control off.
                if (dataInsightSchema.getBoolean("enable")) {
                    // 单据层面启用
                    schemaList.add(dataInsightSchema.getString("datainsightschemanumber"));
                }
            }
            return schemaList;
        }
        return schemaList;
    }

    /**
     * Two queries: first the child primary keys listed in the entryentity rows of the task bill
     * with the given id, then the child row among those whose tasktype matches. queryOne yields
     * null when none matches, which the caller treats as control disabled.
     */
    private static DynamicObject getTaskBillChildDo(long taskBillId, long taskTypeId, String selectProperties) {
        // 查询任务单下的childid集合
        QFilter[] filterTB = new QFilter("id", "=", taskBillId).toArray();
        DynamicObjectCollection childPKCol =
                QueryServiceHelper.query("task_taskbill", "entryentity.childpkid childpkid", filterTB);
        List<Long> childPKs = childPKCol.stream().map(c -> c.getLong("childpkid")).collect(Collectors.toList());
        // 查询任务单组织对应的任务类型
        QFilter[] filters = new QFilter[] { new QFilter("id", "in", childPKs), new QFilter("tasktype", "=", taskTypeId) };
        return QueryServiceHelper.queryOne("task_taskbill_child", selectProperties, filters);
    }

    /**
     * 检查手工确认校验结果
     * 判断智能数据洞察手工确认配置是否启用，并对指定任务进行手工校验
     * @param taskId 任务ID
     * @param operationType 操作类型
     * @return Map<String, Object> 如果校验通过返回null，校验失败返回包含错误信息的Map
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> checkIDIManualConfirm(Long taskId, String operationType) {
        // Whatever goes wrong after the parameter check, a failing call, a null result or any
        // later exception, ends in the generic manual-confirm failure with ERROR type.
        try {
            // 判断智能数据洞察手工确认配置是否启用
            boolean sscManual = getIDIBooleanParam("sscmanual");
            // The parameter is read before the task id is checked, so with sscmanual off nothing
            // else runs.
            if (!sscManual) {
                return null;
            }
            if (taskId == null) {
                return null;
            }
            // 构建任务ID列表
            List<String> taskIdList = new ArrayList<>();
            // Task ids are sent as strings; the taskResults map in the reply is read with string
            // keys by the parsers.
            taskIdList.add(String.valueOf(taskId));
            // 构建扩展参数
            Map<String, Object> extParamMap = new HashMap<>(8);
            extParamMap.put("operationType", operationType);
            // 调用远程服务进行手工确认校验
            Map<String, Object> result = null;
            try {
                log.info("TaskApproveIDIHelper.checkIDIManualConfirm: taskIdList = {}, extParamMap = {}",
                    JSON.toJSONString(taskIdList), JSON.toJSONString(extParamMap));

                // The first argument, IDITaskTypeEnum.SSC.getValue(), tells the service which kind
                // of task the ids belong to.
                result = (Map<String, Object>)DispatchServiceHelper.invokeBizService("data", "idi",
                    "IDISchemaResultManualCheckService", "checkTaskManualCheckResult",
                    new Object[] {IDITaskTypeEnum.SSC.getValue(), taskIdList, extParamMap});

                log.info("TaskApproveIDIHelper.checkIDIManualConfirm: result = {}", JSON.toJSONString(result));

            } catch (Exception e) {
                log.error("TaskApproveIDIHelper.checkIDIManualConfirm", e);
                String msg = ResManager.loadKDString("“智能数据洞察手工确认校验”执行异常，请联系管理员。", "TaskApproveIDIHelper_6",
                    "bos-ext-ssc");
                return TaskApproveFailureHelper.getFailureResult("SSC_2007", msg, MsgTypeEnum.ERROR);
            }

            // 解析校验结果
            return parseManualConfirmResult(result);

        } catch (Exception e) {
            log.error("TaskApproveIDIHelper.checkIDIManualConfirm", e);
            String msg = ResManager.loadKDString("“智能数据洞察手工确认校验”执行异常，请联系管理员。", "TaskApproveIDIHelper_6",
                "bos-ext-ssc");
            return TaskApproveFailureHelper.getFailureResult("SSC_2007", msg, MsgTypeEnum.ERROR);
        }
    }

    /**
     * 批量检查手工确认校验结果
     * 判断智能数据洞察手工确认配置是否启用，并对指定任务列表进行批量手工校验
     * @param taskObjs 任务动态对象集合
     * @param operationType 操作类型
     * @return Map<String, Object> 如果校验通过返回null，校验失败返回包含错误信息的Map
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> checkIDIManualConfirmByBatch(DynamicObjectCollection taskObjs, String operationType) {
        // Unlike the bill-control batch, no bill-type configuration is consulted; only the
        // sscmanual parameter decides whether the check runs.
        try {
            // 判断智能数据洞察手工确认配置是否启用
            boolean sscManual = getIDIBooleanParam("sscmanual");
            if (!sscManual) {
                return null;
            }

            if (CollectionUtils.isEmpty(taskObjs)) {
                return null;
            }

            // Checked only after sscmanual and emptiness, so 20 or more tasks are refused only
            // when manual confirm is enabled.
            if (taskObjs.size() >= BATCH_COUNT) {
                String msg = String.format(
                    ResManager.loadKDString("选择的任务需要“智能数据洞察手工确认”，请选择%1$s条任务以下处理。", "TaskApproveIDIHelper_8",
                        "bos-ext-ssc"), BATCH_COUNT);
                return TaskApproveFailureHelper.getFailureResult("SSC_2007", msg, MsgTypeEnum.ERROR);
            }

            // 构建任务ID列表和单据编号Map
            List<String> taskIdList = new ArrayList<>(8);
            Map<Long, String> billNoMap = new HashMap<>(8);

            // 遍历任务集合，构建参数
            for (DynamicObject task : taskObjs) {
                // billNoMap is keyed by the Long id while taskIdList holds the same ids as
                // strings; the batch parser converts the string keys back with Long.valueOf to
                // find bill numbers.
                Long taskId = task.getLong("id");
                taskIdList.add(String.valueOf(taskId));

                // 出错提示使用的单据编号
                String billNo = task.getString("billNo");
                billNoMap.put(taskId, billNo);
            }

            // 构建扩展参数
            Map<String, Object> extParamMap = new HashMap<>(8);
            extParamMap.put("operationType", operationType);

            // 调用远程服务进行批量手工确认校验
            Map<String, Object> result = null;
            try {
                log.info("TaskApproveIDIHelper.checkIDIManualConfirm: taskIdList = {}, extParamMap = {}",
                    JSON.toJSONString(taskIdList), JSON.toJSONString(extParamMap));

                result = (Map<String, Object>)DispatchServiceHelper.invokeBizService("data", "idi",
                    "IDISchemaResultManualCheckService", "checkTaskManualCheckResult",
                    new Object[] {IDITaskTypeEnum.SSC.getValue(), taskIdList, extParamMap});

                log.info("TaskApproveIDIHelper.checkIDIManualConfirmByBatch: result = {}", JSON.toJSONString(result));
            } catch (Exception e) {
                log.error("TaskApproveIDIHelper.checkIDIManualConfirmByBatch", e);
                String msg = ResManager.loadKDString("“智能数据洞察手工确认校验”执行异常，请联系管理员。", "TaskApproveIDIHelper_6",
                    "bos-ext-ssc");
                return TaskApproveFailureHelper.getFailureResult("SSC_2007", msg, MsgTypeEnum.ERROR);
            }

            // 解析校验结果
            return parseManualConfirmBatchResult(result, billNoMap);
        } catch (Exception e) {
            log.error("TaskApproveIDIHelper.checkIDIManualConfirmByBatch", e);
            String msg = ResManager.loadKDString("“智能数据洞察手工确认校验”执行异常，请联系管理员。", "TaskApproveIDIHelper_6",
                "bos-ext-ssc");
            return TaskApproveFailureHelper.getFailureResult("SSC_2007", msg, MsgTypeEnum.ERROR);
        }
    }

    /**
     * 解析单个任务的手工确认校验结果
     * 根据远程服务返回的结果解析校验是否通过，如果失败则构建错误消息
     * @param result 远程服务返回的校验结果Map
     * @return Map<String, Object> 校验失败时返回包含错误信息的Map，校验成功时返回null
     */
    private static Map<String, Object> parseManualConfirmResult(Map<String, Object> result) {
        // A null result is a failure rather than a pass, unlike the bill-control parsers.
        if (result == null) {
            String msg = ResManager.loadKDString("“智能数据洞察手工确认校验”执行异常，请联系管理员。", "TaskApproveIDIHelper_6",
                "bos-ext-ssc");
            return TaskApproveFailureHelper.getFailureResult("SSC_2007", msg, MsgTypeEnum.ERROR);
        }
        log.info("TaskApproveIDIHelper.parseManualConfirmResult: result: {}", JSON.toJSONString(result));
        // 处理success可能是Boolean或String的情况
        Object successObj = result.get("success");
        // success may arrive as Boolean or String: Boolean true or the exact string true pass,
        // while a missing key becomes the string null and fails, and TRUE in capitals fails too.
        boolean success = successObj instanceof Boolean ? (Boolean)successObj : "true".equals(String.valueOf(successObj));
        if (!success) {
            String errorMsg = (String)result.get("errorMsg");
            if (StringUtils.isEmpty(errorMsg)) {
                errorMsg = ResManager.loadKDString("“智能数据洞察手工确认校验”校验不通过。", "TaskApproveIDIHelper_9",
                    "bos-ext-ssc");
            }
            return TaskApproveFailureHelper.getFailureResult("SSC_2007", errorMsg, MsgTypeEnum.ERROR);
        }
        // 检查taskResults中是否有失败的任务
        @SuppressWarnings("unchecked")
        Map<String, Object> taskResults = (Map<String, Object>)result.get("taskResults");
        // Overall success with no per-task map is a pass.
        if (taskResults == null || taskResults.isEmpty()) {
            return null;
        }
        // Returns on the first failed task that carries an error message; a failed task without
        // errorMsg does not block here, and neither does a null entry.
        for (Map.Entry<String, Object> entry : taskResults.entrySet()) {
            @SuppressWarnings("unchecked")
            Map<String, Object> taskResult = (Map<String, Object>)entry.getValue();
            if (taskResult == null) {
                continue;
            }
            // 处理taskSuccess可能是Boolean或String的情况
            Object taskSuccessObj = taskResult.get("success");
            boolean taskSuccess = taskSuccessObj instanceof Boolean ? (Boolean)taskSuccessObj
                : "true".equals(String.valueOf(taskSuccessObj));
            if (!taskSuccess) {
                String taskErrorMsg = (String)taskResult.get("errorMsg");
                if (StringUtils.isNotEmpty(taskErrorMsg)) {
                    return TaskApproveFailureHelper.getFailureResult("SSC_2007", taskErrorMsg,
                        MsgTypeEnum.ERROR);
                }
            }
        }
        return null;
    }

    /**
     * 解析批量任务的手工确认校验结果
     * 结果为空的任务项跳过，不影响整体流程
     * @param result 远程服务返回的校验结果Map
     * @param billNoMap 任务ID到单据编号的映射
     * @return Map<String, Object> 校验失败时返回包含错误信息的Map，校验成功时返回null
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> parseManualConfirmBatchResult(Map<String, Object> result, Map<Long, String> billNoMap) {
        // Top-level rules are the same as in parseManualConfirmResult; the per-task pass differs
        // by collecting every failure into one message instead of returning on the first.
        if (result == null) {
            String msg = ResManager.loadKDString("“智能数据洞察手工确认校验”执行异常，请联系管理员。", "TaskApproveIDIHelper_6",
                "bos-ext-ssc");
            return TaskApproveFailureHelper.getFailureResult("SSC_2007", msg, MsgTypeEnum.ERROR);
        }
        log.info("TaskApproveIDIHelper.parseManualConfirmBatchResult: result: {}", JSON.toJSONString(result));
        // 处理success可能是Boolean或String的情况
        Object successObj = result.get("success");
        // Same Boolean-or-String reading as in the single-task parser: only Boolean true or the
        // exact string true count as success.
        boolean success = successObj instanceof Boolean ? (Boolean)successObj : "true".equals(String.valueOf(successObj));
        if (!success) {
            String errorMsg = (String)result.get("errorMsg");
            if (StringUtils.isEmpty(errorMsg)) {
                errorMsg = ResManager.loadKDString("“智能数据洞察手工确认校验”校验不通过。", "TaskApproveIDIHelper_9",
                    "bos-ext-ssc");
            }
            return TaskApproveFailureHelper.getFailureResult("SSC_2007", errorMsg, MsgTypeEnum.ERROR);
        }
        // The cast is unchecked; a missing or empty per-task map is a pass.
        Map<String, Object> taskResults = (Map<String, Object>)result.get("taskResults");
        if (taskResults == null || taskResults.isEmpty()) {
            return null;
        }
        // 有序set，校验不通过的任务和单据编号
        Set<String> failedTaskIdSet = new LinkedHashSet<>();
        // Ordered sets keep first-seen order; bill numbers are only added when found, so this set
        // can be smaller than the failed-id set.
        Set<String> failedBillNoSet = new LinkedHashSet<>();
        List<String> errorMsgList = new ArrayList<>();
        for (Map.Entry<String, Object> entry : taskResults.entrySet()) {
            String taskId = entry.getKey();
            Map<String, Object> taskResult = (Map<String, Object>)entry.getValue();
            if (taskResult == null) {
                continue;
            }
            // 处理taskSuccess可能是Boolean或String的情况
            Object taskSuccessObj = taskResult.get("success");
            boolean taskSuccess = taskSuccessObj instanceof Boolean ? (Boolean)taskSuccessObj
                : "true".equals(String.valueOf(taskSuccessObj));
            if (!taskSuccess) {
                // Long.valueOf on the next line throws on a non-numeric key; that exception
                // escapes to the caller's outer catch and becomes the generic ERROR failure.
                failedTaskIdSet.add(taskId);
                // 获取出错单据编号用于提示信息（billNoMap中找不到时不影响主流程）
                String billNo = billNoMap.get(Long.valueOf(taskId));
                if (StringUtils.isNotEmpty(billNo)) {
                    failedBillNoSet.add(billNo);
                }
                // 收集错误信息
                String taskErrorMsg = (String)taskResult.get("errorMsg");
                if (StringUtils.isNotEmpty(taskErrorMsg)) {
                    errorMsgList.add(taskErrorMsg);
                }
            }
        }
        // Here any failed task blocks, with or without an errorMsg. The count is the number of
        // failed task ids while the brackets list only bill numbers found, so two failures where
        // one id is missing from billNoMap read as 2 with a single [A].
        if (!failedTaskIdSet.isEmpty()) {
            String failedBillNosStr = buildSubjectStr(failedBillNoSet);
            String msg = String.format(
                ResManager.loadKDString("存在“智能数据洞察手工确认校验”不通过单据%1$s个：%2$s", "TaskApproveIDIHelper_10",
                    "bos-ext-ssc"), failedTaskIdSet.size(), failedBillNosStr);
            return TaskApproveFailureHelper.getFailureResult("SSC_2007", msg, MsgTypeEnum.ERROR);
        }
        return null;
    }

    /**
     * 获取智能数据洞察（IDI）相关布尔类型参数值
     * 通过 IDI 应用级参数获取指定参数的布尔值，支持布尔类型和字符串类型的参数值
     * 使用示例：boolean isEnabled = TaskApproveIDIHelper.getIDIBooleanParam("paramKey");
     * @param paramKey 参数键名，如“sscmanual”
     * @return Boolean 参数值，如果参数存在且值为 true 返回 true，否则返回 false；如果参数不存在返回 false
     */
    public static boolean getIDIBooleanParam(String paramKey) {
        // False when the IDI app is not installed, since getAppParamByIDI then returns null.
        AppParam appParam = getAppParamByIDI();
        if (appParam == null) {
            return false;
        }
        // Read from the parameter cache for the IDI application-level parameter built by
        // getAppParamByIDI.
        Object paramValue = SystemParamServiceHelper.loadAppParameterFromCache(appParam, paramKey);
        if (paramValue instanceof Boolean) {
            return (Boolean)paramValue;
        }
        // Any non-Boolean value is true only if its string form is exactly true, so null gives
        // false through the string null, and TRUE in capitals gives false as well.
        return "true".equals(String.valueOf(paramValue));
    }

    /**
     * 获取智能数据洞察（IDI）应用级参数对象
     * 根据应用号"idi"获取应用信息，并构建相应的 AppParam 对象用于参数查询
     * 使用示例：AppParam appParam = TaskApproveIDIHelper.getAppParamByIDI();
     * @return AppParam IDI应用参数对象，如果应用信息不存在返回 null
     */
    public static AppParam getAppParamByIDI() {
        // 应用信息
        AppInfo appInfo = AppMetadataCache.getAppInfo("idi");
        if (appInfo == null) {
            log.info("TaskApproveIDIHelper.getAppParamByIDI: idi appInfo is null, IDI app may not be installed");
            return null;
        }
        // The app's id from the metadata cache, not the lookup key "idi", is what goes into
        // AppParam.
        String appId = appInfo.getId();
        // 构建应用参数，使用视图"10"和根组织
        return new AppParam(appId, "10", OrgUnitServiceHelper.getRootOrgId(), 0L);
    }
}
