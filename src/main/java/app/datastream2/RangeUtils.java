/*
 * Rounds floats outward to multiples of five and builds powers of ten.
 */
package app.datastream2;

import java.math.BigDecimal;

import com.draronex.diagnostic.common.NumberUtils;

/**
 * <pre>
 * desp : 范围工具类
 * </pre>
 */
public final class RangeUtils {

    public static float ceilToFive(float value) {
        float out;
        BigDecimal val = NumberUtils.toBigDecimal(value);
        BigDecimal five = NumberUtils.parseBigDecimal("5");
        boolean sign = false;
        // A value that is already a multiple of five is returned as it is. Otherwise the first
        // step adds 1 and truncates toward zero, and later steps add 1 until the remainder is
        // zero. So 7.3 goes to 8.3, then 8, 9 and 10, and -7.3 goes to -6, then -5.
        while (true) {
            BigDecimal div[] = val.divideAndRemainder(five);
            if (div[1].compareTo(BigDecimal.ZERO) == 0) {
                out = val.floatValue();
                break;
            }
            val = val.add(NumberUtils.parseBigDecimal("1"));
            if (!sign) {
                int i = val.intValue();
                val = new BigDecimal(i);
                sign = true;
            }
        }
        return out;
    }

    public static float floorToFive(float value) {
        float out;
        BigDecimal val = NumberUtils.toBigDecimal(value);
        BigDecimal five = NumberUtils.parseBigDecimal("5");
        boolean sign = false;
        // Mirrors ceilToFive, stepping down: 7.3 goes to 6.3, then 6 and 5.
        while (true) {
            BigDecimal div[] = val.divideAndRemainder(five);
            if (div[1].compareTo(BigDecimal.ZERO) == 0) {
                out = val.floatValue();
                break;
            }
            val = val.subtract(NumberUtils.parseBigDecimal("1"));
            if (!sign) {
                int i = val.intValue();
                val = new BigDecimal(i);
                sign = true;
            }
        }
        return out;
    }

    /** The bound for a value of that many digits: 10^(digits-1), see powerOfTen. */
    public static long boundForDigits(int digits) {
        return powerOfTen(digits);
    }

    /**
     * 计算乘积 10^(digit -1)
     */
    public static long powerOfTen(int digit) {
        // Builds "1" followed by digit-1 zeros, so 3 gives 100, and any digit of 1 or less gives
        // 1. From 20 onward the number exceeds the long range, and Long.parseLong throws
        // NumberFormatException.
        StringBuilder builder = new StringBuilder();
        builder.append("1");
        int i = 0;
        while (i < digit - 1) {
            builder.append("0");
            i++;
        }
        long value = Long.parseLong(builder.toString());
        builder.setLength(0); //clear StringBuilder
        return value;
    }
}
