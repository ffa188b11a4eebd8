/*
 * Codes 0 to 2 for allocation order. It exposes only getValue, with no reverse lookup from a code.
 */
package cn.mirevo.crm.common.enums;

/**
 * 分配模型：0，顺序分配；1，随机分配；2，权重分配
 */
public enum AllocMode {

    ROUND(0, "顺序分配"),
    AVERAGE(1, "随机分配"),
    RATIO(2, "权重分配"),
    ;

    private final int value;
    private final String desc;

    AllocMode(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }
}
