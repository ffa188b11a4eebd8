/*
 * Time ranges for the sales overview, today, this week and this month as 1 to 3, with a
 * number-to-constant map built from all constants once at class load.
 */
package cn.mirevo.crm.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 销售概览的时间类型
 */
public enum TimeType {

    TODAY(1, "今日"),
    THIS_WEEK(2, "本周"),
    THIS_MONTH(3, "本月"),
    ;

    private final int value;
    private final String desc;

    private static final Map<Integer, TimeType> CACHE;

    static {
        Map<Integer, TimeType> map = new HashMap<>();
        for (TimeType e : TimeType.values()) {
            map.put(e.value, e);
        }
        CACHE = map;
    }

    TimeType(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getType() {
        return value;
    }

    /**
     * A null argument, or a number outside 1 to 3, gives null.
     */
    public static TimeType getByType(Integer value) {
        if (value == null) {
            return null;
        }
        return CACHE.get(value);
    }
}
