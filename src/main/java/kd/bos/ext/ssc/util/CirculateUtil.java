/*
 * Decides whether a shared-service task can be circulated. checkTaskAndCirculateParam loads the
 * task and turns it away if it is missing, is a quality-check task, or has a non-numeric assignid.
 * getCirculateParam then reads the workflow task's control and category, from the live task or,
 * for history tasks, from wf_hitaskinst. For SSCApprove nodes the "circulate" value is taken from
 * the control text with a regex. Other nodes ask a business-extension microservice registered
 * under case "004" for the center's business type. getWfSscTaskNodeCirculateParam is a separate
 * entry point that reads only the node's control.
 */
package kd.bos.ext.ssc.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * 传阅工具类
 */
public class CirculateUtil {
    private static final Log log = LogFactory.getLog(CirculateUtil.class);
    /**
     * 流程扩展微服务编号
     */
    private static final String EXT_SERVICE_NUMBER = "004";

    /**
     * 查询任务单时需要用到的字段，分别是任务单的assignid,sscid,qualitysamplelibrary
     */
    private static final String QUERY_TASK_FIELD = "assignid,sscid,qualitysamplelibrary";

    /**
     * 判断是否有传阅权限
     *              <br>不能传阅：任务不存在 或 qualitysamplelibrary字段不为空(属于质检任务) 或 工作流节点未配置开启传阅
     * @param taskId 任务单id
     * @param entityName 实体名，用于区分task_task和task_taskhistory
     * @return canCirculate：是否能传阅，msg：提示信息，wfTaskId：工作流任务id
     * @see #getCirculateParam(Long, Long, boolean)
     */
    public static Map<String,Object> checkTaskAndCirculateParam(Long taskId,String entityName){
        log.info("共享任务传阅， taskId = {}, entityName = {}",taskId,entityName);
        Map<String,Object> result = new HashMap<>();
        QFilter qFilter = new QFilter("id","=",taskId);
        // Any entity name other than "task_task" reads task_taskhistory.
        DynamicObject taskInfo = QueryServiceHelper.queryOne(entityName.equals("task_task")?"task_task":"task_taskhistory", QUERY_TASK_FIELD, new QFilter[]{qFilter});
        if(taskInfo == null){
            result.put("canCirculate",false);
            result.put("msg",ResManager.loadKDString("所选任务不存在，请刷新任务列表。", "CirculateUtil_0", "bos-ext-ssc"));
            return result;
        }
        // A positive qualitysamplelibrary id marks a quality-check task.
        boolean isQualityCheckTask = taskInfo.getLong("qualitysamplelibrary")>0;
        if(isQualityCheckTask){
            result.put("canCirculate",false);
            result.put("msg",ResManager.loadKDString("请选择审单任务进行传阅。", "CirculateUtil_1", "bos-ext-ssc"));
            return result;
        }
        Long wfTaskId = null;
        // assignid holds the workflow task id as text. An empty or non-numeric value is reported
        // as a node that does not allow circulation.
        try {
            wfTaskId = Long.valueOf(taskInfo.getString("assignid"));
        } catch (Exception e){
            result.put("canCirculate",false);
            result.put("msg",ResManager.loadKDString("请选择工作流节点配置了允许传阅的非质检任务进行传阅。", "CirculateUtil_2", "bos-ext-ssc"));
            return result;
        }
		Long sscId = taskInfo.getLong("sscid");
		//获取工作流节点参数配置是否开启传阅
		boolean canCirculate = getCirculateParam(sscId,wfTaskId,"task_taskhistory".equals(entityName));
        result.put("canCirculate",canCirculate);
        // msg is an empty string on success. wfTaskId is added only on this path.
        result.put("msg", canCirculate?"":ResManager.loadKDString("当前共享审批节点未开启允许传阅，请联系管理员。", "CirculateUtil_3", "bos-ext-ssc"));
        result.put("wfTaskId",wfTaskId);
        return result;
    }

    /**
     * 获取节点传阅参数
     * @param wfTaskId 工作流任务id
     * @param isHistoryTask 当前任务单是否为历史任务单
     * @return true:开启传阅 false:未开启传阅
     */
	private static boolean getCirculateParam(Long sscId,Long wfTaskId, boolean isHistoryTask){
		String category = "";
		boolean canCirculate = false;
		String wfControl = "";
		// Tries the live task first. The history table is read only when the live task is gone and
		// the caller marked the task as history.
		TaskInfo taskInfo = WorkflowServiceHelper.findTaskById(wfTaskId);
		if(taskInfo != null) {
			wfControl = taskInfo.getControl();
			category = taskInfo.getCategory();
		}else if(isHistoryTask){//taskinfo为空，并且是历史任务，需要在历史表查询control和category字段
			DynamicObject control[] = BusinessDataServiceHelper.load("wf_hitaskinst", "control,category", new QFilter[] { new QFilter("id", "=", wfTaskId)});
			if(control !=null && control.length>0){
				wfControl = control[0].getString("control");
				category = control[0].getString("category");
			}
		}
		// Both control and category are required. If either is missing the answer is false.
		if(StringUtils.isEmpty(wfControl) || StringUtils.isEmpty(category)){
			return false;//未取到流程信息
		}
		log.info("获取节点传阅参数：wfControl = {}, category = {}",wfControl,category);
		if ("SSCApprove".equals(category)){//共享审批节点的传阅
			//传阅
			String regex = "\"circulate\":\"(.*?)\"";
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(wfControl);
			if(matcher.find()) {
				canCirculate = Boolean.parseBoolean(matcher.group(1));
			}
		} else {//按共享中心类型调用业务扩展微服务
            QFilter idFilter = new QFilter("sscorg", "=", sscId);
			DynamicObject sscDuty = QueryServiceHelper.queryOne("ssc_dutymanage", "sscbusinesstype",idFilter.toArray());
            // A center with no ssc_dutymanage record is treated as business type "1".
            String sscType = (sscDuty == null)?"1" : sscDuty.getString("sscbusinesstype");
			log.info("sscId = {}的共享中心类型为：{}", sscId, sscType);
            canCirculate = getCirculateParamByMicroService(sscType, wfTaskId);
		}

		return canCirculate;
	}

