/*
 * Combines child expressions with logical AND and tests them in list order against the same
 * context map.
 */
package cn.mirevo.crm.sal.conf.service.dto.expression;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 且：所有子表达式都满足（没有子表达式时满足）
 */
public class AndExpression implements Expression {

    /**
     * “且”不是单个字段的操作符，用 -1 表示
     */
    private static final int OP = -1;

    /**
     * A null list is replaced by an empty one, so interpret returns true when there are no
     * children.
     */
    private final List<Expression> expressions;

    public AndExpression(List<Expression> expressions) {
        this.expressions = expressions == null ? Collections.emptyList() : expressions;
    }

    @Override
    public boolean interpret(Map<String, Object> context) {
        // Stops at the first false child, so the children after it are not evaluated.
        for (Expression expression : expressions) {
            if (!expression.interpret(context)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int getOp() {
        return OP;
    }
}
