/*
 * Pairs two integer codes, 0 and 1, with their constants and Chinese labels; a static HashMap
 * built when the class loads answers reverse lookups from a code.
 */
package cn.mirevo.crm.teacher.enums;

import java.util.HashMap;
import java.util.Map;

public enum RemarkStatus {

    VALID(0, "无效"),
    INVALID(1, "有效");

    private final int type;
    private final String desc;

    private static final Map<Integer, RemarkStatus> CACHE;

    static {
        Map<Integer, RemarkStatus> map = new HashMap<>();
        for (RemarkStatus e : RemarkStatus.values()) {
            map.put(e.type, e);
        }
        CACHE = map;
    }

    RemarkStatus(int type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    /**
     * Any code other than 0 or 1 gives null.
     */
    public static RemarkStatus getByType(int type) {
        return CACHE.get(type);
    }

    public int getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
