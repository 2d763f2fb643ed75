/*
 * Carries the input for awarding audit credit points. The bill id, entity number and creator are
 * fixed when it is constructed.
 */
package kd.ssc.task.workflow.dto;

/**
 * 审核加分参数
 */
public class CreditPointDTO {

    private final String billId;

    /**
     * 单据实体编码
     */
    private final String billNumber;

    /**
     * Set after construction through setBillNo, and null until then.
     */
    private String billNo;

    private final long creatorId;

    /**
     * 加分人，-1 表示未取到审核人
     */
    private long userId = -1L;

    /**
     * userId keeps its initial -1 until setUserId is called.
     */
    public CreditPointDTO(String billId, String billNumber, long creatorId) {
        this.billId = billId;
        this.billNumber = billNumber;
        this.creatorId = creatorId;
    }

    public String getBillId() {
        return billId;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public long getCreatorId() {
        return creatorId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
