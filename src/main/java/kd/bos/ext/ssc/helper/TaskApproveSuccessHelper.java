/*
 * Groups task ids by shared-service centre id.
 */
package kd.bos.ext.ssc.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 任务中心操作成功后处理辅助类
 */
public class TaskApproveSuccessHelper {

    /**
     * 按共享中心归集任务id
     */
    public static void updateTaskIdMap(Map<Long, List<Long>> taskIdMap, Long sscId, Long taskId) {
        // The centre's list is created on first use, so later ids for that centre are appended in
        // call order.
        taskIdMap.computeIfAbsent(sscId, k -> new ArrayList<>()).add(taskId);
    }
}
