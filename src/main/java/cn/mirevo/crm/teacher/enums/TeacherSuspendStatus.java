/*
 * Enumerates four states under codes 0 to 3, each with a Chinese label; the static block fills
 * CACHE after all four constants exist, so getByType works from first use.
 */
package cn.mirevo.crm.teacher.enums;

import java.util.HashMap;
import java.util.Map;

public enum TeacherSuspendStatus {

    AUDITING(0, "审核中"),
    NORMAL(1, "正常"),
    SUSPENDED(2, "封停"),
    OFFLINE(3, "下线");

    private final int type;
    private final String desc;

    private static final Map<Integer, TeacherSuspendStatus> CACHE;

    static {
        Map<Integer, TeacherSuspendStatus> map = new HashMap<>();
        for (TeacherSuspendStatus e : TeacherSuspendStatus.values()) {
            map.put(e.type, e);
        }
        CACHE = map;
    }

    TeacherSuspendStatus(int type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    /**
     * Codes outside 0 to 3 return null; for example, getByType(2) returns SUSPENDED.
     */
    public static TeacherSuspendStatus getByType(int type) {
        return CACHE.get(type);
    }

    public int getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
