/*
 * Amount-kind codes 2 and 3, stored as a boxed Integer and read through getType.
 */
package cn.mirevo.crm.common.enums;

/**
 * 充值金额类型（核销明细 write_off 的 amountType）
 */
public enum AmountType {

    GIFT_AMOUNT(2, "赠送金额"),
    PLATFORM_AMOUNT(3, "平台金额"),
    ;

    private final Integer value;
    private final String desc;

    AmountType(Integer value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public Integer getType() {
        return value;
    }
}
