/*
 * Maps integer recharge codes to enum constants. A static block builds a lookup table from each
 * constant's code once at class load, and getByType reads from that table.
 */
package cn.mirevo.crm.jyxb.enums;

import java.util.HashMap;
import java.util.Map;

public enum RechargeType {
    /**
     * 首冲(C类数据)
     */
    C_FIRST(1, "首冲(C类数据)"),
    /**
     * 首冲(非C类数据)
     */
    OTHER_FIRST(2, "首冲(非C类数据)"),
    /**
     * 续费
     */
    RENEW(3, "续费"),
    /**
     * 其他
     */
    OTHER(4, "其他");

    private Integer type;
    private String desc;

    private static final Map<Integer, RechargeType> CACHE;

    static {
        Map<Integer, RechargeType> map = new HashMap<>();
        for (RechargeType e : values()) {
            map.put(e.type, e);
        }
        CACHE = map;
    }

    public Integer getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    RechargeType(Integer type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    /**
     * Returns null for a null code or for any code outside 1 to 4, because HashMap.get finds no
     * entry for it.
     */
    public static RechargeType getByType(Integer type) {
        return CACHE.get(type);
    }
}
