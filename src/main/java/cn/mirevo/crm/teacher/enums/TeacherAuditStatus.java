/*
 * Lists teacher audit outcomes under codes 0 to 2, the same codes described on the status field of
 * SuspendListResp, and turns a code back into a constant through CACHE.
 */
package cn.mirevo.crm.teacher.enums;

import java.util.HashMap;
import java.util.Map;

public enum TeacherAuditStatus {

    WAIT_AUDIT(0, "待审核"),
    AUDIT_PASS(1, "审核通过"),
    AUDIT_NOT_PASS(2, "审核不通过");

    private final int type;
    private final String desc;

    private static final Map<Integer, TeacherAuditStatus> CACHE;

    static {
        Map<Integer, TeacherAuditStatus> map = new HashMap<>();
        for (TeacherAuditStatus e : TeacherAuditStatus.values()) {
            map.put(e.type, e);
        }
        CACHE = map;
    }

    TeacherAuditStatus(int type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    /**
     * getByType(2) yields AUDIT_NOT_PASS; unknown codes yield null, so a caller that dereferences
     * the result needs its own check.
     */
    public static TeacherAuditStatus getByType(int type) {
        return CACHE.get(type);
    }

    public int getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
