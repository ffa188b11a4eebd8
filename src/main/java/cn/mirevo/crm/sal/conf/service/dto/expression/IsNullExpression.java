/*
 * Matches when the context field is empty by ExpressionContext.isEmpty: missing, null, blank text,
 * or an empty collection, map or array; a missing key counts the same as null.
 */
package cn.mirevo.crm.sal.conf.service.dto.expression;

import cn.mirevo.crm.common.enums.ExpressionOp;

import java.util.Map;

import lombok.Builder;

/**
 * 为空：字段值为 null、空白字符串或空集合
 */
@Builder
public class IsNullExpression implements Expression {

    /**
     * 字段名
     */
    private final String fieldName;

    @Override
    public boolean interpret(Map<String, Object> context) {
        return ExpressionContext.isEmpty(ExpressionContext.fieldValue(context, fieldName));
    }

    @Override
    public int getOp() {
        return ExpressionOp.IS_NULL.getOp();
    }
}
