/*
 * Codes 1 and 2 for the target customer library. A map built at class load turns a code into its
 * description, and any other code yields an empty string.
 */
package cn.mirevo.crm.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 渠道分配的目标客户库（alloc_target_customer_type）
 */
public enum AllocTargetCustomerTypeEnum {

    TEMP_LIB(1, "临时库"),
    PRI_LIB(2, "私有库"),
    ;

    private final int value;
    private final String desc;

    /**
     * Filled once from values() in the static block, so each code maps to exactly one constant.
     */
    private static final Map<Integer, AllocTargetCustomerTypeEnum> CACHE;

    static {
        Map<Integer, AllocTargetCustomerTypeEnum> map = new HashMap<>();
        for (AllocTargetCustomerTypeEnum e : AllocTargetCustomerTypeEnum.values()) {
            map.put(e.value, e);
        }
        CACHE = map;
    }

    AllocTargetCustomerTypeEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }

    /**
     * Example: getTypeDesc(2) gives PRI_LIB's description, while getTypeDesc(0) and
     * getTypeDesc(null) give "".
     */
    public static String getTypeDesc(Integer value) {
        if (value == null || !CACHE.containsKey(value)) {
            return "";
        }
        return CACHE.get(value).desc;
    }
}
