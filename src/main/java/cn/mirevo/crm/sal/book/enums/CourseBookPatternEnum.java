/*
 * Defines the two booking patterns, a single booking (1) and a recurring booking (2), with a
 * static map that turns a stored code into its constant.
 */
package cn.mirevo.crm.sal.book.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 约课模式：1-单词约课，2-循环约课
 */
public enum CourseBookPatternEnum {

    @SuppressWarnings("checkstyle:MissingJavadocMethod")
    SINGLE(1, "单词约课"),
    MULTI(2, "循环约课"),
            ;

    /**
     * The integer code that get uses as its map key.
     */
    private final int value;
    private final String desc;

    private static final Map<Integer, CourseBookPatternEnum> CACHE;

    static {
        CACHE = new HashMap<>();
        for (CourseBookPatternEnum item : values()) {
            CACHE.put(item.getValue(), item);
        }
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    CourseBookPatternEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    /**
     * Any code other than 1 or 2, including 0, yields null rather than an exception.
     */
    public static CourseBookPatternEnum get(int status){
        return CACHE.get(status);
    }
}
