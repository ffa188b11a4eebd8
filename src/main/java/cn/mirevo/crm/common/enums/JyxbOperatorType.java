/*
 * Operator actions recorded on a customer, each with a numeric value from 16 to 24 and a group
 * type. Group 1 covers binding, import, entry and allocation, and group 2 covers releases.
 */
package cn.mirevo.crm.common.enums;

public enum JyxbOperatorType implements EnumService{
    BINDING(16, 1, "主动绑定"),
    BATCH_IMPORT(17, 1, "批量导入"),
    ENTERING(18, 1, "客户录入"),
    SYS_ALLOC(19, 1, "系统分配"),
    MANAGER_ALLOC(20, 1, "主管分配"),

    RELEASE(22, 2, "主动释放"),
    SYSTEM_RELEASE(23, 2, "系统释放"),
    MANAGER_RELEASE(24, 2, "主管释放"),

    ;

    private final int type;
    private final int value;
    private final String desc;

    /**
     * The value comes before the type in the arguments, so BINDING(16, 1, ...) has value 16 and
     * type 1.
     */
    JyxbOperatorType(int value, int type, String desc) {
        this.value = value;
        this.type = type;
        this.desc = desc;
    }

    @Override
    public int getValue() {
        return value;
    }

    public int getType() {
        return type;
    }

    @Override
    public String getDesc() {
        return desc;
    }
}