	/** 获取共享审批节点的传阅属性
	 * @param wfTaskId 工作流任务id
	 * @param isHistoryTask 当前任务单是否为历史任务单
	 */
	public static boolean getWfSscTaskNodeCirculateParam(Long wfTaskId, boolean isHistoryTask){
		TaskInfo taskInfo = WorkflowServiceHelper.findTaskById(wfTaskId);
		String control = null;
		// A live control is parsed as a JSON map, and its circulate value is cast to String before
		// parseBoolean.
		if (taskInfo != null && kd.bos.dataentity.utils.StringUtils.isNotBlank(taskInfo.getControl())) {
			Map<String,Object> map = (Map<String,Object>) SerializationUtils.fromJsonString(taskInfo.getControl(),Map.class);
			String circulate = (String) map.get("circulate");
			return Boolean.parseBoolean(circulate);
		} else if ( taskInfo == null && isHistoryTask ){
			DynamicObject dynamicObjectControl[] = BusinessDataServiceHelper.load("wf_hitaskinst", "control",
					new QFilter[] { new QFilter("id", "=", wfTaskId)});
			// If several history rows are returned, the control of the last one wins.
			for(DynamicObject dy: dynamicObjectControl){
				control = (String) dy.get("control");
			}
			if(!StringUtils.isEmpty(control)){
				String circulate = "false";
				String regex = "\"circulate\":\"(.*?)\"";
				Pattern pattern = Pattern.compile(regex);
				Matcher matcher = pattern.matcher(control);
				if(matcher.find()) {
					circulate = matcher.group(1);
				}
				// Unlike getCirculateParam, any matched value other than exactly "false" counts as
				// enabled, such as "TRUE" or "yes". No match returns false.
				return !"false".equals(circulate);
			}

		}
		return false;
	}


    /**
     * 调用流程扩展微服务
     * @param wfTaskId 工作流任务id
     * @return true:开启传阅 false:未开启传阅
     */
    public static boolean getCirculateParamByMicroService(String sscType, Long wfTaskId){
        // Finds the enabled extension service for case "004" and the given business type. Without
        // one the answer is false.
        QFilter filter1 = new QFilter("bizextcase.number", "=", EXT_SERVICE_NUMBER);
        QFilter filter2 = new QFilter("sscbusinesstype", "=", sscType);
        QFilter filter3 = new QFilter("enable", "=", '1');
        DynamicObject bizExtServiceDo = QueryServiceHelper.queryOne("ssc_bizextservice", "id,servicename,methodname,cloudid.number,appid.number",new QFilter[]{filter1, filter2, filter3});
        if(bizExtServiceDo == null){
            log.info("未找到相关业务扩展微服务，参数值默认为false。 sscType = {}，caseNumber = {}", sscType, EXT_SERVICE_NUMBER);
            return false;
        }
        String serviceName = bizExtServiceDo.getString("servicename");
        String methodName = bizExtServiceDo.getString("methodname");
        String cloudId = bizExtServiceDo.getString("cloudid.number");
        String appId = bizExtServiceDo.getString("appid.number");
        log.info("业务扩展微服务数据：serviceName = {}, methodName = {}, cloudId = {}, appId = {}",serviceName,methodName,cloudId,appId);
        // An incomplete registration returns false without calling the service.
        if (StringUtils.isEmpty(serviceName)||StringUtils.isEmpty(methodName)
                ||StringUtils.isEmpty(cloudId)||StringUtils.isEmpty(appId) ){
            return false;
        }
        // The cloud number is lower-cased before dispatch.
        cloudId = cloudId.toLowerCase();
        boolean canCirculate = false;
        try {
            // The workflow task id is sent as a single String argument. A null result, a
            // non-Boolean result (a ClassCastException caught below) or a failed call all leave
            // canCirculate false.
            Object result = DispatchServiceHelper.invokeBizService(cloudId, appId ,serviceName, methodName, new Object[]{String.valueOf(wfTaskId)});
            log.info("微服务调用结果："+ result);
            if (result != null) {
                canCirculate = (Boolean) result;
            }
        } catch (Exception e) {
            log.error("调用微服务接口异常",e);
        }
        return canCirculate;
    }

}
