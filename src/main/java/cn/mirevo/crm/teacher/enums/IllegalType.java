/*
 * Enumerates violation categories by integer code 1 to 5, each with a Chinese label, and resolves
 * a code back to its constant through a lookup map built once at class load.
 */
package cn.mirevo.crm.teacher.enums;

import java.util.HashMap;
import java.util.Map;

public enum IllegalType {

    TRUANCY(1, "旷课"),
    LATE_ARRIVAL_EARLY_LEAVE(2, "迟到或早退"),
    BAD_ATTITUDE(3, "态度恶劣"),
    INAPPROPRIATE_LANGUAGE(4, "言语不当"),
    PRIVATE_DEAL(5, "私下交易");

    private final int type;
    private final String desc;

    private static final Map<Integer, IllegalType> CACHE;

    static {
        Map<Integer, IllegalType> map = new HashMap<>();
        for (IllegalType e : IllegalType.values()) {
            map.put(e.type, e);
        }
        CACHE = map;
    }

    IllegalType(int type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    /**
     * Code 0, or anything above 5, is absent from CACHE, so this returns null.
     */
    public static IllegalType getByType(int type) {
        return CACHE.get(type);
    }

    public int getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
