package com.draronex.diagnostic.common;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.util.regex.Pattern;

public final class NumberUtils {
    /**
     * The pattern takes an optional minus, digits, an optional dot and optional digits: "-1." and
     * "12" match, while ".5", "+1" and "1e3" do not.
     */
    public static Pattern numberPattern = Pattern.compile("-?[0-9]+\\.?[0-9]*");

    public static BigDecimal toBigDecimal(float value) {
        // The float widens to double and BigDecimal keeps its exact binary value, so 0.1f becomes
        // 0.100000001490116119384765625.
        return new BigDecimal(value);
    }

    public static BigDecimal parseBigDecimal(String value) {
        if (!isNumeric(value))
            value = "0";
        // Non-numeric input becomes 0. The trim is repeated because isNumeric trimmed only its own
        // copy.
        return new BigDecimal(value.trim());
    }

    public static boolean isNumeric(String string) {
        if (TextUtils.isEmpty(string))
            return false;
        string = string.trim();
        return numberPattern.matcher(string).matches();
    }
}
