/*
 * Pairs each charge kind (other, first charge, renewal) with an integer code and a label, and
 * builds a code-to-constant map once when the class loads so a stored code can be turned back into
 * its constant.
 */
package cn.mirevo.crm.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum ChargeType {
    OTHER(0, "其他"),
    FIRST_CHARGE(1, "首充"),
    CHAEGE(2,"续费")
    ;
    private Integer type;
    private String desc;
    private static final Map<Integer, ChargeType> CACHE;
    public Integer getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
    static {
        Map<Integer, ChargeType> map = new HashMap<Integer, ChargeType>();
        for (ChargeType e : ChargeType.values()) {
            map.put(e.type, e);
        }
        CACHE = map;
    }
    ChargeType(Integer type, String desc) {
        this.type = type;
        this.desc = desc;
    }
    /**
     * The int is boxed to an Integer key, so get(1) yields FIRST_CHARGE, while any code without a
     * constant, such as get(3), yields null and callers must check for it.
     */
    public static ChargeType get(int type) {
        return CACHE.get(type);
    }
}
