/*
 * Maps integer status codes of a trade-number record to constants, and a nested type does the same
 * for how a refund was handled; both lookups fall back to an UNKNOWN constant instead of returning
 * null.
 */
package cn.mirevo.crm.sal.performance.enums;

public enum RecordTradeNoStatusEnum {
    FAIL(-1, "失败"),
    SUCCESS(1, "成功"),
    PROCESSING(0, "提现中"),
    /**
     * Sentinel returned by typeof for null or unmatched codes, so callers can use the result
     * without a null check.
     */
    UNKNOWN(-100, "未知"),
    ;

    private Integer code;
    private String desc;

    RecordTradeNoStatusEnum(Integer code, String desc){
        this.code = code;
        this.desc = desc;
    }

    public static RecordTradeNoStatusEnum typeof(Integer code) {
        if (null == code) {
            return UNKNOWN;
        }

        for (RecordTradeNoStatusEnum type : values()) {
            if (type.code == code) {
                return type;
            }
        }

        return UNKNOWN;
    }

    public Integer getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Refund handling mode; its UNKNOWN uses code 0, unlike the outer -100.
     */
    public enum HandleType {
        MANUAL(1, "手工退款"),
        ORIGINAL_ROAD(2, "原路退回"),
        UNKNOWN(0, "未知");

        private Integer code;
        private String desc;

        HandleType(Integer code, String desc){
            this.code = code;
            this.desc = desc;
        }

        /**
         * Same fallback rule as the outer typeof.
         */
        public static HandleType typeof(Integer cashType) {
            if (null == cashType) {
                return UNKNOWN;
            }

            for (HandleType handleType : values()) {
                if (handleType.code == cashType) {
                    return handleType;
                }
            }

            return UNKNOWN;
        }

        public Integer getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }
    }
}
