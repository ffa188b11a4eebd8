/*
 * Lists how a skipped course is handled: reasonably explained (1), absence warning (2) or manually
 * linked to a course (3), with a map from code to constant built once when the class loads.
 */
package cn.mirevo.crm.sal.book.enums;

import java.util.HashMap;
import java.util.Map;

public enum SkipCourseTypeEnum {

    @SuppressWarnings("checkstyle:MissingJavadocMethod")
    REASON_EXPLAIN(1, "已合理解释"),
    /**
     * Declared before code 2, so the ordinal() and values() order differ from code order; use
     * getValue, not ordinal, for the stored code.
     */
    ASSOCIATE_COUESE(3, "手动关联课程"),
    SKIP_REMIND(2, "无故缺课警示"),

            ;

    private final int value;
    private final String desc;

    private static final Map<Integer, SkipCourseTypeEnum> CACHE;

    static {
        CACHE = new HashMap<>();
        for (SkipCourseTypeEnum item : values()) {
            CACHE.put(item.getValue(), item);
        }
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    SkipCourseTypeEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    /**
     * Looks up by code rather than declaration order, so get(3) returns ASSOCIATE_COUESE, and
     * unknown codes return null.
     */
    public static SkipCourseTypeEnum get(int status){
        return CACHE.get(status);
    }
}
