/*
 * String keys that name groups of table columns, arranged in sections by the query screen each
 * belongs to.
 */
package cn.mirevo.crm.common.constants;

/**
 * 表格列数据分组
 */
public final class TableGroupConstants {

    /**
     * The private constructor keeps this a holder of static constants only, so no instance is ever
     * created.
     */
    private TableGroupConstants() {
    }

    //================= 报名人线索 =================
    /** 客户信息 */
    public static final String CUSTOMER_INFO = "customerInfo";
    /** 资源信息 */
    public static final String RESOURCE_INFO = "resourceInfo";
    /** 公众号渠道信息 */
    public static final String WX_CHANNEL = "wxChannel";
    /** 绑定信息 */
    public static final String BIND_INFO = "bindInfo";
    /** 跟进记录 */
    public static final String FOLLOW_RECORD = "followRecord";
    /** 跟进统计 */
    public static final String FOLLOW_STATISTICS = "followStatistics";
    /** 客户标签 */
    public static final String CUSTOMER_TAGS = "customerTags";

    // ============== 申博查询 =====================
    /** 业务信息 */
    public static final String BUSINESS_INFO = "businessInfo";

    // ============= 订单查询 ===================
    /** 订单信息 */
    public static final String ORDER_INFO = "orderInfo";
}
