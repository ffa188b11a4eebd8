package cn.mirevo.crm.sal.imports.service;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * 线索导入用到的常量及公共校验
 */
public interface ImportConst {

    /**
     * 可导入的学历
     */
    List<String> EDUCATION = ImmutableList.of("小学", "初中", "高中", "中专", "大专", "本科", "硕士", "博士");

    /**
     * 校验字段长度，超长时抛出 IllegalArgumentException
     *
     * @param fieldName 字段名
     * @param value     字段值
     * @param maxLength 最大长度
     */
    default void checkLength(String fieldName, String value, int maxLength) {
        // A null value passes. Length counts UTF-16 chars, so with maxLength 10 an 11-char value
        // throws.
        if (value != null && value.length() > maxLength) {
            throw new IllegalArgumentException(String.format("%s长度不能超过%d", fieldName, maxLength));
        }
    }
}
