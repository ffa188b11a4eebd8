/*
 * Two business rule kinds for leads and orders, numbered 1 and 2 and read through getValue.
 */
package cn.mirevo.crm.common.enums;

/**
 * 线索/订单的业务规则类型
 */
public enum RuleType {

    ONLINE_SCHOOL(1, "网校"),
    MEETING_COMMERCE(2, "会销"),
    ;

    private final int value;
    private final String desc;

    RuleType(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }
}
