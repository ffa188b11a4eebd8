/*
 * Ten system config types numbered 1 to 10. getType returns a boxed Integer, so compare it with
 * equals rather than ==.
 */
package cn.mirevo.crm.common.enums;

/**
 * 系统配置类型（sys_config 的 type）
 */
public enum SysConfEnum {

    GUIDE(1, "引导流程"),
    PRODUCT_LINE(2, "销售线"),
    TRANSFER(3, "流转规则"),
    ORDER_AMOUNT(4, "订单金额"),
    MOBILE_ENCRYPT(5, "手机号加密"),
    SALES_AREA(6, "销售区域"),
    SHUFFLE_RULE(7, "清洗规则"),
    ALLOC_RULE(8, "分配规则"),
    FOLLOW_ACTION(9, "跟进动作"),
    NO_REPEAT_FIELD(10, "排重字段"),
    ;

    private final Integer value;
    private final String desc;

    SysConfEnum(Integer value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public Integer getType() {
        return value;
    }
}
