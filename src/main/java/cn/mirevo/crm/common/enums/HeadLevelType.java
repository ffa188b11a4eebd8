/*
 * Header configuration levels 0 to 3, with a lookup from the stored number to the constant that is
 * built from all constants when the class loads.
 */
package cn.mirevo.crm.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 表头配置层级：0系统 1商户 2销售线 3用户
 */
public enum HeadLevelType {

    SYSTEM(0, "系统"),
    BUSINESS(1, "商户"),
    PRODUCT_LINE(2, "销售线"),
    USER(3, "用户"),
    ;

    private final int value;
    private final String desc;

    private static final Map<Integer, HeadLevelType> CACHE;

    static {
        Map<Integer, HeadLevelType> map = new HashMap<>();
        for (HeadLevelType e : HeadLevelType.values()) {
            map.put(e.value, e);
        }
        CACHE = map;
    }

    HeadLevelType(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getLevel() {
        return value;
    }

    /**
     * Returns null for a null argument and also for any number outside 0 to 3, such as 4, so
     * callers must check the result.
     */
    public static HeadLevelType getHeadLevelType(Integer value) {
        if (value == null) {
            return null;
        }
        return CACHE.get(value);
    }
}
