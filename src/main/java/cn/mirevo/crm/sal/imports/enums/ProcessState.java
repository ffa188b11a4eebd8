/*
 * Import task processing states, each carrying the integer code returned by getValue: 0, 1 and 2.
 */
package cn.mirevo.crm.sal.imports.enums;

/**
 * 导入任务的处理状态
 */
public enum ProcessState {
    /** 待处理 */
    READY(0),
    /** 处理中 */
    ONGOING(1),
    /** 已完成 */
    FINISHED(2);

    private final int value;

    ProcessState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
