/** Stand-in for the maker's SCRM automatic tag type (com.kuaike.scrm), written from how this code uses it. */
package com.kuaike.scrm.common.enums;

/**
 * 自动打标签类型
 */
public enum TagAutoType {

    /** 按客户业务信息自动打标签 */
    CUSTOMER_BUSINESS_INFO(1),
    ;

    private final int value;

    TagAutoType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
