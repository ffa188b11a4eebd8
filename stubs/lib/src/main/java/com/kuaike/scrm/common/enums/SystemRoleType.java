/** Stand-in for the maker's SCRM system role type (com.kuaike.scrm), written from how this code uses it. */
package com.kuaike.scrm.common.enums;

/**
 * 系统角色类型
 */
public enum SystemRoleType {

    /** 系统管理员 */
    ADMIN(1),
    ;

    private final int value;

    SystemRoleType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
