/*
 * Labels four kinds of constant data (grade, subject, student source, teacher source) with integer
 * codes 1 to 4. A map built at class load resolves a code to its kind and also supplies the set of
 * known codes.
 */
package cn.mirevo.crm.common.enums;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public enum JYXBConstantType {
    GRADE(1, "年级"),
    SUBJECT(2, "科目"),
    STU_SOURCE(3, "学生来源"),
    TEA_SOURCE(4, "老师来源"),
    ;
    private final int type;
    private final String desc;
    private static final Map<Integer, JYXBConstantType> CACHE;
    static {
        Map<Integer, JYXBConstantType> map = new HashMap<>();
        for (JYXBConstantType e : JYXBConstantType.values()) {
            map.put(e.type, e);
        }
        CACHE = map;
    }

    JYXBConstantType(int type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    /**
     * Returns null for any code outside the map, for example getByType(5).
     */
    public static JYXBConstantType getByType(int type) {
        return CACHE.get(type);
    }

    /**
     * Hands back the cache's own key set view of {1, 2, 3, 4}, not a copy, so callers must not
     * remove from it.
     */
    public static Set<Integer> getTypes() {
        return CACHE.keySet();
    }

    public int getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
