/*
 * Task-type codes for data-insight calls; getValue gives the text sent, ssc for SSC.
 */
package kd.bos.ext.ssc.enums;

/**
 * 智能数据洞察任务类型
 */
public enum IDITaskTypeEnum {
    /**
     * 共享任务
     */
    SSC("ssc");

    private final String value;

    IDITaskTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
