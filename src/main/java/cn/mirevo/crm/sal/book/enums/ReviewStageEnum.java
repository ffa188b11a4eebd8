/*
 * Tracks the review stage of a booking: no review needed (0), in review (1), approved (2) and
 * rejected (3); get converts a stored code back into its stage.
 */
package cn.mirevo.crm.sal.book.enums;

import java.util.HashMap;
import java.util.Map;

public enum ReviewStageEnum {

    /**
     * Codes start at 0 here, unlike the other enums in this package, so 0 is a valid stage and
     * maps to NO_REVIEW.
     */
    @SuppressWarnings("checkstyle:MissingJavadocMethod")
    NO_REVIEW(0, "不需要审核"),
    REVUEWING(1, "审核中"),
    PASS(2, "审核通过"),
    REJECT(3, "审核驳回"),
    ;
    private final int value;
    private final String desc;

    private static final Map<Integer, ReviewStageEnum> CACHE;

    static {
        CACHE = new HashMap<>(4);
        for (ReviewStageEnum item : values()) {
            CACHE.put(item.getValue(), item);
        }
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    ReviewStageEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    /**
     * Any code outside 0 to 3 returns null.
     */
    public static ReviewStageEnum get(int status){
        return CACHE.get(status);
    }

}
