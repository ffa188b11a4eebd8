/*
 * Distinguishes two kinds of teacher audit by codes 1 and 2, each with a Chinese label, and
 * resolves a code to its constant through a map filled at class load.
 */
package cn.mirevo.crm.teacher.enums;

import java.util.HashMap;
import java.util.Map;

public enum TeacherAuditType {

    QUALIFICATION(1, "资质"),
    ONLINE(2, "在线辅导");

    private final int type;
    private final String desc;

    private static final Map<Integer, TeacherAuditType> CACHE;

    static {
        Map<Integer, TeacherAuditType> map = new HashMap<>();
        for (TeacherAuditType e : TeacherAuditType.values()) {
            map.put(e.type, e);
        }
        CACHE = map;
    }

    TeacherAuditType(int type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    /**
     * Code 0 has no constant here, so it returns null like any other unknown value.
     */
    public static TeacherAuditType getByType(int type) {
        return CACHE.get(type);
    }

    public int getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
