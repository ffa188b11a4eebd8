/*
 * Operator codes 0 to 10 for rule expressions, read through getOp; it has no reverse lookup from a
 * code.
 */
package cn.mirevo.crm.common.enums;

/**
 * 规则表达式的操作符
 */
public enum ExpressionOp {

    EQ(0, "等于"),
    NE(1, "不等于"),
    GT(2, "大于"),
    GE(3, "大于等于"),
    LT(4, "小于"),
    LE(5, "小于等于"),
    IS_NULL(6, "为空"),
    NOT_NULL(7, "不为空"),
    CONTAINS_ANY(8, "包含任意"),
    CONTAINS_ALL(9, "包含全部"),
    NOT_CONTAIN(10, "不包含"),
    ;

    private final int op;
    private final String desc;

    ExpressionOp(int op, String desc) {
        this.op = op;
        this.desc = desc;
    }

    public int getOp() {
        return op;
    }
}
