/*
 * Two import template kinds, lead import as 0 and customer-info update as 1, read through
 * getValue.
 */
package cn.mirevo.crm.common.enums;

/**
 * 导入模板类型（import_template 的 template_type）
 */
public enum TemplateTypeEnum {

    LEADS_IMPORT(0, "线索导入"),
    CUSTOMER_UPDATE(1, "客户信息更新"),
    ;

    private final int value;
    private final String desc;

    TemplateTypeEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }
}
