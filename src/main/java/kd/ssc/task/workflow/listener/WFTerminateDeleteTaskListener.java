/*
 * Workflow plugin run when a process is withdrawn or terminated: if the process definition has an
 * SSCApprove node, it deletes the bill's shared-service tasks whose pooltype is not 2 and whose
 * task type is not a quality check. notify loads those task_task rows, then drops tasks of a
 * type-"3" center whose task property is 4, tasks whose center has not enabled autodeletetask, and
 * tasks whose bill type is bound to another entity. The remaining ids are grouped by center in
 * taskIdMap, and deleteTaskBySscBatch calls deleteTaskAfterProcessAbandon once per center. Each
 * private helper reads one setting: node types, the center's business type, the auto-delete
 * parameter or the bill type's bound entity.
 */
package kd.ssc.task.workflow.listener;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.AppParam;
import kd.bos.ext.ssc.helper.TaskApproveSuccessHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

/**
 * 共享结束工作流节点终止或撤销时，删除未完成共享任务流程
 */
public class WFTerminateDeleteTaskListener implements IWorkflowPlugin {

    private static final Log log = LogFactory.getLog(WFTerminateDeleteTaskListener.class);

    private static final String TASK_TASK = "task_task";

    private static final String SSC_APPROVE = "SSCApprove";

    /**
     * 非完结状态共享过滤，需过滤质检参数
     */
    private static final QFilter TASK_NOTFINISH_FILTER = new QFilter("pooltype", "!=", "2");

    /**
     * 节点监听撤销事件及终止事件
     * 1. 流程是否有共享结束节点
     * 2. 共享任务流程是否已经领走
     * 3. 删除共享任务数据
     */
    @Override
    public void notify(AgentExecution execution) {
        log.info("--WFTerminateDeleteTaskListener--start");

        Long processInstanceId = execution.getProcessInstanceId();
        log.info(String.format("--WFTerminateDeleteTaskListener--流程实例%s终止进入共享删除任务插件", processInstanceId));
        // An instance id of 0 stops processing before any query.
        if (processInstanceId.equals(0L)) {
            return;
        }

        Long processDefinitionId = execution.getProcessDefinitionId();
        // Checked first because it needs only the definition id; a process without an SSCApprove
        // node never touches shared tasks.
        if (!containSSCApproveNode(processDefinitionId)) {
            // 流程没有共享结束任务节点，不处理
            log.info("--WFTerminateDeleteTaskListener--end");
            return;
        }

        String billEntityNumber = execution.getEntityNumber();
        String billId = execution.getBusinessKey();
        if (StringUtils.isEmpty(billEntityNumber) || StringUtils.isEmpty(billId)) {
            // 单据信息异常不处理
            return;
        }
        String logPreMsg = String.format(ResManager.loadKDString("--WFTerminateDeleteTaskListener--%1$s的单据：%2$s",
            "WFTerminateDeleteTaskListener_0", "bos-ext-ssc"), billEntityNumber, billId);
        log.info(logPreMsg + "在共享节点终止，开始删除未完成共享任务流程");

        QFilter billIdFilter;
        // Numeric business keys are matched as a Long on billlongid; other keys are matched on the
        // string field billid.
        if (StringUtils.isNumberString(billId)) {
            billIdFilter = new QFilter("billlongid", "=", Long.valueOf(billId));
        } else {
            billIdFilter = new QFilter("billid", "=", billId);
        }
        // 增加过滤条件，不能是质检任务
        QFilter qFilter = new QFilter("tasktypeid.qualityjudge", "!=","1");
        // Together the filters keep tasks of this bill whose pooltype is not 2 and whose task
        // type's qualityjudge is not 1; only the fields the loop reads are loaded.
        DynamicObject[] notFinishTasks = BusinessDataServiceHelper.load(TASK_TASK, "id,billtype,sscid,tasktypeid",
            new QFilter[]{billIdFilter, TASK_NOTFINISH_FILTER,qFilter});
        if (notFinishTasks.length < 1) {
            // 不存在未完成共享任务，不处理
            log.info(logPreMsg + "不存在未完成且属性不为质检任务的共享任务，已返回。");
            return;
        }

        List<Long> needDeleteTaskIds = new ArrayList<>();
        Map<Long, List<Long>> taskIdMap = new HashMap<>(8);
        for (DynamicObject task : notFinishTasks) {
            // The center id also serves as the org id for the parameter lookup and as the sscorg
            // value in getSSCType.
            long sscId = task.getLong("sscid.id");
            String sscType = getSSCType(sscId);
            //共享类型为人力共享中心的，只有不是办理类型的任务会触发该事件
            if("3".equals(sscType)){
                DynamicObject taskTypeDo=task.getDynamicObject("tasktypeid");
                String taskProperty=taskTypeDo.getString("qualityjudge");
                if("4".equals(taskProperty)){
                    //4表示办理类型的任务，该事件不该被触发
                    log.error(logPreMsg+"人力共享中心的办理类任务不该触发该事件");
                    continue;
                }
            }
            // Tasks whose center has not switched on auto-delete are left in place.
            if (!checkSystemParam(sscId, sscType)) {
                // 共享服务中心未开启终止同步删除共享
                continue;
            }
            Long billType = task.getLong("billtype.id");
            // Skips a task whose bill type is bound to an entity other than the terminated bill's.
            if (!checkBillTypeBindEntity(billType, billEntityNumber)) {
                // 单据类型未绑定对应单据，不处理
                continue;
            }
            Long taskId = task.getLong("id");
            needDeleteTaskIds.add(taskId);
            // Adds the id under its center's key; deleteTaskBySscBatch works from this map, while
            // needDeleteTaskIds serves only the emptiness check below.
            TaskApproveSuccessHelper.updateTaskIdMap(taskIdMap, sscId, taskId);
        }

        //“撤销”、“终止”时，同步删除未完成的任务
        if (needDeleteTaskIds.size() < 1) {
            // 必要条件判断，不存在需要删除的共享任务，不处理
            log.info(logPreMsg + "不存在未完成且属性不为质检任务的共享任务，已返回。");
            return;
        }
        deleteTaskBySscBatch(taskIdMap);
        log.info("--WFTerminateDeleteTaskListener--end");
    }

