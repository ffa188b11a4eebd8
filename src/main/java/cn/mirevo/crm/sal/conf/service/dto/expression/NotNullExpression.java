/*
 * Matches when the context field is non-empty by ExpressionContext.isEmpty, so a missing key,
 * blank string or empty collection, map or array fails it.
 */
package cn.mirevo.crm.sal.conf.service.dto.expression;

import cn.mirevo.crm.common.enums.ExpressionOp;

import java.util.Map;

import lombok.Builder;

/**
 * 不为空：为空 的否定
 */
@Builder
public class NotNullExpression implements Expression {

    /**
     * 字段名
     */
    private final String fieldName;

    @Override
    public boolean interpret(Map<String, Object> context) {
        return !ExpressionContext.isEmpty(ExpressionContext.fieldValue(context, fieldName));
    }

    @Override
    public int getOp() {
        return ExpressionOp.NOT_NULL.getOp();
    }
}
