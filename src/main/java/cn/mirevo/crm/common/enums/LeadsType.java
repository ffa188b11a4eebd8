/*
 * Numbers the lead libraries 0 to 7 and implements EnumService so shared code can read value and
 * text. A number-to-constant map is built from all constants once at class load. getType reads
 * that map, and personalLeadsTypes groups the libraries that belong to one person.
 */
package cn.mirevo.crm.common.enums;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 线索库类型（leads_lib / leads_binding_info 的 customer_type）
 */
public enum LeadsType implements EnumService {

    /**
     * 新线索（还未入任何库）
     */
    LEADS(0, "线索"),
    UN_ALLOC_CUSTOMER(1, "待分配库"),
    PUBLIC_LIB(2, "公海"),
    ABANDON_LIB(3, "废弃库"),
    DEPT_LIB(4, "部门库"),
    TEMP_LIB(5, "临时库"),
    PRIVATE_LIB(6, "私有库"),
    CONTRACT_LIB(7, "成交库"),
    ;

    private final int value;
    private final String desc;

    private static final Map<Integer, LeadsType> CACHE;

    static {
        Map<Integer, LeadsType> map = new HashMap<>();
        for (LeadsType e : LeadsType.values()) {
            map.put(e.value, e);
        }
        CACHE = map;
    }

    LeadsType(int value, String desc) {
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
     * Null, or a number outside 0 to 7, gives null.
     */
    public static LeadsType getType(Integer value) {
        if (value == null) {
            return null;
        }
        return CACHE.get(value);
    }

    /**
     * 个人名下的库：临时库、私有库、成交库
     */
    public static List<Integer> personalLeadsTypes() {
        // Builds a fresh mutable list on each call, here [5, 6, 7], so one caller changing it does
        // not affect another.
        return Lists.newArrayList(TEMP_LIB.value, PRIVATE_LIB.value, CONTRACT_LIB.value);
    }
}
