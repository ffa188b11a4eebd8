/** Stand-in for the maker's SCRM system channels (com.kuaike.scrm), written from how this code uses it. */
package com.kuaike.scrm.common.enums;

/**
 * 系统内置渠道，code 为渠道编号（num）
 */
public enum SysChannelEnum {

    /** 订单中心 */
    ORDER_CENTER("order_center"),
    ;

    private final String code;

    SysChannelEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
