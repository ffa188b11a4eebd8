/*
 * Separates one-to-one trial courses (1) from one-to-one full-price courses (2); desc holds the
 * display label, and get turns a stored code back into a constant.
 */
package cn.mirevo.crm.sal.book.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 课程类型：1-1对1试听课，2-1对1正价课
 */
public enum CourseTypeEnum {

    @SuppressWarnings("checkstyle:MissingJavadocMethod")
    TRAIL_COURSE(1, "1对1试听课"),
    NORMAL_PRICE_COURSE(2, "1对1正价课"),
    ;

    private final int value;
    private final String desc;

    private static final Map<Integer, CourseTypeEnum> CACHE;

    static {
        // Filled from values() after every constant exists, so both codes are present before get
        // can be called.
        CACHE = new HashMap<>();
        for (CourseTypeEnum item : values()) {
            CACHE.put(item.getValue(), item);
        }
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    CourseTypeEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    /**
     * Returns null for any code other than 1 or 2.
     */
    public static CourseTypeEnum get(int status){
        return CACHE.get(status);
    }
}
