/*
 * Matches when the context field equals the configured value, or any element of a collection or
 * array field does, using ExpressionContext's number, date and string rules.
 */
package cn.mirevo.crm.sal.conf.service.dto.expression;

import cn.mirevo.crm.common.enums.ExpressionOp;

import java.util.Map;

import lombok.Builder;

/**
 * 等于：字段值等于 value（集合字段含有 value）；value 为空时字段为空才满足
 */
@Builder
public class EqExpression implements Expression {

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
        Object fieldValue = ExpressionContext.fieldValue(context, fieldName);
        // An empty rule value means the rule asks for an empty field, so equality is not tried at
        // all.
        if (ExpressionContext.isEmpty(value)) {
            return ExpressionContext.isEmpty(fieldValue);
        }
        return ExpressionContext.anyEquals(fieldValue, value);
    }

    @Override
    public int getOp() {
        return ExpressionOp.EQ.getOp();
    }
}