    /**
     * 按共享中心批量删除流程异常后未领走的共享任务
     */
    private void deleteTaskBySscBatch(Map<Long, List<Long>> taskIdMap) {
        if (taskIdMap.size() == 0) {
            return;
        }
        Iterator<Map.Entry<Long, List<Long>>> iterator = taskIdMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, List<Long>> entry = iterator.next();
            Long sscId = entry.getKey();
            List<Long> needDeleteTaskIds = entry.getValue();
            // An empty list for a center is only logged, with no call made.
            if (CollectionUtils.isNotEmpty(needDeleteTaskIds)) {
                // Each center has its own catch of Throwable, so one center's failure is logged
                // and the next center's deletion still runs.
                try {
                    Long[] successDeleteTaskIds = (Long[]) DispatchServiceHelper.invokeBizService("ssc", "task",
                            "ITaskService", "deleteTaskAfterProcessAbandon",
                            new Object[]{sscId, needDeleteTaskIds});
                    log.info("deleteTaskAfterProcessAbandon end, sscId = {}, successDeleteTaskIds = {}", sscId,
                            JSONObject.toJSONString(successDeleteTaskIds));
                } catch (Throwable ex) {
                    //记录异常日志, 异常不中断业务
                    log.error("deleteTaskAfterProcessAbandon error, sscId = {}, needDeleteTaskIds = {}",
                            sscId, JSONObject.toJSONString(needDeleteTaskIds), ex);
                }
            } else {
                //记录异常日志
                log.error("deleteTaskAfterProcessAbandon empty, sscId = {}", sscId);
            }
        }
    }

    private boolean containSSCApproveNode(Long processDefinitionId) {
        // A null element list counts as having no SSCApprove node; otherwise the first element of
        // that type ends the scan.
        List<WFFlowElement> elements = WorkflowServiceHelper.getProcElementsByProcDefId(processDefinitionId);
        if (elements == null) {
            return false;
        }
        for (WFFlowElement element : elements) {
            if (SSC_APPROVE.equals(element.getType())) {
                return true;
            }
        }
        return false;
    }

    private boolean checkBillTypeBindEntity(Long billType, String entityNumber) {
        // Loads the task_taskbill record by the bill type id; a missing record makes the task be
        // skipped.
        DynamicObject taskBill = BusinessDataServiceHelper.loadSingle(billType, "task_taskbill", "bindbill.number");
        if (taskBill == null) {
            return false;
        }
        // entityNumber is non-empty here because notify returns earlier otherwise.
        return entityNumber.equals(taskBill.getString("bindbill.number"));
    }

    /**
     * 支持直接参数传入，不同的ssctype使用不同的默认值
     */
    private boolean checkSystemParam(long orgId, String sscType) {
        AppParam param = null;
        // 人力共享中心类型，与其他的是不一样，抽出单独配置
        if ("3".equals(sscType)) {
            // Center type "3" reads the parameter under a different application id from all other
            // types, each scoped to the center as org id.
            param = new AppParam("40A+670S4LST", "12", orgId, 0L);
        } else {
            param = new AppParam("83bfebc8000020ac", "12", orgId, 0L);
        }
        Object params = SystemParamServiceHelper.loadAppParameterFromCache(param, "autodeletetask");
        boolean result = false;
        // An unset parameter counts as false, so deletion must be switched on explicitly.
        if (null != params) {
            result = (boolean) params;
        }
        return result;
    }

    /**
     * 查询共享中心的业务类型（3：人力共享中心），查不到时默认为1
     */
    private String getSSCType(long sscOrgId) {
        QFilter idFilter = new QFilter("sscorg", "=", sscOrgId);
        DynamicObject dyn = QueryServiceHelper.queryOne("ssc_dutymanage", "sscbusinesstype", idFilter.toArray());
        // With no ssc_dutymanage row for the center, "1" is returned, so the center is handled as
        // a non-"3" type.
        return dyn == null ? "1" : dyn.getString("sscbusinesstype");

    }

}
