/*
 * Codes 0 to 2 for whom a rule allocates to. It exposes only getValue, with no lookup from a code
 * back to a constant.
 */
package cn.mirevo.crm.common.enums;

/**
 * 分配规则的成员类型：0，员工；1，部门；2，公海
 */
public enum AllocAimType {

    USER(0, "员工"),
    DEPT(1, "部门"),
    PUBLIC(2, "公海"),
    ;

    private final int value;
    private final String desc;

    AllocAimType(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }
}
