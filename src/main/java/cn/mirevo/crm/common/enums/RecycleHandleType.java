/*
 * Three targets for recycled leads numbered 1 to 3. The enum offers only getValue, with no lookup
 * from a number back to a constant.
 */
package cn.mirevo.crm.common.enums;

/**
 * 到期回收线索的处理方式（leads_transfer_rules / leads_binding_info 的 recycle_handle_type，取值 1~3，默认 1）
 */
public enum RecycleHandleType {

    PUBLIC_LIB(1, "公海池"),
    DEPT_LIB(2, "部门库"),
    SYSTEM_ALLOC(3, "自动分配"),
    ;

    private final int value;
    private final String desc;

    RecycleHandleType(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }
}
