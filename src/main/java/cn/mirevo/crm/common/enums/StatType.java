/*
 * Ten sales statistic types numbered 1 to 10, covering customer counts, deal and refund amounts
 * and call counts; only the number is exposed, through getValue.
 */
package cn.mirevo.crm.common.enums;

/**
 * 销售统计类型（sales_stat 的 type）
 */
public enum StatType {

    NEW_CUSTOMER(1, "新增客户"),
    FOLLOW_CUSTOMER(2, "跟进客户"),
    ADD_CUSTOMER_MANUAL(3, "手动录入客户"),
    PUB_BIND_CUSTOMER(4, "公海领取客户"),
    SYS_ALLOC_CUSTOMER(5, "系统分配客户"),
    CONTRACT_CUSTOMER(6, "成交客户"),
    CONTRACT_AMOUNT(7, "成交金额"),
    REFUND_AMOUNT(8, "退款金额"),
    CALL_TASK(9, "外呼次数"),
    CALL_SUCCESS(10, "接通次数"),
    ;

    private final int value;
    private final String desc;

    StatType(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }
}
