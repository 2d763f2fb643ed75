package kd.bos.ext.ssc.enums;

/**
 * 任务操作失败时的提示方式
 */
public enum MsgTypeEnum {
    /**
     * 错误提示，直接拦截
     */
    ERROR,
    /**
     * 弹窗确认提示
     */
    POP
}
