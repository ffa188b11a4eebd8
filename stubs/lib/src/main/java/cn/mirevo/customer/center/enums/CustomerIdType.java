/** Stand-in for the maker's customer center (cn.mirevo.customer.center): kinds of ids a customer is known by; written from how this code uses it. */
package cn.mirevo.customer.center.enums;

/**
 * 客户的身份id类型（customer_identity.id_type）
 */
public enum CustomerIdType {

    /**
     * 企微联系人id
     */
    WEWORK_CONTACT_ID(1, "企微联系人id"),
    /**
     * 公众号openid
     */
    OFFICIAL_ACCOUNT_OPENID(2, "公众号openid"),
    /**
     * 小程序openid
     */
    MINI_PROGRAM_OPENID(3, "小程序openid"),
    /**
     * 企微联系人openid
     */
    WEWORK_CONTACT_OPEN_ID(4, "企微联系人openid"),
    ;

    private final int value;
    private final String desc;

    CustomerIdType(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }
}
