/*
 * Tests whether any element of a context field's value equals any given value, using
 * ExpressionContext to read, split and compare.
 */
package cn.mirevo.crm.sal.conf.service.dto.expression;

import cn.mirevo.crm.common.enums.ExpressionOp;
import java.util.List;
import java.util.Map;

import lombok.Builder;

/**
 * 包含任意：字段的取值中至少有一个在 values 里
 */
@Builder
public class ContainAnyExpression implements Expression {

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
        // A null or empty values list never matches.
        if (values == null || values.isEmpty()) {
            return false;
        }
        // Returns on the first matching pair, so field [a, b] with values [c, b] matches at b; if
        // the field yields no elements, the result is false.
        for (Object element : ExpressionContext.elements(ExpressionContext.fieldValue(context, fieldName))) {
            for (Object expected : values) {
                if (ExpressionContext.valueEquals(element, expected)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int getOp() {
        return ExpressionOp.CONTAINS_ANY.getOp();
    }
}
