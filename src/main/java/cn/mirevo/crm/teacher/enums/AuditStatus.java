/*
 * Maps the integer audit codes 0, 1 and 2 to enum constants and back, each constant carrying a
 * Chinese description.
 */
package cn.mirevo.crm.teacher.enums;

import java.util.HashMap;
import java.util.Map;

public enum AuditStatus {

    TRUANCY(0, "待审核"),
    LATE_ARRIVAL_EARLY_LEAVE(1, "审核通过"),
    BAD_ATTITUDE(2, "审核不通过");

    private final int type;
    private final String desc;

    private static final Map<Integer, AuditStatus> CACHE;

    static {
        Map<Integer, AuditStatus> map = new HashMap<>();
        for (AuditStatus e : AuditStatus.values()) {
            map.put(e.type, e);
        }
        CACHE = map;
    }

    AuditStatus(int type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    /**
     * Returns null rather than throwing for a code outside 0 to 2; for example, getByType(1)
     * yields LATE_ARRIVAL_EARLY_LEAVE.
     */
    public static AuditStatus getByType(int type) {
        return CACHE.get(type);
    }

    public int getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
