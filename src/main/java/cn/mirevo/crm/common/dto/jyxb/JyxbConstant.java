/*
 * Constant holder whose private constructor stops instantiation; read its value statically.
 */
package cn.mirevo.crm.common.dto.jyxb;

/**
 * 家有学霸常量
 */
public final class JyxbConstant {

    private JyxbConstant() {
    }

    /**
     * 学生充值核销开始时间（秒，2022-01-01 00:00:00 +08:00），之后创建的充值明细才有核销记录
     */
    public static final int STU_WRITE_OFF_STAR_TIME = 1640966400;
}
