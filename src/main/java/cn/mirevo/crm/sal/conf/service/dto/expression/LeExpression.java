/*
 * Matches when the context field is less than or equal to the configured value under
 * ExpressionContext.compare, which orders numbers, numeric strings, dates and timestamps; a
 * missing or incomparable field never matches.
 */
package cn.mirevo.crm.sal.conf.service.dto.expression;

import cn.mirevo.crm.common.enums.ExpressionOp;

import java.util.Map;

import lombok.Builder;

/**
 * 小于等于：字段值（数字或日期）小于等于 value，不可比较时不满足
 */
@Builder
public class LeExpression implements Expression {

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
        Integer result = ExpressionContext.compare(ExpressionContext.fieldValue(context, fieldName), value);
        return result != null && result <= 0;
    }

    @Override
    public int getOp() {
        return ExpressionOp.LE.getOp();
    }
}
