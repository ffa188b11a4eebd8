/*
 * Lists the reasons a course was missed, each with an integer code and a description, and resolves
 * a code back to its constant through a map built once when the enum class loads.
 */
package cn.mirevo.crm.sal.book.enums;

import java.util.HashMap;
import java.util.Map;

public enum AbsentCourseReasonEnum {
    @SuppressWarnings("checkstyle:MissingJavadocMethod")
    TEACHER_CHANGE_TIME(1, "老师临时更换时间"),
    STUDENT_CANCELED(2, "学生临时取消"),
    CHANGED_TEACHER(3, "更换老师"),
    TEACHER_ABSENT_COURSE(4, "老师无故缺课"),
    STUDENT_ABSENT_COURSE(5, "学生无故缺课"),
    OTHER(6, "其他")
    ;

    private final int value;
    private final String desc;

    /**
     * Keyed by getValue(), so each of the six codes maps to exactly one constant.
     */
    private static final Map<Integer, AbsentCourseReasonEnum> CACHE;

    static {
        // Enum constants are created before this static block runs, so values() already holds
        // every constant here.
        CACHE = new HashMap<>();
        for (AbsentCourseReasonEnum item : values()) {
            CACHE.put(item.getValue(), item);
        }
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    AbsentCourseReasonEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    /**
     * A single map read: any code outside 1 to 6, such as 0, returns null rather than throwing, so
     * callers must check the result.
     */
    public static AbsentCourseReasonEnum get(int status){
        return CACHE.get(status);
    }

}
