/*
 * Combines child expressions with short-circuit OR over the same context map, stopping at the
 * first child that matches.
 */
package cn.mirevo.crm.sal.conf.service.dto.expression;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 或：至少一个子表达式满足（没有子表达式时不满足）
 */
public class OrExpression implements Expression {

    /**
     * “或”不是单个字段的操作符，用 -2 表示
     */
    private static final int OP = -2;

    private final List<Expression> expressions;

    public OrExpression(List<Expression> expressions) {
        // A null list is stored as an empty list, so interpret returns false rather than failing.
        this.expressions = expressions == null ? Collections.emptyList() : expressions;
    }

    @Override
    public boolean interpret(Map<String, Object> context) {
        for (Expression expression : expressions) {
            if (expression.interpret(context)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getOp() {
        return OP;
    }
}
