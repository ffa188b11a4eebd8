/*
 * Defines four order-record kinds, coded 1 to 4, each with a description, and turns a code back
 * into its constant through a map built once when the enum class initializes.
 */
package cn.mirevo.crm.jyxb.enums;

import java.util.HashMap;
import java.util.Map;

public enum CrmOrderRecordType  {
    RECHARGE(1, "充值记录"),
    COURSE_PURCHASE(2, "课程购买记录"),
    GOODS_PURCHASE(3, "商品购买记录"),
    REFUND(4, "退费记录"),
    ;

    private final int type;
    private final String desc;

    private static final Map<Integer, CrmOrderRecordType> CACHE;
    static {
        Map<Integer, CrmOrderRecordType> map = new HashMap<>();
        for (CrmOrderRecordType e : values()) {
            map.put(e.type, e);
        }
        CACHE = map;
    }

    CrmOrderRecordType(int type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    /**
     * Returns null for any code outside 1 to 4.
     */
    public static CrmOrderRecordType getByType(int type) {
        return  CACHE.get(type);
    }

    public int getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
