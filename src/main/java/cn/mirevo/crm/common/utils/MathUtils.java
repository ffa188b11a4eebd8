/*
 * Holds a static percentage helper.
 */
package cn.mirevo.crm.common.utils;

import java.math.BigDecimal;

public class MathUtils {
    private MathUtils() {
    }

    /**
     * Returns num as a percentage of totalNum with two decimals, rounded half-up; a null num, or a
     * null or zero total, gives 0.00.
     */
    public static BigDecimal getPercentageP(Long num, Long totalNum) {
        BigDecimal percentage = BigDecimal.ZERO.setScale(2);
        if (totalNum != null && totalNum != 0 && num != null) {
            percentage = new BigDecimal(num * 100).divide(new BigDecimal(totalNum), 2, BigDecimal.ROUND_HALF_UP);
        }
        return percentage;
    }
}
