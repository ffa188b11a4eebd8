/*
 * Distinguishes booking immediately (1) from leaving a course to be scheduled later (2), and
 * resolves stored codes through a map filled once in the static initializer.
 */
package cn.mirevo.crm.sal.book.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 约课类型：1-立即约课，2-待排课
 */
public enum CourseBookTypeEnum {

    @SuppressWarnings("checkstyle:MissingJavadocMethod")
    RIGHT_NOW(1, "立即约课"),
    TO_BOOK(2, "待排课"),
            ;

    private final int value;
    private final String desc;

    private static final Map<Integer, CourseBookTypeEnum> CACHE;

    static {
        CACHE = new HashMap<>();
        for (CourseBookTypeEnum item : values()) {
            CACHE.put(item.getValue(), item);
        }
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    CourseBookTypeEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    /**
     * A single map read, so a code with no matching constant, for example 3, returns null.
     */
    public static CourseBookTypeEnum get(int status){
        return CACHE.get(status);
    }
}
