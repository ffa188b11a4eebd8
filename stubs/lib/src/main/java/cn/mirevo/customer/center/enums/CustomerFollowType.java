/** Stand-in for the maker's customer center (cn.mirevo.customer.center): types of follow records; written from how this code uses it. */
package cn.mirevo.customer.center.enums;

/**
 * 客户跟进记录类型（follow_record.follow_type）
 */
public enum CustomerFollowType {

    /**
     * 销售跟进
     */
    USER_FOLLOW(1, "销售跟进"),
    /**
     * 修改跟进记录
     */
    MOD_FOLLOW(2, "修改跟进记录"),
    /**
     * 修改客户资料
     */
    MOD_CUSTOMER(3, "修改客户资料"),
    /**
     * 修改客户阶段
     */
    MOD_STAGE(4, "修改客户阶段"),
    /**
     * 修改客户标签
     */
    MOD_TAG(5, "修改客户标签"),
    /**
     * 线索刷新
     */
    LEADS_REFRESH(7, "线索刷新"),
    /**
     * 线索绑定、释放（家有学霸按 8 查询分配记录）
     */
    LEADS_BIND_OR_RELEASE(8, "线索绑定释放"),
    ;

    private final int value;
    private final String desc;

    CustomerFollowType(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }
}
