/*
 * Allocation rules for newly added leads, with a map from stored number to constant that is built
 * from all constants once when the class loads.
 */
package cn.mirevo.crm.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 新增线索的分配规则（取值与 {@link AllocType} 一致）
 */
public enum RawLeadsAllocRule {

    /**
     * 交给客服清洗（未开启清洗时系统自动分配）
     */
    CUSTOMER_SERVICE(0, "客服清洗"),
    PRIVATE(1, "分配到个人"),
    DEPARTMENT(2, "分配到部门公海"),
    /**
     * Values jump from 3 to 6 at INNER_SYSTEM below; 4 and 5 have no constant.
     */
    PUBLIC(3, "分配到公海"),
    /**
     * 按内部系统规则：有分配人且临时库有余量时分给个人，否则进公海或客服清洗
     */
    INNER_SYSTEM(6, "内部系统规则"),
    ;

    private final int value;
    private final String desc;

    private static final Map<Integer, RawLeadsAllocRule> CACHE;

    static {
        Map<Integer, RawLeadsAllocRule> map = new HashMap<>();
        for (RawLeadsAllocRule e : RawLeadsAllocRule.values()) {
            map.put(e.value, e);
        }
        CACHE = map;
    }

    RawLeadsAllocRule(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }

    /**
     * A null argument gives null, and so do the skipped numbers 4 and 5 and any other unlisted
     * value.
     */
    public static RawLeadsAllocRule getType(Integer value) {
        if (value == null) {
            return null;
        }
        return CACHE.get(value);
    }
}
