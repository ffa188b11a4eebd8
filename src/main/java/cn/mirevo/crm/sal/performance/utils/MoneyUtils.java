/*
 * Converts money between yuan and fen, and adds, subtracts, multiplies or divides two values given
 * as boxed numbers, strings or any object. Each arithmetic helper treats null as zero, parses each
 * operand's toString into a BigDecimal and converts the result back to double only at the end.
 */
package cn.mirevo.crm.sal.performance.utils;

import java.math.BigDecimal;
import java.math.MathContext;

public class MoneyUtils {

    /**
     * 元 to 分
     */
    public static long yuan2Fen(Double yuan) {
        // Null means no amount, so it gives 0 fen rather than a NullPointerException from
        // unboxing.
        if (yuan == null) {
            return 0;
        }
        // Rounds to the nearest whole fen, so 1.5 yuan becomes 150.
        long fen = Math.round(yuan * 100);
        return fen;
    }

    /**
     * 分 to 元
     */
    public static double fen2Yuan(Long fen) {
        if (fen == null) {
            return 0;
        }

        // Dividing by 100.0 keeps the fraction; an integer division by 100 would turn 150 into 1
        // instead of 1.5.
        return fen / 100.0d;
    }

    /**
     * Java picks this overload when the two arguments do not both match a more specific overload,
     * for example an Integer and a String.
     */
    public static double subtractMoney(Object args1, Object args2) {
        // Parsing toString lets any number type be used, and a Double such as 0.1 prints as "0.1",
        // so the subtraction is exact decimal. A string that is not a number throws
        // NumberFormatException.
        String argsS1 = args1 == null ? "0" : args1.toString();
        String argsS2 = args2 == null ? "0" : args2.toString();
        return new BigDecimal(argsS1).subtract(new BigDecimal(argsS2)).doubleValue();
    }

    public static double subtractMoney(String args1, String args2) {
        String argsS1 = args1 == null ? "0" : args1.toString();
        String argsS2 = args2 == null ? "0" : args2.toString();
        return new BigDecimal(argsS1).subtract(new BigDecimal(argsS2)).doubleValue();
    }

    public static double subtractMoney(Integer args1, Integer args2) {
        String argsS1 = args1 == null ? "0" : args1.toString();
        String argsS2 = args2 == null ? "0" : args2.toString();
        return new BigDecimal(argsS1).subtract(new BigDecimal(argsS2)).doubleValue();
    }

    public static double addMoney(Integer args1, Integer args2) {
        String argsS1 = args1 == null ? "0" : args1.toString();
        String argsS2 = args2 == null ? "0" : args2.toString();
        return new BigDecimal(argsS1).add(new BigDecimal(argsS2)).doubleValue();
    }

    public static double addMoney(Object args1, Object args2) {
        String argsS1 = args1 == null ? "0" : args1.toString();
        String argsS2 = args2 == null ? "0" : args2.toString();
        return new BigDecimal(argsS1).add(new BigDecimal(argsS2)).doubleValue();
    }

    public static double addMoney(String args1, String args2) {
        String argsS1 = args1 == null ? "0" : args1.toString();
        String argsS2 = args2 == null ? "0" : args2.toString();
        return new BigDecimal(argsS1).add(new BigDecimal(argsS2)).doubleValue();
    }

    public static double addMoney(Double args1, Double args2) {
        String argsS1 = args1 == null ? "0" : args1.toString();
        String argsS2 = args2 == null ? "0" : args2.toString();
        return new BigDecimal(argsS1).add(new BigDecimal(argsS2)).doubleValue();
    }

    /**
     * 数字求和
     */
    public static double addMoney(Double ...values) {
        // Starting at zero makes an empty call return 0.0. Each step calls the two-Double
        // addMoney, so null elements count as zero and every partial sum passes through double.
        Double sum = 0.0;
        for (Double value : values) {
            sum = addMoney(sum, value);
        }
        return sum;
    }

    public static double multiplyMoney(String args1, String args2) {
        String argsS1 = args1 == null ? "0" : args1.toString();
        String argsS2 = args2 == null ? "0" : args2.toString();
        // The BigDecimal product is exact, so "0.1" times "3" gives 0.3 before the single
        // conversion to double.
        return new BigDecimal(argsS1).multiply(new BigDecimal(argsS2)).doubleValue();
    }


    public static double multiplyMoney(Object args1, Object args2) {
        String argsS1 = args1 == null ? "0" : args1.toString();
        String argsS2 = args2 == null ? "0" : args2.toString();
        return new BigDecimal(argsS1).multiply(new BigDecimal(argsS2)).doubleValue();
    }

    public static double multiplyMoney(Integer args1, Integer args2) {
        String argsS1 = args1 == null ? "0" : args1.toString();
        String argsS2 = args2 == null ? "0" : args2.toString();
        return new BigDecimal(argsS1).multiply(new BigDecimal(argsS2)).doubleValue();
    }

    public static double divideMoney(Object args1, Object args2) {
        String argsS1 = args1 == null ? "0" : args1.toString();
        String argsS2 = args2 == null ? "0" : args2.toString();
        // DECIMAL128 rounds the quotient to 34 significant digits, so 1 divided by 3 does not
        // throw for a non-terminating result. A null or zero divisor becomes 0 and throws
        // ArithmeticException.
        return new BigDecimal(argsS1).divide(new BigDecimal(argsS2), MathContext.DECIMAL128).doubleValue();
    }

    public static double divideMoney(String args1, String args2) {
        String argsS1 = args1 == null ? "0" : args1.toString();
        String argsS2 = args2 == null ? "0" : args2.toString();
        return new BigDecimal(argsS1).divide(new BigDecimal(argsS2), MathContext.DECIMAL128).doubleValue();
    }


    public static double divideMoney(Integer args1, Integer args2){
        String argsS1 = args1 == null ? "0" : args1.toString();
        String argsS2 = args2 == null ? "0" : args2.toString();
        return new BigDecimal(argsS1).divide(new BigDecimal(argsS2), MathContext.DECIMAL128).doubleValue();
    }
}
