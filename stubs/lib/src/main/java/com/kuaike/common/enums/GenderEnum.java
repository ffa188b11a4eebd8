/** Stand-in for the maker's gender enum (com.kuaike.common), written from how this code uses it. */
package com.kuaike.common.enums;

/**
 * 性别（leads_lib.gender：1 男，2 女，0 未知）
 */
public enum GenderEnum {

    /** 男 */
    M(1),
    /** 女 */
    F(2),
    ;

    private final int value;

    GenderEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
