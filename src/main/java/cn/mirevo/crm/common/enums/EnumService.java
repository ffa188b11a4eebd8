package cn.mirevo.crm.common.enums;

/**
 * 带数值和描述的枚举
 */
public interface EnumService {

    /**
     * 枚举值
     */
    int getValue();

    /**
     * 枚举描述
     */
    String getDesc();
}
