/*
 * Workflow plugin that awards credit points for a bill's approval when notified. It builds a
 * CreditPointDTO from the execution's business key, entity number, creator and bill number. It
 * then asks the fircm ICreditService for the workflow's reviewer user id and sends the DTO as JSON
 * to directCreditPoints. If the DTO's user id is -1 at that point, it logs an error and sends
 * nothing.
 */
package kd.ssc.task.workflow;

import java.util.Optional;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.ssc.task.workflow.dto.CreditPointDTO;

/**
 * 审核加分
 */
public class AuditBonusStrategyPlugin implements IWorkflowPlugin {

    private static final Log log = LogFactory.getLog(AuditBonusStrategyPlugin.class);

    @Override
    public void notify(AgentExecution execution) {
        String billId = execution.getBusinessKey();
        String billNumber = execution.getEntityNumber();
        log.info(String.format("AuditBonusStrategyPlugin start execution ,billId:%s ,billNumber:%s", billId, billNumber));
        //单据编号
        String billNo = ((ExecutionEntityImpl) execution).getBillNo();
        Long creatorId = ((ExecutionEntityImpl) execution).getCreatorId();

        CreditPointDTO dto = new CreditPointDTO(billId, billNumber, creatorId.longValue());
        // A failure while setting the bill number is only logged; the award continues without it.
        try {
            dto.setBillNo(billNo);
        } catch (Exception e) {
            log.warn(String.format("AuditBonusStrategyPlugin occur an error, param: %s, msg: %s",dto,e));
        }
        // A null reply leaves the user id the DTO was constructed with.
        Long userIdByAppObj = (Long) DispatchServiceHelper.invokeBizService("fi", "fircm", "ICreditService", "getCreditArgAppObj",
                new Object[]{dto.getBillNumber(), dto.getBillId()});
        // 给积分添加工作流里面真正的审核人信息
        Optional.ofNullable(userIdByAppObj).ifPresent(id->dto.setUserId(id) );

        // -1 表示未取到审核人
        if (dto.getUserId() == -1L) {
            log.error(String.format("notify error, billType:{%s}, billNo:{%s}", dto.getBillNumber(), dto.getBillNo()));
            return;
        }

        // The DTO crosses the service boundary as a JSON string, not as an object.
        String creditPointDTOStr = SerializationUtils.toJsonString(dto);
        DispatchServiceHelper.invokeBizService("fi", "fircm", "ICreditService", "directCreditPoints",
                new Object[]{creditPointDTOStr});
    }

}
