/*
 * Names who started a booking relationship, a system user (1), a student (2) or a teacher (3), and
 * maps integer codes to these constants through a cache built when the class loads.
 */
package cn.mirevo.crm.sal.book.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 约课关系发起人类型: 1-系统用户，2-学员，3-老师
 */
public enum InitiatorTypeEnum {
    @SuppressWarnings("checkstyle:MissingJavadocMethod")
    SYS_USER(1, "系统用户"),
    STUDENT(2, "学员"),
    TEACHER(3, "老师"),
    ;

    private final int value;
    private final String desc;

    private static final Map<Integer, InitiatorTypeEnum> CACHE;

    static {
        CACHE = new HashMap<>();
        for (InitiatorTypeEnum item : values()) {
            CACHE.put(item.getValue(), item);
        }
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    InitiatorTypeEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    /**
     * Returns null for codes outside 1 to 3, so the caller must handle an unrecognised initiator
     * code.
     */
    public static InitiatorTypeEnum get(int status){
        return CACHE.get(status);
    }
}
