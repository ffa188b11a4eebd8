/*
 * Codes the three kinds of online-tutoring audit item from 0 to 2, each with a Chinese label, and
 * maps a code back to its constant through CACHE.
 */
package cn.mirevo.crm.teacher.enums;

import java.util.HashMap;
import java.util.Map;

public enum TeacherOnlineTeachAuditType {

    //选择
    MULTIPLE_CHOICE(0, "选择"),

    //试讲
    TRIAL_LESSON(1, "试讲"),

    //培训题
    TRAINING(2, "培训题");

    private final int type;
    private final String desc;

    private static final Map<Integer, TeacherOnlineTeachAuditType> CACHE;

    static {
        Map<Integer, TeacherOnlineTeachAuditType> map = new HashMap<>();
        for (TeacherOnlineTeachAuditType e : TeacherOnlineTeachAuditType.values()) {
            map.put(e.type, e);
        }
        CACHE = map;
    }

    TeacherOnlineTeachAuditType(int type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    /**
     * Because the codes start at 0, an int left at its default of 0 resolves to MULTIPLE_CHOICE
     * rather than null; codes above 2 give null.
     */
    public static TeacherOnlineTeachAuditType getByType(int type) {
        return CACHE.get(type);
    }

    public int getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
