/*
 * Reason codes 1 to 4 for removing a binding; only getValue is exposed, with no reverse lookup.
 */
package cn.mirevo.crm.common.enums;

/**
 * 删除绑定关系的原因
 */
public enum DeleteBindingType {

    UNBIND(1, "解绑"),
    RELEASE(2, "释放"),
    TRANSFER(3, "转移"),
    SYSTEM_RELEASE(4, "系统释放"),
    ;

    private final int value;
    private final String desc;

    DeleteBindingType(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }
}
