/*
 * Workflow plugin that, after a workflow task is cancelled, deletes the shared-service tasks
 * created for it. afterCancelTask finds task_task rows whose assignid equals the cancelled task's
 * id and sends them in one batch to the ssc ITaskService taskDeleteByTaskId call. A failed call,
 * or a reply reporting failure with a message, raises a KDBizException. getErrorMessage pulls that
 * message out of the reply.
 */
package kd.ssc.task.workflow.listener;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 共享任务作废插件
 * 作用：根据工作流任务的分配id，删除对应的共享任务
 */
public class TaskCancelListener implements IWorkflowPlugin {

	private static Log logger = LogFactory.getLog(TaskCancelListener.class);

	private static final String TASK_CANCEL_LISTENER = "taskCancelListener";

	public void afterCancelTask(AgentTask agentTask, String eventName, Map<String, Object> params) {
		logger.info(String.format("afterCancelTask:%s,%s",agentTask.getId(),agentTask.getTaskDefinitionKey()));
		long assignId = agentTask.getId();
		// assignid is compared as a string, so the numeric id is converted first.
		QFilter filter = new QFilter("assignid", "=", String.valueOf(assignId));
		List<Map<String, Object>> list = new ArrayList<>();
		// try-with-resources closes the DataSet even if reading a row fails.
		try(DataSet dataSet = QueryServiceHelper.queryDataSet("afterCancelTask_query", "task_task",
				"id,sscid,personid.id", new QFilter[]{filter}, null)) {
			for (Row row : dataSet) {
				Map<String, Object> singleParamMap = new HashMap<>();
				singleParamMap.put("taskId", row.getLong("id"));
				singleParamMap.put("sscId", row.getLong("sscid"));
				Long personId = row.getLong("personid.id");
				// A personid of 0 is replaced by the current request user's id.
				singleParamMap.put("currentPersonId", Long.valueOf(0L).equals(personId) ? Long.valueOf(RequestContext.get().getCurrUserId()) : personId);
				// Each entry names this listener as the source of the deletion.
				singleParamMap.put("deleteFrom", TASK_CANCEL_LISTENER);
				list.add(singleParamMap);
			}
		}
		// No linked shared task means nothing to delete and no remote call.
		if (list.isEmpty()) {
			logger.info("afterCancelTask list is empty");
			return;
		}
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("list", list);

		Map<String, Object> resultMap;
		try {
			resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ssc",
					"task", "ITaskService", "taskDeleteByTaskId", new Object[]{paramMap});
		} catch (Exception e) {
			logger.error("afterCancelTask invokeBizService error:", e);
			// Any remote failure becomes a localized KDBizException; the cause is only logged.
			throw new KDBizException(ResManager.loadKDString("共享任务删除失败，请联系系统管理员。", "TaskCancelListener_0", "bos-ext-ssc"));
		}

		logger.info("afterCancelTask result:" + resultMap);

		// Only a success value equal to the string "false" counts as failure; a null map or any
		// other value lets the method return normally.
		if (resultMap != null && "false".equals(resultMap.get("success"))) {
			String errorMessage = getErrorMessage(resultMap);
			// An empty or unreadable message also ends without an exception.
			if (StringUtils.isNotEmpty(errorMessage)) {
				throw new KDBizException(errorMessage);
			}
		}
	}

	/**
	 * 返回结果msg字段拿出来使用
	 */
	private String getErrorMessage(Map<String, Object> resultMap) {
		// Expects msg to be a JSON array of objects and returns the first object's msg; it returns
		// null when the array is empty or parsing throws.
		String msg = resultMap.get("msg") == null ? "" : resultMap.get("msg").toString();
		try {
			JSONArray jsonArray = JSONArray.parseArray(msg);
			if (jsonArray != null && jsonArray.size() > 0) {
				Map<String, Object> item = (Map<String, Object>) jsonArray.get(0);
				return (String) item.get("msg");
			}
		} catch (Exception e) {
			logger.error("解析msgJson失败，msgJson: " + msg, e);
		}
		return null;
	}
}
