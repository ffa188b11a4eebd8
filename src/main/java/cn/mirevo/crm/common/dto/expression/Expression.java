/*
 * Defines a condition that is checked against a map of named values and that reports its operation
 * code.
 */
package cn.mirevo.crm.common.dto.expression;

import java.util.Map;

public interface Expression {

    /**
     * 操作解释器方法
     */
    boolean interpret(Map<String, Object> context);

    /**
     * 返回该判定的操作
     */
    int getOp();
}
