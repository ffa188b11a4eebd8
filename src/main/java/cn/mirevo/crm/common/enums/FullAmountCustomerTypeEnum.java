/*
 * Currently has one constant, code 1. A map built at class load backs getTypeDesc, so
 * getTypeDesc(1) gives its description while null or any other code gives "".
 */
package cn.mirevo.crm.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 满额订单的客户处理（full_amount_customer_type）
 */
public enum FullAmountCustomerTypeEnum {

    TO_DEALED_LIB(1, "满额后分配到成交人的私有库"),
    ;

    private final int value;
    private final String desc;

    /**
     * Keyed by value; adding a constant with a repeated code would replace the earlier entry.
     */
    private static final Map<Integer, FullAmountCustomerTypeEnum> CACHE;

    static {
        Map<Integer, FullAmountCustomerTypeEnum> map = new HashMap<>();
        for (FullAmountCustomerTypeEnum e : FullAmountCustomerTypeEnum.values()) {
            map.put(e.value, e);
        }
        CACHE = map;
    }

    FullAmountCustomerTypeEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }

    public static String getTypeDesc(Integer value) {
        if (value == null || !CACHE.containsKey(value)) {
            return "";
        }
        return CACHE.get(value).desc;
    }
}
