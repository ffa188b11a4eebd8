/** Stand-in for the maker's common error codes (com.kuaike.common), written from how this code uses them. */
package com.kuaike.common.errorcode;

/**
 * 通用错误码
 */
public enum CommonErrorCode {

    PARAM_ERROR(400, "参数错误"),
    BUSINESS_ERROR(500, "业务错误"),
    ;

    private final int code;
    private final String desc;

    CommonErrorCode(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
