/*
 * Kinds of performance entry, codes 1 to 8, covering charges, refunds, lesson purchases and
 * consumption. A static map resolves a code to its constant, and two fixed lists group the charge
 * codes and the refund codes.
 */
package cn.mirevo.crm.common.enums;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum PerformanceType {
    COMMON_CHARGE(1, "普通充值"),
    COMMON_REFUND(2, "普通充值退费"),
    CHANNEL_PROMOTION_CHARGE(3, "推广渠道充值"),
    CHANNEL_PROMOTION_REFUND(4, "推广渠道退费"),
    TEACHER_PROMOTION_FIRST_CHARGE(5, "老师推荐首充"),
    TEACHER_PROMOTION_FIRST_CHARGE_REFUND(6, "老师推荐首充退费"),
    CHANGE_LESSON_BUY(7, "换课中心购买"),
    LESSON_CONSUME(8, "课程消耗"),
    ;
    private Integer type;
    private String desc;

    /**
     * Holds codes 1, 3 and 5. The constants are already built when this list is filled, so reading
     * .type here works.
     */
    public static final List<Integer> CHARGE_TYPES = Lists.newArrayList(COMMON_CHARGE.type, CHANNEL_PROMOTION_CHARGE.type, TEACHER_PROMOTION_FIRST_CHARGE.type);
    /**
     * Holds codes 2, 4 and 6. Codes 7 and 8 are in neither list, so checks against these lists
     * treat them as neither charge nor refund.
     */
    public static final List<Integer> REFUND_TYPES = Lists.newArrayList(COMMON_REFUND.type, CHANNEL_PROMOTION_REFUND.type, TEACHER_PROMOTION_FIRST_CHARGE_REFUND.type);


    public Integer getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    private static final Map<Integer, PerformanceType> CACHE;
    static {
        Map<Integer, PerformanceType> map = new HashMap<Integer, PerformanceType>();
        for (PerformanceType e : PerformanceType.values()) {
            map.put(e.type, e);
        }
        CACHE = map;
    }

    PerformanceType(Integer type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    /**
     * Returns null for a code outside 1 to 8, for example get(0).
     */
    public static PerformanceType get(int type) {
        return CACHE.get(type);
    }



}
