/*
 * Enumerates three user order modes, each carrying a lowercase string value that getMode returns.
 */
package cn.mirevo.crm.jyxb.enums;

/**
 * 用户订单模式
 */
public enum UserOrderMode {


    BUYER_SELLER("buyer_seller"),

    BOTH("both"),

    NONE("none");

    private String mode;

    UserOrderMode(String mode) {
        this.mode = mode;
    }

    public String getMode() {
        return mode;
    }
}
