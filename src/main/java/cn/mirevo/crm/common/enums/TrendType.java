/*
 * Customer trend types numbered 1 to 5. The lower-case alloc constant shares value 2 with ALLOC,
 * so only code that compares constants, not numbers, can tell them apart.
 */
package cn.mirevo.crm.common.enums;

/**
 * 客户动态类型（customer_trend 的 trend_type）
 */
public enum TrendType {

    /**
     * 线索刷新
     */
    REFRESH(1, "线索刷新"),
    /**
     * 线索分配，绑定释放
     */
    ALLOC(2, "绑定释放"),
    CUSTOMER_UPDATE(3, "客户信息修改"),
    CUSTOMER_STAGE(4, "客户阶段变更"),
    TAG_UPDATE(5, "客户标签变更"),
    /**
     * 家有学霸的绑定释放动态，与 ALLOC 同值（内容同为 TransDto）
     */
    alloc(2, "绑定释放"),
    ;

    private final int value;
    private final String desc;

    TrendType(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }
}
