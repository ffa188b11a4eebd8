/*
 * Negates a ContainAnyExpression built from the same field name and values, rebuilt on each
 * interpret call, so its result is always the opposite of that expression's for the same context.
 */
package cn.mirevo.crm.sal.conf.service.dto.expression;

import cn.mirevo.crm.common.enums.ExpressionOp;
import java.util.List;
import java.util.Map;

import lombok.Builder;

/**
 * 不包含：字段的取值都不在 values 里（字段为空时满足）
 */
@Builder
public class NotContainExpression implements Expression {

    /**
     * 字段名
     */
    private final String fieldName;

    /**
     * 比较的一组值
     */
    private final List<?> values;

    @Override
    public boolean interpret(Map<String, Object> context) {
        return !ContainAnyExpression.builder().fieldName(fieldName).values(values).build().interpret(context);
    }

    @Override
    public int getOp() {
        return ExpressionOp.NOT_CONTAIN.getOp();
    }
}
