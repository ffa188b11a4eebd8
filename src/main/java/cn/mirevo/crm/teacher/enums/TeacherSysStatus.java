/*
 * Holds a teacher's system-level record state under codes 0 to 2 with Chinese labels, and resolves
 * a code to its constant through a HashMap built once at class load.
 */
package cn.mirevo.crm.teacher.enums;

import java.util.HashMap;
import java.util.Map;

public enum TeacherSysStatus {

    NORMAL(0, "正常"),
    DELETE(1, "已删除"),
    FORBID(2, "已禁止");

    private final int type;
    private final String desc;

    private static final Map<Integer, TeacherSysStatus> CACHE;

    static {
        Map<Integer, TeacherSysStatus> map = new HashMap<>();
        for (TeacherSysStatus e : TeacherSysStatus.values()) {
            map.put(e.type, e);
        }
        CACHE = map;
    }

    TeacherSysStatus(int type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    /**
     * getByType(1) returns DELETE; codes outside 0 to 2 return null.
     */
    public static TeacherSysStatus getByType(int type) {
        return CACHE.get(type);
    }

    public int getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
