/*
 * Order trade direction, payment as 0 and refund as 1, with a number-to-constant map built from
 * all constants once at class load.
 */
package cn.mirevo.crm.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 订单交易类型：0=收款，1=退款
 */
public enum OrderTradeType {

    PAID(0, "收款"),
    REFUND(1, "退款"),
    ;

    private final int value;
    private final String desc;

    private static final Map<Integer, OrderTradeType> CACHE;

    static {
        Map<Integer, OrderTradeType> map = new HashMap<>();
        for (OrderTradeType e : OrderTradeType.values()) {
            map.put(e.value, e);
        }
        CACHE = map;
    }

    OrderTradeType(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }

    /**
     * A null argument, or any number other than 0 and 1 such as 2, returns null.
     */
    public static OrderTradeType getType(Integer value) {
        if (value == null) {
            return null;
        }
        return CACHE.get(value);
    }
}
