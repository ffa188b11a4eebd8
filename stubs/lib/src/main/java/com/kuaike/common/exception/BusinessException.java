/** Stand-in for the maker's business exception (com.kuaike.common), written from how this code uses it. */
package com.kuaike.common.exception;

import com.kuaike.common.errorcode.CommonErrorCode;

/**
 * 业务异常：错误码 + 提示信息
 */
public class BusinessException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final CommonErrorCode errorCode;

    public BusinessException(CommonErrorCode errorCode, String message) {
        super(message != null ? message : (errorCode != null ? errorCode.getDesc() : null));
        this.errorCode = errorCode;
    }

    public CommonErrorCode getErrorCode() {
        return errorCode;
    }
}
