/*
 * Numbers each bind, release, transfer, allocation and import action and implements EnumService
 * for value and text. Values run 1 to 13, then 25 to 29 for the JYXB_ constants.
 */
package cn.mirevo.crm.common.enums;

/**
 * 线索绑定/释放的操作类型（客户动态 op、leads_transfer_log 的 operate_type）。
 * 取值与 {@link JyxbOperatorType}（16~24）同处一个空间，不能重复。
 */
public enum OperatorType implements EnumService {

    BINDING(1, "主动绑定"),
    RELEASE(2, "主动释放"),
    TRANSFER_BINDING(3, "转移绑定"),
    TRANSFER_RELEASE(4, "转移释放"),
    UNBINDING(5, "解绑"),
    ALLOC(6, "系统分配"),
    SHUFFLE_ALLOC(7, "客服分配"),
    SYSTEM_RELEASE(8, "系统释放"),
    BATCH_IMPORT(9, "批量导入"),
    SINGLE_TYPE_IN(10, "客户录入"),
    TEMP_TO_PRIVATE(11, "临时库转私有库"),
    TO_CONTRACT(12, "转入成交库"),
    API(13, "系统对接"),

    /**
     * No lookup map is built here, so nothing at class load checks that the numbers are unique. A
     * new constant must take a number outside both ranges.
     */
    JYXB_TRANSFER(25, "家有学霸转移"),
    JYXB_RELEASE(26, "家有学霸释放"),
    JYXB_BINDING(27, "家有学霸绑定"),
    JYXB_SYS_ALLOC(28, "家有学霸系统分配"),
    JYXB_CUSTOMER_ALLOC(29, "家有学霸客户分配"),
    ;

    private final int value;
    private final String desc;

    OperatorType(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String getDesc() {
        return desc;
    }
}
