/*
 * Two processing entry points for raw leads, import as 0 and customer-service allocation as 1,
 * read through getType.
 */
package cn.mirevo.crm.common.enums;

/**
 * 原始线索的处理入口（raw_leads_lib 的 process_source）
 */
public enum RawLeadsProcessSource {

    IMPORT(0, "导入"),
    CUSTOMER_ALLOC(1, "客服分配"),
    ;

    private final int value;
    private final String desc;

    RawLeadsProcessSource(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getType() {
        return value;
    }
}
