/*
 * Parses a decimal string into an Integer, returning null for empty input, a non-digit, a lone
 * sign, or any value outside the int range.
 */
package app.strings;

import kotlin.text.CharsKt;
import kotlin.jvm.internal.Intrinsics;

public class NumberParsing extends AppConstants {

    public static final Integer parseIntOrNull(String text) {
        CharsKt.checkRadix(10);
        int length = text.length();
        if (length != 0) {
            int index;
            boolean isNegative;
            int limit = -2147483647;
            char firstChar = text.charAt(0);
            // A first character below '0' can only be a sign; any other such character rejects the
            // string.
            if (Intrinsics.compare(firstChar, 48) < 0) {
                if (length == 1) {
                    return null;
                }
                // skip the sign character
                index = 1;
                if (firstChar == '-') {
                    isNegative = true;
                    limit = Integer.MIN_VALUE;
                } else if (firstChar == '+') {
                    isNegative = false;
                } else {
                    return null;
                }
            } else {
                index = 0;
                isNegative = false;
            }

            // First-pass bound: once the running value falls below it, it is replaced by limit /
            // 10 and checked again, and a second drop below returns null.
            int limitBeforeMul = -59652323;
            int result = 0;

            // digits are accumulated as a negative number to reach Integer.MIN_VALUE
            while (index < length) {
                int digit = Character.digit((int) text.charAt(index), 10);
                if (digit < 0) {
                    return null;
                }
                if (result < limitBeforeMul) {
                    if (limitBeforeMul != -59652323) {
                        return null;
                    }

                    limitBeforeMul = limit / 10;
                    if (result < limitBeforeMul) {
                        return null;
                    }
                }

                int n = result * 10;
                // Catches overflow from the last digit: for "2147483648", n is -2147483640 and
                // limit + 8 is -2147483639, so null is returned; with a leading '-' the limit is
                // Integer.MIN_VALUE and the value fits.
                if (n < limit + digit) {
                    return null;
                }

                result = n - digit;
                ++index;
            }

            if (isNegative) {
                return result;
            } else {
                return -result;
            }
        }
        return null;
    }
}
