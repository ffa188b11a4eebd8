/*
 * Tests whether a context field's value contains every given value, using ExpressionContext to
 * read the field, split it into elements and compare them.
 */
package cn.mirevo.crm.sal.conf.service.dto.expression;

import cn.mirevo.crm.common.enums.ExpressionOp;
import java.util.List;
import java.util.Map;

import lombok.Builder;

/**
 * 包含全部：values 中的每个值都在字段的取值中
 */
@Builder
public class ContainAllExpression implements Expression {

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
        List<Object> elements = ExpressionContext.elements(ExpressionContext.fieldValue(context, fieldName));
        for (Object expected : values) {
            // Null expected values are skipped, so a values list holding only nulls matches any
            // field, even an empty one.
            if (expected == null) {
                continue;
            }
            // For example, field [a, b] with values [a, c] fails at c.
            if (elements.stream().noneMatch(element -> ExpressionContext.valueEquals(element, expected))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int getOp() {
        return ExpressionOp.CONTAINS_ALL.getOp();
    }
}
