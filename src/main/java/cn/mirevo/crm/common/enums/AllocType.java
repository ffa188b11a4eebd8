/*
 * Allocation action codes 0 to 5, each with a description. It implements EnumService, so
 * EnumConstant.from can turn any constant into a value-description pair. A map built at class load
 * backs getType.
 */
package cn.mirevo.crm.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 原始线索的分配动作（raw_leads_lib 的 alloc_type）：1个人 2部门 3公海 4自动分配
 */
public enum AllocType implements EnumService {

    CUSTOMER_SERVICE(0, "客服清洗"),
    PRIVATE(1, "个人"),
    DEPARTMENT(2, "部门"),
    PUBLIC(3, "公海"),
    AUTO_ALLOC(4, "自动分配"),
    ABANDON(5, "废弃"),
    ;

    private final int value;
    private final String desc;

    private static final Map<Integer, AllocType> CACHE;

    static {
        Map<Integer, AllocType> map = new HashMap<>();
        for (AllocType e : AllocType.values()) {
            map.put(e.value, e);
        }
        CACHE = map;
    }

    AllocType(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    /**
     * Returns null for a null code and for any code outside 0 to 5. For example, getType(4) gives
     * AUTO_ALLOC and getType(6) gives null, so callers must check for null.
     */
    public static AllocType getType(Integer value) {
        if (value == null) {
            return null;
        }
        return CACHE.get(value);
    }
}
