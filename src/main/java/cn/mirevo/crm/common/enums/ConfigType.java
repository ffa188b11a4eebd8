/*
 * Field category codes: 0 for base and 1 for business, the same codes LeadsConfDto.configType
 * uses.
 */
package cn.mirevo.crm.common.enums;

/**
 * 线索字段配置类型（leads_config 的 config_type）
 */
public enum ConfigType {

    BASE(0, "基础字段"),
    BUSINESS(1, "业务字段"),
    ;

    private final int value;
    private final String desc;

    ConfigType(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }
}
