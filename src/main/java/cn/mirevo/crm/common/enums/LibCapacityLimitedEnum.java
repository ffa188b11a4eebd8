/*
 * Three ways to handle a lead once a library is full, numbered 1 to 3, with a number-to-constant
 * map built from all constants once at class load.
 */
package cn.mirevo.crm.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 库容量满额后的处理（lib_capacity_limited）
 */
public enum LibCapacityLimitedEnum {

    AUTO_ALLOC(1, "进入系统自动分配"),
    ENABLE_OVERFLOW(2, "允许超出库容量"),
    OVERFLOW_TO_PUBLIC_SEA(3, "进入公海"),
    ;

    private final int value;
    private final String desc;

    private static final Map<Integer, LibCapacityLimitedEnum> CACHE;

    static {
        Map<Integer, LibCapacityLimitedEnum> map = new HashMap<>();
        for (LibCapacityLimitedEnum e : LibCapacityLimitedEnum.values()) {
            map.put(e.value, e);
        }
        CACHE = map;
    }

    LibCapacityLimitedEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }

    /**
     * A null or unknown number, such as 0, yields an empty text rather than null.
     */
    public static String getTypeDesc(Integer value) {
        if (value == null || !CACHE.containsKey(value)) {
            return "";
        }
        return CACHE.get(value).desc;
    }
}
