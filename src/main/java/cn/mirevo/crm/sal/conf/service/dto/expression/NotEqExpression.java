/*
 * Negates EqExpression for the same field and value; since an empty rule value makes EqExpression
 * test for an empty field, this then matches only a non-empty field.
 */
package cn.mirevo.crm.sal.conf.service.dto.expression;

import cn.mirevo.crm.common.enums.ExpressionOp;

import java.util.Map;

import lombok.Builder;

/**
 * 不等于：等于 的否定
 */
@Builder
public class NotEqExpression implements Expression {

    /**
     * 字段名
     */
    private final String fieldName;

    /**
     * 比较的值
     */
    private final Object value;

    @Override
    public boolean interpret(Map<String, Object> context) {
        return !EqExpression.builder().fieldName(fieldName).value(value).build().interpret(context);
    }

    @Override
    public int getOp() {
        return ExpressionOp.NE.getOp();
    }
}
